/*
 * Event posted on the SDK bus with a permission type and its current state.
 */
package com.melvavik.sdk.permissions;

public class PermissionUpdated {
    public String permissionType, permissionState;

    PermissionUpdated(String type, String state) {
        this.permissionType = type;
        this.permissionState = state;
    }
}

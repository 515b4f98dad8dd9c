/*
 * Mutable pair of a permission type string and a permission state string.
 */
package com.melvavik.sdk.permissions;

public class PermissionRequest {
    public String permissionType;
    public String permissionState;

    public PermissionRequest(String type, String state) {
        this.permissionType = type;
        this.permissionState = state;
    }
}

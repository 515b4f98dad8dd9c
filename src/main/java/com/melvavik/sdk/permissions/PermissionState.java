/*
 * String constants for the three states carried by PermissionUpdated events; the class cannot be
 * instantiated.
 */
package com.melvavik.sdk.permissions;

final public class PermissionState {
    private PermissionState() {}

    public static final String GRANTED = "YCGranted";
    public static final String DENIED = "YCDenied";
    public static final String NEVER_REQUESTED = "YCNeverRequested";
}

/*
 * String constants naming the permissions that the handlers report on; PermissionHandler's switch
 * matches them by value.
 */
package com.melvavik.sdk.permissions;

final public class PermissionType {
    private PermissionType() {}

    public static final String LOCATION = "YCPermissionLocation";
    public static final String CAMERA = "YCPermissionCamera";
    public static final String READ_STORAGE = "YCPermissionReadStorage";
    public static final String WRITE_STORAGE = "YCPermissionWriteStorage";
}

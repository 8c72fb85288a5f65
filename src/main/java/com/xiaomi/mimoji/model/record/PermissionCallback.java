/*
 * Receives the integer result of a permission request through one callback method.
 */
package com.xiaomi.mimoji.model.record;

public interface PermissionCallback {
    void onPermissionResult(int result);
}

/*
 * Request body holding two password strings, read from JSON through its setters.
 */
package com.torrotro.xlrelease.views;

/**
 * A new password, with the current one when users change their own.
 */
public class ChangePasswordView {
    /**
     * Held as a plain string with no checks in this class; null when the body omits it.
     */
    private String currentPassword;
    private String newPassword;

    public String getCurrentPassword() {
        return currentPassword;
    }

    public void setCurrentPassword(String currentPassword) {
        this.currentPassword = currentPassword;
    }

    public String getNewPassword() {
        return newPassword;
    }

    public void setNewPassword(String newPassword) {
        this.newPassword = newPassword;
    }
}

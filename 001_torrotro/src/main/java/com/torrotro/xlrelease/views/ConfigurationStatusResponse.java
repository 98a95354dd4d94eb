/*
 * Reports the outcome of a configuration check as two Boolean flags plus an optional error text.
 * The flags are boxed, so they can also be null.
 */
package com.torrotro.xlrelease.views;

public class ConfigurationStatusResponse {
    private Boolean success;
    private Boolean scriptFound;
    private String errorText;

    /**
     * errorText stays null with this constructor, so a null error is how a response without error
     * text looks.
     */
    public ConfigurationStatusResponse(Boolean success, Boolean scriptFound) {
        this.success = success;
        this.scriptFound = scriptFound;
    }

    /**
     * Delegates to the two-flag constructor first, then adds the error text.
     */
    public ConfigurationStatusResponse(Boolean success, Boolean scriptFound, String errorText) {
        this(success, scriptFound);
        this.errorText = errorText;
    }

    public Boolean getSuccess() {
        return success;
    }

    public void setSuccess(Boolean success) {
        this.success = success;
    }

    public Boolean getScriptFound() {
        return scriptFound;
    }

    public void setScriptFound(Boolean scriptFound) {
        this.scriptFound = scriptFound;
    }

    public String getErrorText() {
        return errorText;
    }

    public void setErrorText(String errorText) {
        this.errorText = errorText;
    }
}

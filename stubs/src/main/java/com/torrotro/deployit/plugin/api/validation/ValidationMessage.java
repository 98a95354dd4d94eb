// Replacement for the platform's validation message (the platform library is not available): a
// message about a configuration item or one of its properties.
package com.torrotro.deployit.plugin.api.validation;

public class ValidationMessage {

    public enum Level { ERROR, WARNING, INFO }

    private final String ciId;
    private final String propertyName;
    private final String message;
    private final Level level;

    /** A null level means an error. */
    public ValidationMessage(String ciId, String propertyName, String message, String level) {
        this.ciId = ciId;
        this.propertyName = propertyName;
        this.message = message;
        this.level = level == null ? Level.ERROR : Level.valueOf(level);
    }

    public String getCiId() {
        return ciId;
    }

    public String getPropertyName() {
        return propertyName;
    }

    public String getMessage() {
        return message;
    }

    public Level getLevel() {
        return level;
    }
}

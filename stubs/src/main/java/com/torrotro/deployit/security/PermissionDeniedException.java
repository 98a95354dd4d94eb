// Replacement for the platform's permission refusal (the platform library is not available):
// answered with HTTP 403 and its messages.
package com.torrotro.deployit.security;

import com.torrotro.deployit.engine.spi.exception.DeployitException;
import com.torrotro.deployit.engine.spi.exception.HttpResponseCodeResult;
import com.torrotro.deployit.security.permission.Permission;

import java.util.ArrayList;
import java.util.List;

@HttpResponseCodeResult(statusCode = 403)
public class PermissionDeniedException extends DeployitException {
    private final List<String> messages = new ArrayList<>();

    public PermissionDeniedException() {
        super("Permission denied");
    }

    public PermissionDeniedException(String message) {
        super(message);
        messages.add(message);
    }

    public void add(String message, Object... args) {
        messages.add(String.format(message, args));
    }

    @Override
    public String getMessage() {
        return messages.isEmpty() ? super.getMessage() : String.join("\n", messages);
    }

    public static PermissionDeniedException forNodeAndPrivilege(String node, String privilege) {
        return new PermissionDeniedException(String.format("Permission %s on %s is not granted to you", privilege, node));
    }

    /**
     * A null id stands for the global level.
     */
    public static PermissionDeniedException forPermission(Permission permission, String id) {
        return id == null ? new PermissionDeniedException(String.format("Permission %s is not granted to you", permission))
                : forNodeAndPrivilege(id, permission.getPermissionName());
    }

    public static PermissionDeniedException withMessage(String message) {
        return new PermissionDeniedException(message);
    }
}

/*
 * Switches the current thread's Spring Security authentication to a release's script user and
 * later puts the earlier one back. `loginScriptUser` saves whatever authentication is active in a
 * thread-local before it may replace it. `logoutScriptUser` restores that saved value, so the two
 * calls must be paired on the same thread, login first.
 */
package com.torrotro.xlrelease.security.authentication;

import com.google.common.base.Strings;
import com.torrotro.deployit.util.PasswordEncrypter;
import com.torrotro.xlrelease.domain.Task;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Component;

@Component
public class AuthenticationService {

    private AuthenticationManager authenticationManager;

    @Autowired
    public AuthenticationService(AuthenticationManager authenticationManager) {
        this.authenticationManager = authenticationManager;
    }

    /**
     * Holds the authentication that was active before `loginScriptUser` ran. It is per thread, so
     * tasks running on different threads keep separate saved values.
     */
    private ThreadLocal<Authentication> authenticationThreadLocal = new ThreadLocal<>();


    public void loginScriptUser(Task task) {
        String scriptUser = task.getRelease().getScriptUsername();
        String scriptUserPassword = PasswordEncrypter.getInstance().ensureDecrypted(task.getRelease().getScriptUserPassword());
        // Saved even when no script user is configured, so logout always restores exactly what was
        // there, including null.
        authenticationThreadLocal.set(SecurityContextHolder.getContext().getAuthentication());

        // A null or empty username leaves the current authentication untouched; a null password is
        // sent as an empty string.
        if (!Strings.isNullOrEmpty(scriptUser)) {
            UsernamePasswordAuthenticationToken usernamePasswordAuthenticationToken = new UsernamePasswordAuthenticationToken(scriptUser, Strings.nullToEmpty(scriptUserPassword));
            // A failed authentication throws before the context changes, but the earlier
            // authentication has already been saved.
            Authentication authentication = authenticationManager.authenticate(usernamePasswordAuthenticationToken);
            SecurityContextHolder.getContext().setAuthentication(authentication);
        }
    }


    public void logoutScriptUser() {
        SecurityContextHolder.getContext().setAuthentication(authenticationThreadLocal.get());
    }

}

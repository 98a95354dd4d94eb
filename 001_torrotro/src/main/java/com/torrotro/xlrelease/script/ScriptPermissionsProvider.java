/*
 * Asks the installed java.security.Policy for the permissions of a CodeSource that has no location
 * and no certificates, and returns that collection as it comes.
 */
package com.torrotro.xlrelease.script;

import java.security.CodeSource;
import java.security.PermissionCollection;
import java.security.Policy;
import java.security.cert.Certificate;

import org.springframework.stereotype.Component;

/** The permissions that scripts get beyond the minimal ones: those the Java security policy grants to code from anywhere. */
@Component
public class ScriptPermissionsProvider {

    public PermissionCollection getScriptPermissions() {
        // The cast picks the CodeSource constructor that takes certificates, because a bare null
        // would match two overloads.
        return Policy.getPolicy().getPermissions(new CodeSource(null, (Certificate[]) null));
    }
}

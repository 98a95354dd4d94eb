/*
 * Runs script text in a JSR-223 ScriptEngine, optionally inside a restricted AccessControlContext
 * built from a fixed set of minimal permissions plus whatever the ScriptPermissionsProvider
 * grants. The evalScript overloads all end in evalScriptPrivileged, which unwraps the checked
 * exception a script throws. The restricted context is rebuilt on every checked call, so provider
 * grants and system properties are read afresh each time. Utility scripts loaded from the
 * classpath through loadAndEval run without any restricted context, and their failures are only
 * logged. Subclasses share the engine and the logger.
 */
package com.torrotro.xlrelease.script;

import com.google.common.io.Resources;
import com.torrotro.xlrelease.config.XlrConfig;

import java.io.File;
import java.io.FilePermission;
import java.io.IOException;
import java.lang.reflect.ReflectPermission;
import java.net.NetPermission;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.security.AccessControlContext;
import java.security.AccessController;
import java.security.CodeSource;
import java.security.Permission;
import java.security.PermissionCollection;
import java.security.Permissions;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.security.ProtectionDomain;
import java.security.SecurityPermission;
import java.security.cert.Certificate;
import java.util.Enumeration;
import java.util.PropertyPermission;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.ScriptException;
import javax.security.auth.AuthPermission;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An abstract implementation of jsr223 scripts executions.
 */
@SuppressWarnings("all")
public abstract class Jsr223ScriptExecutor implements ScriptExecutor {
    /**
     * Named after the runtime subclass, so log lines show the concrete executor.
     */
    protected final Logger logger = LoggerFactory.getLogger(getClass());
    private ScriptEngine scriptEngine;
    private ScriptPermissionsProvider scriptPermissionsProvider;
    private XlrConfig xlrConfig;

    /**
     * All three collaborators are kept as given; the provider and config are consulted at each
     * permission-checked evaluation, not here.
     */
    public Jsr223ScriptExecutor(ScriptEngine scriptEngine, ScriptPermissionsProvider scriptPermissionsProvider, XlrConfig xlrConfig) {
        this.scriptEngine = scriptEngine;
        this.scriptPermissionsProvider = scriptPermissionsProvider;
        this.xlrConfig = xlrConfig;
    }

    @Override
    public Object evalScript(final String script, final ScriptContext scriptContext) throws Exception {
        // Defaults to evaluation under the restricted permissions.
        return evalScript(script, scriptContext, true);
    }

    @Override
    public Object evalScript(final String script, final ScriptContext scriptContext, final boolean checkPolicyPermissions) throws Exception {
        // With checkPolicyPermissions false a null context is passed, so doPrivileged applies no
        // additional restriction and the script runs with the caller's own permissions.
        return evalScriptPrivileged(script, scriptContext, checkPolicyPermissions ? getAccessControlContext() : null);
    }

    @Override
    public Object evalScriptWithApi(String script, ScriptContext scriptContext, boolean checkPolicyPermissions) throws Exception {
        // Adds nothing over the three-argument evalScript in this class; subclasses may override
        // it.
        return evalScript(script, scriptContext, checkPolicyPermissions);
    }

    protected Object evalScriptPrivileged(final String script, final ScriptContext scriptContext, AccessControlContext accessControlContext) throws Exception {
        try {
            // The lambda is the privileged action; eval runs against the given context, so
            // bindings the script writes land in that context.
            PrivilegedExceptionAction<Object> action = () -> scriptEngine.eval(script.intern(), scriptContext);
            // With a non-null context, permission checks during eval succeed only where both the
            // calling code and the single script domain grant them.
            return AccessController.doPrivileged(action, accessControlContext);
        } catch (PrivilegedActionException exceptionWrapper) {
            logger.debug("PrivilegedActionException: ", exceptionWrapper);
            // doPrivileged wraps only checked exceptions, so a ScriptException from eval is
            // rethrown as itself here, while runtime exceptions already propagate unwrapped.
            throw exceptionWrapper.getException();
        }
    }

    /**
     * Fails with IllegalStateException if the resource cannot be read, but a script that fails to
     * evaluate is only logged.
     */
    protected void loadAndEval(String resourcePath, ScriptContext scriptContext) {
        String script = loadScript(resourcePath);
        evalUtilityScript(script, scriptContext);
    }

    protected void evalUtilityScript(String script, ScriptContext scriptContext) {
        try {
            // Runs outside doPrivileged, so no script domain restriction applies to these utility
            // scripts.
            scriptEngine.eval(script, scriptContext);
        } catch (ScriptException e) {
            // The exception is swallowed after logging, so callers continue with whatever the
            // script had defined before it failed.
            logger.warn("Unable to evaluate utility script '{}'", script, e);
        }
    }

    private String loadScript(String resourcePath) {
        try {
            // Resolves against the classpath; a missing resource makes Guava throw
            // IllegalArgumentException rather than the IOException caught below.
            URL resourceUrl = Resources.getResource(resourcePath);
            return Resources.toString(resourceUrl, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException(String.format("Unable to load %s", resourcePath), e);
        }
    }

    protected AccessControlContext getAccessControlContext() {
        // A CodeSource with no location and no certificates gives a domain whose only grants are
        // the permissions built below.
        final ProtectionDomain domain = new ProtectionDomain(new CodeSource(null, (Certificate[]) null), extendsMinimalPermissionsWith(scriptPermissionsProvider.getScriptPermissions()));
        // A single-domain context means the script's effective permissions are limited to that
        // domain's set.
        return new AccessControlContext(new ProtectionDomain[]{domain});
    }

    /**
     * @param permissions Policy permission to be granted
     * @return Minimum permissions expected and those granted by the policy.
     */
    private Permissions extendsMinimalPermissionsWith(PermissionCollection permissions) {
        // Built fresh on every call, so nothing accumulates between evaluations.
        Permissions minimalPermissions = new Permissions();
        minimalPermissions.add(new PropertyPermission("user.dir", "read"));
        minimalPermissions.add(new PropertyPermission("line.separator", "read"));
        minimalPermissions.add(new PropertyPermission("file.encoding", "read"));
        minimalPermissions.add(new RuntimePermission("createClassLoader"));
        minimalPermissions.add(new RuntimePermission("getProtectionDomain"));
        minimalPermissions.add(new RuntimePermission("getClassLoader"));
        minimalPermissions.add(new SecurityPermission("insertProvider.BC"));

        minimalPermissions.add(new RuntimePermission("accessClassInPackage.sun.util.calendar"));

        // Each helper appends to the same collection; order does not matter because Permissions
        // grants the union of its entries.
        addInternalAccessPermissions(minimalPermissions);
        addJythonLibrariesReadPermission(minimalPermissions);
        addJsonSmartLibraryPermissions(minimalPermissions);
        addOvertherePermissions(minimalPermissions);
        addWorkDirPermissions(minimalPermissions);
        addJavaHomeSecurityLibPermissions(minimalPermissions);

        // A null collection from the provider leaves only the minimal set.
        if (permissions != null) {
            Enumeration<Permission> permissionEnumeration = permissions.elements();
            while (permissionEnumeration.hasMoreElements()) {
                // Policy grants are added on top of the minimal permissions and never replace
                // them.
                minimalPermissions.add(permissionEnumeration.nextElement());
            }
        }

        return minimalPermissions;
    }

    private void addInternalAccessPermissions(Permissions minimalPermissions) {
        minimalPermissions.add(new AuthPermission("modifyPrincipals"));
        minimalPermissions.add(new AuthPermission("modifyPublicCredentials"));
        minimalPermissions.add(new RuntimePermission("accessDeclaredMembers"));
        minimalPermissions.add(new RuntimePermission("accessUserInformation"));
        minimalPermissions.add(new RuntimePermission("accessClassInPackage.sun.security.util"));
        minimalPermissions.add(new RuntimePermission("accessClassInPackage.sun.security.x509"));
        minimalPermissions.add(new ReflectPermission("suppressAccessChecks"));
        minimalPermissions.add(new RuntimePermission("accessClassInPackage.sun.reflect"));
    }

    private void addOvertherePermissions(Permissions minimalPermissions) {
        minimalPermissions.add(new NetPermission("specifyStreamHandler"));
        minimalPermissions.add(new PropertyPermission("jcifs.properties", "read"));
    }

    private void addJythonLibrariesReadPermission(Permissions minimalPermissions) {
        addReadPermissionOnJar("jython-standalone", minimalPermissions);
        minimalPermissions.add(new PropertyPermission("os.name", "read"));
        minimalPermissions.add(new PropertyPermission("os.arch", "read"));
    }


    private void addJsonSmartLibraryPermissions(Permissions minimalPermissions) {
        addReadPermissionOnJar("json-smart", minimalPermissions);
        minimalPermissions.add(new PropertyPermission("JSON_SMART_SIMPLE", "read"));
    }

    /**
     * Adds delete permission on the contents of the work directory.
     *
     * @param minimalPermissions Permissions to be updated
     */
    private void addWorkDirPermissions(Permissions minimalPermissions) {
        String userDir = System.getProperty("user.dir");
        String workdirPath = Paths.get(userDir, xlrConfig.repository().workDir()).toString();
        // The trailing "-" makes the FilePermission cover every file and directory below the work
        // directory, recursively. Example: user.dir /srv/app and workDir work give /srv/app/work/-
        // with delete access only.
        minimalPermissions.add(new FilePermission(workdirPath + File.separator + "-", "delete"));
    }

    /**
     * Adds read permissions on contents of the java.home/lib/security directory.
     *
     * @param minimalPermissions Permissions to be updated
     */
    private void addJavaHomeSecurityLibPermissions(Permissions minimalPermissions) {
        String javaHome = System.getProperty("java.home");
        String javaHomePath = Paths.get(javaHome).toString();
        // Joined with the platform separator; with java.home /opt/jdk on Unix this yields
        // /opt/jdk/lib/security/-, read access to everything beneath that directory.
        String libSecurityPath = Stream.of(javaHomePath, "lib", "security", "-").collect(Collectors.joining(File.separator));
        minimalPermissions.add(new FilePermission(libSecurityPath, "read"));
    }

    private void addReadPermissionOnJar(String jarName, Permissions minimalPermissions) {
        String classPath = System.getProperty("java.class.path");
        String classPathSeparator = System.getProperty("path.separator");

        // Matches each class path entry containing jarName, bounded by the separator. Example:
        // separator ":" and jarName json-smart give ([^:]*json-smart[^:]*), which on
        // "a.jar:lib/json-smart-2.jar" finds lib/json-smart-2.jar.
        Pattern p = Pattern.compile("([^" + classPathSeparator + "]*" + jarName + "[^" + classPathSeparator + "]*)");
        Matcher m = p.matcher(classPath);

        // Every matching entry gets its own read permission; no match adds nothing and is not
        // reported.
        while (m.find()) {
            String group = m.group();
            minimalPermissions.add(new FilePermission(group, "read"));
            logger.debug("Minimal permission added on: {}", group);
        }
    }
}

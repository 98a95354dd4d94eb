/*
 * Runs user Python scripts for script tasks, custom script tasks, preconditions and release
 * triggers, and turns each outcome into callbacks and saved results. A task run registers its
 * execution id with the script life cycle, hands a body to the scheduler, installs an output
 * writer on the shared executionLog decorator, logs in the script user, builds a script context
 * and evaluates the script. Its finally block then logs out, removes the writer and unregisters.
 * Results go to the release actor service. saveScriptResults and saveCustomScriptResults then
 * apply them to the stored task, release and global variables, comments and events.
 */
package com.torrotro.xlrelease.script;

import com.google.common.base.Objects;
import com.google.common.base.Strings;
import com.google.common.collect.Maps;
import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.reflect.PropertyKind;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;
import com.torrotro.deployit.plumbing.ExecutionOutputWriter;
import com.torrotro.deployit.plumbing.PollingExecutionOutputHandler;
import com.torrotro.deployit.plumbing.scheduler.Scheduler;
import com.torrotro.deployit.util.PasswordEncrypter;
import com.torrotro.overthere.OverthereExecutionOutputHandler;
import com.torrotro.overthere.util.LoggingOverthereExecutionOutputHandler;
import com.torrotro.platform.script.jython.JythonSupport$;
import com.torrotro.platform.script.jython.ThreadLocalWriterDecorator;
import com.torrotro.xlrelease.actors.ReleaseActorService;
import com.torrotro.xlrelease.actors.triggers.TriggerExecutionSupport;
import com.torrotro.xlrelease.actors.triggers.TriggerExecutionSupport$;
import com.torrotro.xlrelease.config.XlrConfig;
import com.torrotro.xlrelease.domain.BaseScriptTask;
import com.torrotro.xlrelease.domain.Changes;
import com.torrotro.xlrelease.domain.CustomScriptTask;
import com.torrotro.xlrelease.domain.PythonScript;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.ReleaseTrigger;
import com.torrotro.xlrelease.domain.ResolvableScriptTask;
import com.torrotro.xlrelease.domain.Task;
import com.torrotro.xlrelease.domain.variables.Variable;
import com.torrotro.xlrelease.events.ReleaseVariablesUpdateOperation;
import com.torrotro.xlrelease.events.XLReleaseEventBus;
import com.torrotro.xlrelease.events.XLReleaseOperation;
import com.torrotro.xlrelease.events.XLReleaseOperations;
import com.torrotro.xlrelease.repository.CiCloneHelper;
import com.torrotro.xlrelease.repository.TaskRepository;
import com.torrotro.xlrelease.security.PermissionChecker;
import com.torrotro.xlrelease.security.authentication.AuthenticationService;
import com.torrotro.xlrelease.service.CiIdService;
import com.torrotro.xlrelease.service.CommentService;
import com.torrotro.xlrelease.service.ReleaseService;
import com.torrotro.xlrelease.service.RestartPhasesException;
import com.torrotro.xlrelease.service.VariableService;
import com.torrotro.xlrelease.user.User;
import com.torrotro.xlrelease.variable.VariableHelper;
import com.torrotro.xlrelease.variable.VariablePersistenceHelper;

import java.io.IOException;
import java.io.Serializable;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.script.ScriptException;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.python.core.PyException;
import org.python.core.PyType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

public abstract class DefaultScriptService implements ScriptService {

    /*
     * Name for magic variables containing release and global variable values
     */
    static final String ATTRIBUTE_RELEASE_VARIABLES = "_releaseVariables";
    static final String ATTRIBUTE_GLOBAL_VARIABLES = "_globalVariables";
    /**
     * MDC key holding the task id while a task, custom task or precondition runs; removeWriter
     * clears it.
     */
    private final static String MDC_KEY_TASK = "task";
    /**
     * MDC key holding the trigger id during executeTrigger; also cleared by removeWriter.
     */
    private final static String MDC_KEY_TRIGGER = "trigger";
    /**
     * Prefixed to truncated string output values by truncateValue; the trailing space separates it
     * from the kept text.
     */
    public static final String OUTPUT_TOO_LONG_MESSAGE = "This value was too long and has been cut off at the end. ";

    private final Logger logger = LoggerFactory.getLogger(this.getClass());
    private final ScriptVariables scriptVariables;

    protected Scheduler scheduler;
    protected ReleaseActorService releaseActorService;
    protected ScriptLifeCycle scriptLifeCycle;
    protected ScriptExecutor scriptExecutor;
    /**
     * One decorator shared by every run in this service. Each run registers its own writer and
     * removes it when done, and its toString is read as the accumulated log text.
     */
    protected ThreadLocalWriterDecorator executionLog = JythonSupport$.MODULE$.outWriterDecorator();
    protected AuthenticationService authenticationService;
    private ReleaseService releaseService;
    protected PermissionChecker permissions;
    protected CiIdService ciIdService;
    protected CommentService commentService;
    protected XlrConfig xlrConfig;
    private XLReleaseEventBus eventBus;
    private TaskRepository taskRepository;

    protected DefaultScriptService(Scheduler scheduler,
                                   ReleaseActorService releaseActorService,
                                   ScriptLifeCycle scriptLifeCycle,
                                   ScriptExecutor scriptExecutor,
                                   AuthenticationService authenticationService,
                                   ReleaseService releaseService,
                                   VariableService variableService,
                                   PermissionChecker permissions,
                                   CiIdService ciIdService,
                                   CommentService commentService,
                                   XlrConfig xlrConfig,
                                   PasswordEncrypter passwordEncrypter,
                                   XLReleaseEventBus eventBus,
                                   TaskRepository taskRepository) {
        this.scheduler = scheduler;
        this.releaseActorService = releaseActorService;
        this.scriptLifeCycle = scriptLifeCycle;
        this.scriptExecutor = scriptExecutor;
        this.authenticationService = authenticationService;
        this.releaseService = releaseService;
        this.permissions = permissions;
        this.ciIdService = ciIdService;
        this.commentService = commentService;
        this.xlrConfig = xlrConfig;
        this.eventBus = eventBus;
        this.taskRepository = taskRepository;
        // variableService is used only through ScriptVariables; it is not kept as a field of its
        // own.
        this.scriptVariables = new ScriptVariables(variableService, passwordEncrypter, ciIdService, eventBus);
    }

    @Override
    public void executeScriptTask(final ResolvableScriptTask task,
                                  final ScriptCallback onSuccess, final ScriptCallback onFailure) {
        // Registered before the body is scheduled, so the execution id is known to the life cycle
        // even while queued; every exit path of the body unregisters it.
        scriptLifeCycle.register(task.getExecutionId());
        scheduler.execute(() -> {

            // The writer is installed inside the scheduled body, on the thread that runs the
            // script, and removed in the same body's finally block.
            registerWriterForTask(task);
            XlrScriptContext scriptContext = null;
            // Snapshots of release and global variables taken before the script runs, so that
            // saving results can compare the before and after values.
            Map<String, Variable> previousReleaseVariables = scriptVariables.initialReleaseVariables(task.getRelease());
            Map<String, Variable> previousGlobalVariables = scriptVariables.initialGlobalVariables();
            try {
                authenticationService.loginScriptUser(task);
                scriptContext = prepareScriptTaskContext(task, executionLog);
                // Script tasks are evaluated with policy permission checks on (true); custom
                // script tasks pass false.
                executeScript(task.getScript(), scriptContext, task, true);
                // Variable values are read back from the context only after evaluation succeeds;
                // the ScriptException branch reads them again.
                Map<String, Object> releaseVariables = ScriptServiceHelper.extractReleaseVariables(scriptContext);
                Map<String, Object> globalVariables = ScriptServiceHelper.extractGlobalVariables(scriptContext);

                releaseActorService
                        .saveScriptResults(task.getId(), new ScriptTaskResults(releaseVariables, globalVariables, previousReleaseVariables, previousGlobalVariables));
                // Any exception thrown inside completeTask lands in the generic catch below and is
                // reported through onFailure.
                completeTask(executionLog, onSuccess, task.getId());
            } catch (ScriptException exception) {
                try {
                    // Even when the script fails, whatever variables it set before failing are
                    // saved. The context is already built here, since only evaluation throws
                    // ScriptException.
                    releaseActorService
                            .saveScriptResults(task.getId(), new ScriptTaskResults(ScriptServiceHelper.extractReleaseVariables(scriptContext), ScriptServiceHelper.extractGlobalVariables(scriptContext), previousReleaseVariables, previousGlobalVariables));

                    // An exit with status 0 counts as success, after its variables have been
                    // saved.
                    if (isSystemExit0(exception)) {
                        completeTask(executionLog, onSuccess, task.getId());
                        return;
                    }

                    // A RestartPhasesException anywhere in the cause chain is handled as a restart
                    // request rather than a plain failure.
                    if (isRestartPhasesException(exception)) {
                        onRestartPhasesException((RestartPhasesException) ExceptionUtils.getRootCause(exception), executionLog, onFailure, task);
                        return;
                    }

                    onScriptException(exception, executionLog, onFailure, task.getId());
                } catch (Exception resultsException) {
                    // Saving the results failed, so the task log shows the original script
                    // exception text followed by the saving error.
                    onException(resultsException, executionLog, onFailure, task.getId(), exception.toString() + "\n", "Exception saving script results of script task '{}':");
                }
            } catch (Exception exception) {
                // Catches failures in login, in context preparation and in saving the results of a
                // successful run.
                onException(exception, executionLog, onFailure, task.getId(), "Exception during execution:\n", "Unexpected exception during execution of script task '{}':");
            } finally {
                // Cleanup order: log out first, then close and remove the writer and MDC keys, and
                // only then release the execution id.
                authenticationService.logoutScriptUser();
                removeWriter();
                scriptLifeCycle.unregister(task.getExecutionId());
            }
        });
    }

    @Override
    public void executeCustomScriptTask(final CustomScriptTask task,
                                        final ScriptCallback onSuccess, final ScriptCallback onFailure) {
        scriptLifeCycle.register(task.getExecutionId());
        scheduler.execute(() -> {
            registerWriterForTask(task);
            final String script;
            XlrScriptContext scriptContext = null;
            try {
                // The script is loaded before login. If loading fails, the body does its own
                // cleanup and returns, because the finally block belongs to the later try and
                // would log out a user who was never logged in.
                script = task.getPythonScript().getScript();
            } catch (IOException exception) {
                onException(exception, executionLog, onFailure, task.getId(), "Exception while loading script:\n", "Error while loading script on task '{}':");
                removeWriter();
                scriptLifeCycle.unregister(task.getExecutionId());
                return;
            }
            try {
                authenticationService.loginScriptUser(task);
                scriptContext = prepareCustomScriptTaskContext(task, executionLog);
                executeScript(script, scriptContext, task, false);
                // Along with the transitional and output values from the context, the status line,
                // next script path and interval are read from the task after the run.
                releaseActorService.saveCustomScriptResults(task.getId(), new CustomScriptTaskResults(ScriptServiceHelper.extractTransitionalAndOutputPropertyValues(task, scriptContext), task.getExecutionId(), task.getStatusLine(), task.getNextScriptPath(), task.getInterval()));
                completeTask(executionLog, onSuccess, task.getId());
            } catch (ScriptException exception) {
                try {
                    // Unlike plain script tasks, custom task results are saved only on a clean
                    // exit with status 0. Other script failures save nothing.
                    if (isSystemExit0(exception)) {
                        releaseActorService.saveCustomScriptResults(task.getId(), new CustomScriptTaskResults(ScriptServiceHelper.extractTransitionalAndOutputPropertyValues(task, scriptContext), task.getExecutionId(), task.getStatusLine(), task.getNextScriptPath(), task.getInterval()));
                        completeTask(executionLog, onSuccess, task.getId());
                        return;
                    }
                    if (isRestartPhasesException(exception)) {
                        onRestartPhasesException((RestartPhasesException) ExceptionUtils.getRootCause(exception), executionLog, onFailure, task);
                        return;
                    }
                    onScriptException(exception, executionLog, onFailure, task.getId());
                } catch (Exception resultsException) {
                    onException(resultsException, executionLog, onFailure, task.getId(), exception.toString() + "\n", "Exception saving script results of custom script task '{}':");
                }
            } catch (Exception exception) {
                onException(exception, executionLog, onFailure, task.getId(), "Exception during execution:\n", "Unexpected exception during execution of task '{}':");
            } finally {
                authenticationService.logoutScriptUser();
                removeWriter();
                scriptLifeCycle.unregister(task.getExecutionId());
            }
        });
    }

    /**
     * Runs synchronously on the caller's thread, with no life cycle registration and no login. Any
     * failure is logged and rethrown as a RuntimeException. The trigger MDC key is cleared by
     * removeWriter inside executeScriptWithWriter.
     */
    public TriggerExecutionSupport.ReleaseTriggerResults executeTrigger(final ReleaseTrigger releaseTrigger) {
        try {
            MDC.put(MDC_KEY_TRIGGER, releaseTrigger.getId());

            final XlrScriptContext scriptContext = makeScriptContext(releaseTrigger);
            executeScriptWithWriter(releaseTrigger.getScript(), scriptContext);
            // Results come from the context attributes the script left behind, selected by the
            // trigger type's property descriptors.
            return extractReleaseTriggerResults(scriptContext, releaseTrigger.getType());
        }
        catch (Exception e) {
            logger.error("Exception during trigger execution: ", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Installs a writer that only logs, with no polling comment updates. It evaluates through the
     * three-argument overload, so there is no life cycle start or end and policy checks are off.
     * The writer is always removed, even when the script throws.
     */
    public void executeScriptWithWriter(final String script, final XlrScriptContext scriptContext) {
        try {
            registerWriterWithHandlers(LoggingOverthereExecutionOutputHandler.loggingOutputHandler(logger));

            executeScript(script, scriptContext, false);
        }
        catch (Exception ex) {
            logger.error("Exception during script execution: ", ex);
            throw new RuntimeException(ex);
        } finally {
            removeWriter();
        }
    }

    @Override
    public void executePrecondition(final Task task, final ScriptCallback preconditionValidCallback,
                                    final ScriptCallback preconditionInvalidCallback,
                                    final ScriptCallback preconditionExceptionCallback) {

        // Same register, schedule, login and cleanup pattern as executeScriptTask, but the outcome
        // picks one of three callbacks.
        scriptLifeCycle.register(task.getExecutionId());
        scheduler.execute(new Runnable() {

            public void run() {
                registerWriterForTask(task);
                String script = task.getPrecondition();
                try {
                    authenticationService.loginScriptUser(task);
                    XlrScriptContext scriptContext = prepareScriptTaskContext(task, executionLog);
                    // Two sources can decide the result: the value the evaluation returns, and a
                    // variable named result set by the script. Either one being Boolean true makes
                    // the precondition valid.
                    Object statementResult = executeScript(script, scriptContext, task, true);

                    Object resultVariable = scriptContext.getAttribute("result");
                    // Only when both are null does the run count as an error. For example, result
                    // = "yes" is not null and not Boolean, so it falls through to the invalid
                    // branch.
                    if (statementResult == null && resultVariable == null) {
                        executionLog.append("Precondition did not return anything\n");
                        // The log text is captured into the callback before the writer is closed
                        // and before the callback runs.
                        preconditionExceptionCallback.setExecutionLog(executionLog.toString());
                        closeWriter();
                        preconditionExceptionCallback.run();
                    } else if (isTrue(statementResult) || isTrue(resultVariable)) {
                        executionLog.append("Precondition is valid (returned True)\n");
                        preconditionValidCallback.setExecutionLog(executionLog.toString());
                        closeWriter();
                        preconditionValidCallback.run();
                    } else {
                        executionLog.append("Precondition is invalid (returned a value that is not True)\n");
                        preconditionInvalidCallback.setExecutionLog(executionLog.toString());
                        closeWriter();
                        preconditionInvalidCallback.run();
                    }

                } catch (Exception exception) {
                    onException(exception, executionLog, preconditionExceptionCallback, task.getId(), "Exception during execution:\n", "Unexpected exception during precondition check of script task '{}':");
                } finally {
                    authenticationService.logoutScriptUser();
                    removeWriter();
                    scriptLifeCycle.unregister(task.getExecutionId());
                }
            }

            // Only a Boolean true counts. Truthy values such as 1 or a non-empty string are
            // treated as invalid.
            private boolean isTrue(Object preconditionResult) {
                return preconditionResult instanceof Boolean && (Boolean) preconditionResult;
            }
        });
    }

    /**
     * The release is decrypted before its values are copied into the context. Release and global
     * variables are added filtered by the permission checker, followed by the API and the script
     * logger. The context is tied to the given log writer.
     */
    XlrScriptContext prepareScriptTaskContext(Task task, Writer log) {
        EncryptionHelper.decrypt(task.getRelease());
        XlrScriptContext scriptContext = makeScriptContext(log);
        scriptContext.addDomainObjects(task);
        scriptContext.addReleaseVariables(task.getRelease(), permissions, scriptVariables.releaseVariables(task.getRelease()));
        scriptContext.addGlobalVariables(permissions, scriptVariables.globalVariables());
        scriptContext.addApi();
        scriptContext.addScriptLogger();
        return scriptContext;
    }

    /**
     * Unlike the script task context, this one also decrypts the Python script object. It gets no
     * release or global variable maps and no script logger, only the script's own properties, the
     * domain objects and the API.
     */
    XlrScriptContext prepareCustomScriptTaskContext(CustomScriptTask task, Writer log) {
        EncryptionHelper.decrypt(task.getRelease());
        EncryptionHelper.decrypt(task.getPythonScript());
        XlrScriptContext scriptContext = makeCustomScriptContext(log, task);
        scriptContext.addDomainObjects(task);
        scriptContext.addApi();
        return scriptContext;
    }

    /**
     * Output reaches two handlers: the service logger, and a polling handler that periodically
     * pushes output through a comment updater capped at the task's maximum comment size. The
     * configured polling interval is passed as both of the handler's duration arguments.
     */
    private void registerWriterForTask(Task task) {
        String taskId = task.getId();
        MDC.put(MDC_KEY_TASK, taskId);
        int maxCommentSize = task.getMaxCommentSize();
        TruncatingCommentUpdater commentUpdater = new TruncatingCommentUpdater(releaseActorService, taskId, maxCommentSize);
        long pollingInterval = xlrConfig.durations_scriptOutputPollingInterval().toMillis();
        registerWriterWithHandlers(
                LoggingOverthereExecutionOutputHandler.loggingOutputHandler(logger),
                PollingExecutionOutputHandler.pollingHandler(scheduler,
                        commentUpdater, true, pollingInterval, pollingInterval)
        );
    }

    /**
     * Each registration wraps a fresh StringWriter, so every run's log starts empty.
     */
    private void registerWriterWithHandlers(OverthereExecutionOutputHandler... handlers) {
        executionLog.registerWriter(
                new ExecutionOutputWriter(new StringWriter(),
                        handlers
                )
        );
    }

    /**
     * Closes without removing, so the same writer stays registered until removeWriter runs in the
     * finally block.
     */
    private void closeWriter() {
        try {
            executionLog.getWriter().close();
        } catch (IOException e) {
            logger.warn("Error closing script output logger", e);
        }
    }

    /**
     * Closes, then deregisters the writer and clears both MDC keys, whichever of them was set.
     */
    private void removeWriter() {
        try {
            executionLog.getWriter().close();
        } catch (IOException exception) {
            logger.warn("Error closing script output logger", exception);
        }

        executionLog.removeWriter();
        MDC.remove(MDC_KEY_TASK);
        MDC.remove(MDC_KEY_TRIGGER);
    }

    /**
     * Decrypts the trigger, then exposes every property declared by the trigger's type as context
     * attributes, writing to the shared executionLog.
     */
    XlrScriptContext makeScriptContext(ReleaseTrigger releaseTrigger) {
        EncryptionHelper.decrypt(releaseTrigger);

        final XlrScriptContext scriptContext = makeScriptContext(executionLog);
        scriptContext.addProperties(releaseTrigger, releaseTrigger.getType().getDescriptor().getPropertyDescriptors());
        return scriptContext;
    }

    /**
     * True only when the cause is a Python exception whose type is named SystemExit and whose text
     * contains "SystemExit: 0". An exit whose text reads "SystemExit: 1" fails the substring test
     * and is treated as an error.
     */
    boolean isSystemExit0(ScriptException exception) {
        if (!(exception.getCause() instanceof PyException)) return false;
        PyException pyE = (PyException) exception.getCause();
        String pyEtoString = pyE.toString();
        PyType pyET = (PyType) pyE.type;
        String pyETName = pyET.getName();
        return pyETName.equals("SystemExit") && pyEtoString.contains("SystemExit: 0");
    }

    private XlrScriptContext makeScriptContext(Writer output) {
        XlrScriptContext context = new XlrScriptContext();
        context.setWriter(output);
        return context;
    }

    /**
     * Input and transitional properties are always exposed. When the task has a next script to
     * run, output properties are added as well and the schedule is reset. The transitional and
     * output properties are also bound, which is the same set extracted after the run.
     */
    private XlrScriptContext makeCustomScriptContext(Writer executionLog, CustomScriptTask task) {
        final XlrScriptContext scriptContext = makeScriptContext(executionLog);
        PythonScript pythonScript = task.getPythonScript();
        List<PropertyDescriptor> ctxProperties = Stream.concat(pythonScript.getInputProperties().stream(),
                pythonScript.getTransitionalProperties().stream())
                .collect(Collectors.toList());

        if (task.hasNextScriptToExecute()) {
            ctxProperties.addAll(pythonScript.getOutputProperties());
            task.resetSchedule();
        }

        // The script path shown in executeScript's output log line.
        scriptContext.setScriptPathForLog(task.getScriptPath());
        scriptContext.addProperties(pythonScript, ctxProperties);
        scriptContext.addPropertyBindings(pythonScript.getTransitionalAndOutputProperties());
        return scriptContext;
    }

    /**
     * Copies each property in the "variables" category from the context by name; a value the
     * script never set is stored as null. triggerState is cast to String and stays null if the
     * type declares no such property.
     */
    @SuppressWarnings("unchecked")
    TriggerExecutionSupport.ReleaseTriggerResults extractReleaseTriggerResults(XlrScriptContext scriptContext, Type releaseTriggerType) {
        Map<String, Object> scriptVariables = Maps.newHashMap();
        String triggerState = null;
        for (PropertyDescriptor propertyDescriptor : releaseTriggerType.getDescriptor().getPropertyDescriptors()) {
            if (Objects.equal(propertyDescriptor.getCategory(), "variables")) {
                scriptVariables.put(propertyDescriptor.getName(), scriptContext.getAttribute(propertyDescriptor.getName()));
            }
            if ("triggerState".equals(propertyDescriptor.getName())) {
                triggerState = (String) scriptContext.getAttribute(propertyDescriptor.getName());
            }
        }
        return TriggerExecutionSupport$.MODULE$.releaseTriggerResults(triggerState, scriptVariables);
    }

    /**
     * Reloads the task by id and casts it to BaseScriptTask. Changes are detected for both scopes,
     * and all operations pass the action interceptors before either set is processed. So if an
     * interceptor throws, no variable changes are applied.
     */
    public void saveScriptResults(String taskId, ScriptTaskResults scriptTaskResults) {
        Task task = taskRepository.findById(taskId);
        ScriptVariables.VariablesChanges releaseVariablesChanges = scriptVariables.detectReleaseVariablesChanges((BaseScriptTask) task, scriptTaskResults);
        ScriptVariables.VariablesChanges globalVariablesChanges = scriptVariables.detectGlobalVariablesChanges((BaseScriptTask) task, scriptTaskResults);
        List<XLReleaseOperation> allOperations = new ArrayList<>(releaseVariablesChanges.operations);
        allOperations.addAll(globalVariablesChanges.operations);
        XLReleaseOperations.runActionInterceptors(allOperations, eventBus);
        scriptVariables.processReleaseVariablesChanges(task.getRelease(), releaseVariablesChanges);
        scriptVariables.processGlobalVariablesChanges(globalVariablesChanges);
    }

    /**
     * The next script path, status line and interval are copied onto the loaded task before the
     * abort check. On an aborted run, update is never reached and nothing else is applied.
     */
    public void saveCustomScriptResults(String taskId, CustomScriptTaskResults results) {
        CustomScriptTask task = (CustomScriptTask) taskRepository.findById(taskId);
        task.setNextScriptPath(results.getNextScriptPath());
        task.setStatusLine(results.getStatusLine());
        task.setInterval(results.getInterval());
        // Results from an execution id that is no longer running are discarded.
        if (!task.isStillExecutingScript(results.getScriptExecutionId())) {
            logger.debug("Will not save script results of task: '{}' : it has been aborted.", task.getId());
            return;
        }
        // Properties and variables are applied, the task is persisted, truncation warning comments
        // are posted as the system user, and finally the collected operations are published as
        // events.
        Changes changes = processCustomScriptTaskResults(task, results.getOutputVariables());
        taskRepository.update(task);
        changes.getCommentsByTask().get(task).stream().forEach(
                comment -> commentService.create(task, comment, User.SYSTEM, false)
        );
        XLReleaseOperations.publishEvents(changes.getOperations(), eventBus);
    }

    /**
     * Transitional properties are set first, then output properties and release variables, whose
     * Changes are returned.
     */
    Changes processCustomScriptTaskResults(CustomScriptTask task, Map<String, Object> outputAttributes) {
        setTransitionalProperties(task, outputAttributes);
        return setOutputPropertiesAndVariables(task, outputAttributes);
    }

    /**
     * A null value from the script leaves the property as it was.
     */
    private void setTransitionalProperties(CustomScriptTask task, Map<String, Object> outputAttributes) {
        task.getPythonScript().getTransitionalProperties().forEach(
                propertyDescriptor -> {
                        String propertyName = propertyDescriptor.getName();
                        Object value = outputAttributes.get(propertyName);
                        if (value == null) {
                            logger.debug("Python script task {} did not return a value for property {}", task.getId(), propertyDescriptor.getName());
                        } else {
                            task.getPythonScript().setProperty(propertyName, value);
                        }
                }
        );
    }

    /**
     * For each output property, the target variable name comes from the property's current value
     * when that value is only a variable reference. An entry keyed "pythonScript.<name>" in the
     * task's variable mapping overrides it. Null values are skipped, string-kind values are
     * truncated, and the property is set even when no variable is named. Password properties go to
     * a separate map.
     */
    private Changes setOutputPropertiesAndVariables(CustomScriptTask task, Map<String, Object> outputAttributes) {
        Changes changes = new Changes();
        Release release = task.getRelease();
        Collection<PropertyDescriptor> outputProperties = task.getPythonScript().getOutputProperties();
        Map<String, Object> newVariableValues = new HashMap<>();
        Map<String, Object> newPasswordVariableValues = new HashMap<>();
        String taskId = task.getId();
        for (PropertyDescriptor propertyDescriptor : outputProperties) {
            String propertyName = propertyDescriptor.getName();
            String fqPropertyName = "pythonScript." + propertyName;
            String variableName = null;
            Object propertyValue = task.getPythonScript().getProperty(propertyName);
            if (propertyValue instanceof String) {
                if (VariableHelper.containsOnlyVariable((String) propertyValue)) {
                    variableName = (String) propertyValue;
                }
            }
            if (task.getVariableMapping().containsKey(fqPropertyName)) {
                variableName = task.getVariableMapping().get(fqPropertyName);
                // The mapping entry is kept while more script steps remain, so later steps still
                // resolve it; after the last step it is removed.
                if (!task.hasNextScriptToExecute()) {
                    task.getVariableMapping().remove(fqPropertyName);
                }
            }
            Object value = outputAttributes.get(propertyName);
            if (value == null) {
                logger.debug("Python script task {} did not return a value for property {}", taskId, propertyDescriptor.getName());
                continue;
            }

            if (propertyDescriptor.getKind() == PropertyKind.STRING) {
                value = truncateValue(task, propertyDescriptor.getLabel(), value.toString(), changes);
            }

            task.getPythonScript().setProperty(propertyName, value);
            if (Strings.isNullOrEmpty(variableName)) {
                logger.debug("Missing output variable on Python script task {} for property {}", taskId, propertyDescriptor.getName());
                continue;
            }
            if (propertyDescriptor.isPassword()) {
                newPasswordVariableValues.put(variableName, value);
            } else {
                newVariableValues.put(variableName, value);
            }
        }
        // The old variables are cloned before any values change, so the update operation carries
        // both the before and after lists. This runs even when both maps are empty.
        List<Variable> oldVariables = CiCloneHelper.cloneCis(release.getVariables());
        release.setVariableValues(newVariableValues);
        release.setPasswordVariableValues(newPasswordVariableValues);
        // Ids are fixed up after the new values are set on the release's variables.
        VariablePersistenceHelper.fixUpVariableIds(release.getId(), release.getVariables(), ciIdService);
        changes.addOperation(new ReleaseVariablesUpdateOperation(oldVariables, release.getVariables(), true));
        return changes;
    }

    /**
     * Strings longer than the script's limit keep their first max characters and get the message
     * prefixed. For example, with max 10 a 25-character value keeps 10 characters and grows by the
     * message length. A value exactly at the limit is kept whole. A warning comment is queued in
     * changes and posted by saveCustomScriptResults.
     */
    private String truncateValue(CustomScriptTask task, String propertyLabel, String value, Changes changes) {
        int maxOutputPropertySize = task.getPythonScript().getMaxOutputPropertySize();
        if (value.length() > maxOutputPropertySize) {
            value = OUTPUT_TOO_LONG_MESSAGE.concat(value.substring(0, maxOutputPropertySize));
            logger.warn("The content of the output property '{}' from task '{}' has been truncated to {} characters", propertyLabel, task.getName(), maxOutputPropertySize);
            changes.addComment(task, String.format("*Warning*: the value for property '%s' has been truncated because it was too large", propertyLabel));
        }

        return value;
    }

    /**
     * Brackets evaluation with life cycle start and end, with end in finally so it runs even when
     * the script throws. The accumulated log is then written at info level when non-empty and at
     * debug level otherwise.
     */
    Object executeScript(String script, final XlrScriptContext scriptContext, final Task task, final boolean checkPolicyPermissions) throws Exception {
        scriptLifeCycle.start(task.getExecutionId());
        try {
            return scriptExecutor.evalScriptWithApi(script, scriptContext, checkPolicyPermissions);
        } finally {
            scriptLifeCycle.end(task.getExecutionId());
            String logMessage = executionLog.toString();
            if(logMessage.length() > 0){
                logger.info("Script '{}' output : {}", scriptContext.getScriptPathForLog(), logMessage);
            } else {
                logger.debug("Script '{}' output : {}", scriptContext.getScriptPathForLog(),logMessage);
            }
        }
    }

    /**
     * Evaluates with no life cycle tracking and no output logging.
     */
    Object executeScript(String script, final XlrScriptContext scriptContext) throws Exception {
        return scriptExecutor.evalScript(script, scriptContext);
    }

    /**
     * Used by executeScriptWithWriter; no life cycle tracking, with an explicit policy check flag.
     */
    Object executeScript(String script, final XlrScriptContext scriptContext, final boolean checkPolicyPermissions) throws Exception {
        return scriptExecutor.evalScript(script, scriptContext, checkPolicyPermissions);
    }

    /**
     * onSuccess runs even when setting the log or closing the writer fails; that failure is only
     * logged.
     */
    private void completeTask(final Writer executionLog, final ScriptCallback onSuccess, String taskId) {
        try {
            onSuccess.setExecutionLog(executionLog.toString());
            closeWriter();
        } catch (Exception exception) {
            logger.warn("Unable to update XL Release task: '{}'", taskId, exception);
        }
        onSuccess.run();
    }

    /**
     * The task log gets the exception's message rather than its full toString.
     */
    private void onScriptException(ScriptException exception, final Writer executionLog, final ScriptCallback onFailure, String taskId) {
        logger.warn("Exception during execution", exception);
        try {
            executionLog.append("Exception during execution:\n");
            executionLog.append(exception.getMessage());
            onFailure.setExecutionLog(executionLog.toString());
            closeWriter();
        } catch (Exception e) {
            logger.warn("Unable to update XL Release task: '{}'", taskId, exception);
        }
        onFailure.run();
    }

    /**
     * executionLogMessage is the prefix written to the task log; logMessage is a logger pattern
     * whose placeholder receives taskId.
     */
    private void onException(Exception exception, final Writer executionLog, final ScriptCallback onFailure, String taskId, String executionLogMessage, String logMessage) {
        logger.warn(logMessage, taskId, exception);
        try {
            executionLog.append(executionLogMessage);
            executionLog.append(exception.toString());
            onFailure.setExecutionLog(executionLog.toString());
            closeWriter();
        } catch (Exception e) {
            logger.warn("Unable to update XL Release task: '{}'", taskId, e);
        }
        onFailure.run();
    }

    /**
     * Checks the root cause, since the restart request arrives wrapped inside script and Python
     * exceptions.
     */
    private boolean isRestartPhasesException(ScriptException exception) {
        return ExceptionUtils.getRootCause(exception) instanceof RestartPhasesException;
    }

    /**
     * The release comes from the exception and may be a different one. The restart goes ahead only
     * when this task is the sole active automated task of that release. For example, active
     * automated tasks [A, B] with this task A gives size 2, so the restart fails. When it
     * proceeds, onFailure runs before the restart is requested.
     */
    private void onRestartPhasesException(RestartPhasesException ex, final Writer executionLog, final ScriptCallback onFailure, BaseScriptTask task) {
        Release release = releaseService.findById(ex.getReleaseId());
        List<String> runningAutomatedTaskIds = release.getActiveTasks().stream().filter(Task::isAutomated).map(BaseConfigurationItem::getId).collect(Collectors.toList());
        if (!runningAutomatedTaskIds.contains(task.getId())) {
            onException(ex, executionLog, onFailure, task.getId(), "Exception during execution:\n", "You can not restart phases in another release when an automated task is running");
        } else if (runningAutomatedTaskIds.size() > 1) {
            onException(ex, executionLog, onFailure, task.getId(), "Exception during execution:\n", "You can not restart phases when there are other automated task running");
        } else {
            onFailure.run();
            releaseActorService.restartPhase(ex.getReleaseId(), ex.getPhaseId(), ex.getTaskId(), ex.getPhaseVersion(), ex.isResumeRelease());
        }
    }

    ThreadLocalWriterDecorator getExecutionLog() {
        return executionLog;
    }

    /**
     * Serializable carrier passed to the actor service. Its scriptExecutionId is compared against
     * the task to discard results from aborted runs.
     */
    public static class CustomScriptTaskResults implements Serializable {
        private Map<String, Object> outputVariables;
        private String scriptExecutionId;
        private String statusLine;
        private String nextScriptPath;
        private Integer interval;

        public CustomScriptTaskResults(Map<String, Object> outputVariables, String scriptExecutionId, String statusLine, String nextScriptPath, Integer interval) {
            this.outputVariables = outputVariables;
            this.scriptExecutionId = scriptExecutionId;
            this.statusLine = statusLine;
            this.nextScriptPath = nextScriptPath;
            this.interval = interval;
        }

        public Map<String, Object> getOutputVariables() {
            return outputVariables;
        }

        public String getScriptExecutionId() {
            return scriptExecutionId;
        }

        public String getStatusLine() {
            return statusLine;
        }

        public String getNextScriptPath() {
            return nextScriptPath;
        }

        public Integer getInterval() {
            return interval;
        }
    }

    /**
     * Holds the raw variable values after the run next to the Variable snapshots taken before it,
     * which is what change detection compares.
     */
    public static class ScriptTaskResults implements Serializable {
        private Map<String, Object> releaseVariables;
        private Map<String, Object> globalVariables;
        private Map<String, Variable> initialReleaseVariables;
        private Map<String, Variable> initialGlobalVariables;

        public ScriptTaskResults(Map<String, Object> releaseVariables, Map<String, Object> globalVariables, Map<String, Variable> initialReleaseVariables, Map<String, Variable> initialGlobalVariables) {
            this.releaseVariables = releaseVariables;
            this.globalVariables = globalVariables;
            this.initialReleaseVariables = initialReleaseVariables;
            this.initialGlobalVariables = initialGlobalVariables;
        }

        public Map<String, Object> getReleaseVariables() {
            return releaseVariables;
        }

        public Map<String, Object> getGlobalVariables() {
            return globalVariables;
        }

        public Map<String, Variable> getInitialReleaseVariables() {
            return initialReleaseVariables;
        }

        public Map<String, Variable> getInitialGlobalVariables() {
            return initialGlobalVariables;
        }
    }
}

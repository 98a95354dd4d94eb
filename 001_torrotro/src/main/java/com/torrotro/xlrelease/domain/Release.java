/*
 * Every lifecycle entry point (start, abort, resume and the task operations) builds a fresh
 * Changes, changes status and the tree, and ends in continueFlow, which recomputes the release
 * status from the first phase that is not done. Lookups walk the tree through getPhases, which
 * links each phase back to this release on every call, so phases from setPhases or the raw list
 * get their parent before use. Variables are found by key through a map built anew on each call.
 * Global variables come in only through the $metadata map.
 */
package com.torrotro.xlrelease.domain;

import com.google.common.base.Strings;
import com.torrotro.deployit.exception.NotFoundException;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.deployit.security.Role;
import com.torrotro.xlrelease.domain.events.ReleaseExecutedEvent;
import com.torrotro.xlrelease.domain.status.FlagStatus;
import com.torrotro.xlrelease.domain.status.PhaseStatus;
import com.torrotro.xlrelease.domain.status.ReleaseStatus;
import com.torrotro.xlrelease.domain.status.TaskStatus;
import com.torrotro.xlrelease.domain.variables.GlobalVariables;
import com.torrotro.xlrelease.domain.variables.StringVariable;
import com.torrotro.xlrelease.domain.variables.Variable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkState;
import static com.torrotro.deployit.plugin.api.udm.Metadata.ConfigurationItemRoot.APPLICATIONS;
import static com.torrotro.xlrelease.domain.status.ReleaseStatus.ABORTED;
import static com.torrotro.xlrelease.domain.status.ReleaseStatus.COMPLETED;
import static com.torrotro.xlrelease.domain.status.ReleaseStatus.FAILED;
import static com.torrotro.xlrelease.domain.status.ReleaseStatus.FAILING;
import static com.torrotro.xlrelease.domain.status.ReleaseStatus.IN_PROGRESS;
import static com.torrotro.xlrelease.domain.status.ReleaseStatus.PAUSED;
import static com.torrotro.xlrelease.domain.status.ReleaseStatus.PLANNED;
import static com.torrotro.xlrelease.domain.status.ReleaseStatus.TEMPLATE;

/**
 * A release or a template (status TEMPLATE), with its phases, tasks, teams, variables,
 * attachments and triggers, all held as one tree. Its lifecycle methods change the tree and return
 * the Changes for the caller to store and act on: when a task ends, the next task starts; after
 * the last task of a phase the next phase starts; after the last phase the release completes.
 */
@Metadata(root = APPLICATIONS, description = "A release or a release template")
public class Release extends PlanItem implements CiWithInternalMetadata {

    /**
     * getAdminTeam matches this exact team name.
     */
    static final String ADMIN_TEAM = "Release Admin";

    /**
     * start only accepts PLANNED; TEMPLATE marks a template, and setStatus changes this field
     * without any lifecycle check.
     */
    @Property(required = false, defaultValue = "PLANNED")
    private ReleaseStatus status = PLANNED;

    @Property(required = false)
    private String owner;

    @Property(required = false)
    private List<String> tags = new ArrayList<>();

    @Property(required = false, asContainment = true)
    private List<Phase> phases = new ArrayList<>();

    @Property(required = false, asContainment = true)
    private List<Team> teams = new ArrayList<>();

    @Property(required = false, asContainment = true)
    private List<Variable> variables = new ArrayList<>();

    @Property(required = false, asContainment = true)
    private List<Attachment> attachments = new ArrayList<>();

    @Property(required = false, asContainment = true)
    private List<ReleaseTrigger> releaseTriggers = new ArrayList<>();

    @Property(required = false, asContainment = true)
    private List<ReleaseExtension> extensions = new ArrayList<>();

    @Property(required = false)
    private String scriptUsername;

    @Property(required = false, password = true)
    private String scriptUserPassword;

    @Property(required = false, hidden = true)
    private String calendarLinkToken;

    @Property(required = false)
    private boolean calendarPublished;

    @Property(required = false, hidden = true)
    private boolean tutorial;

    @Property(required = false)
    private boolean abortOnFailure;

    @Property(required = false, defaultValue = "true")
    private boolean allowConcurrentReleasesFromTrigger = true;

    @Property(required = false)
    private boolean autoStart;

    @Property(required = false, hidden = true)
    private String originTemplateId;

    @Property(required = false, hidden = true)
    private String startedFromTaskId;

    @Property(required = false, hidden = true)
    private String rootReleaseId;

    @Property(required = false, hidden = true)
    private boolean createdFromTrigger;

    /**
     * decrementRunningTriggeredReleasesCount never takes it below zero; nothing in this class
     * compares it with maxConcurrentReleases.
     */
    @Property(required = false, hidden = true)
    private int runningTriggeredReleasesCount;

    @Property(required = false, hidden = true, defaultValue = "100", description = "Most releases that a chain of create-release tasks may run at once")
    private int maxConcurrentReleases = 100;

    /**
     * Only updateRealFlagStatus recomputes this; changing a task flag does not refresh it.
     */
    @Property(required = false, hidden = true, defaultValue = "OK", description = "The most severe flag of the release and its tasks")
    private FlagStatus realFlagStatus = FlagStatus.OK;

    @Property(required = false, hidden = true)
    private boolean archived;

    /**
     * Not a property; get$metadata hands out this live map for callers to fill, and
     * getAllStringVariableValues reads any GlobalVariables values from it.
     */
    private Map<String, Object> $metadata = new HashMap<>();

    // Lifecycle

    public Changes start() {
        return doStart();
    }

    /**
     * Does exactly what start does.
     */
    public Changes startAsPartOfBulkOperation() {
        return doStart();
    }

    private Changes doStart() {
        // Guava checkState throws IllegalStateException, so a template or an already started
        // release cannot be started.
        checkState(status == PLANNED, "Release '%s' is %s and cannot be started", title, status);
        Changes changes = new Changes();
        // Recorded unconditionally because continueFlow records the release only when it changes
        // the status, and the flow often leaves it IN_PROGRESS.
        changes.update(this);
        // Must precede continueFlow, which returns at once unless the status is IN_PROGRESS,
        // FAILING or FAILED.
        status = IN_PROGRESS;
        startDate = new Date();
        continueFlow(changes);
        return changes;
    }

    public Changes abort() {
        return doAbort();
    }

    public Changes abortAsPartOfBulkOperation() {
        return doAbort();
    }

    private Changes doAbort() {
        checkState(!isTemplate() && !isDefunct(), "Release '%s' is %s and cannot be aborted", title, status);
        Changes changes = new Changes();
        changes.update(this);
        // Each phase adds its own updates to the same Changes before the release status changes.
        getPhases().forEach(phase -> phase.abort(changes));
        status = ABORTED;
        endDate = new Date();
        // The same event is also added when continueFlow completes the release.
        changes.addOperation(new ReleaseExecutedEvent(this));
        return changes;
    }

    /** Goes on from where a paused release stopped. */
    public Changes resume() {
        // Guava checkState throws IllegalStateException for any status but PAUSED.
        checkState(isPaused(), "Only paused releases may be resumed. Release '%s' is %s.", title, status);
        Changes changes = new Changes();
        changes.update(this);
        // continueFlow may lower this to FAILING or FAILED right away if the current phase is in
        // that state.
        status = IN_PROGRESS;
        continueFlow(changes);
        return changes;
    }

    public Changes markTaskAsDone(String taskId, TaskStatus targetStatus) {
        // targetStatus goes straight to Task.finish; changeTask then moves the containers and the
        // release on.
        return changeTask(taskId, (task, changes) -> task.finish(targetStatus, changes));
    }

    /** Fails the task; a release that aborts on failure is aborted as well. */
    public Changes failTask(String taskId, String comment) {
        Changes changes = changeTask(taskId, (task, taskChanges) -> {
            // The comment is added only after the task has failed, in the same Changes.
            task.fail(taskChanges);
            taskChanges.addComment(task, comment);
        });
        if (abortOnFailure) {
            // Runs after the flow has already moved on from the failure, and its changes are
            // appended to the same result; its own status check still applies.
            changes.addAll(doAbort());
        }
        return changes;
    }

    public Changes retryTask(String taskId) {
        // Task::retry fits the BiConsumer, so retry receives the shared Changes.
        return changeTask(taskId, Task::retry);
    }

    /** Starts a pending task now. */
    public Changes startPendingTask(String taskId) {
        return changeTask(taskId, (task, changes) -> {
            // The check runs inside the change, after getTask, so an unknown id throws
            // NotFoundException before it.
            checkState(task.isPending(), "Task '%s' is %s and not pending", task.getTitle(), task.getStatus());
            task.startPending(changes);
        });
    }

    public Changes taskPreconditionValidated(String taskId) {
        return changeTask(taskId, (task, changes) -> {
            // Throws unless the task is evaluating a precondition, before anything is started.
            checkState(task.isPreconditionInProgress(), "Task '%s' is %s and does not evaluate a precondition", task.getTitle(), task.getStatus());
            task.startAfterPrecondition(changes);
        });
    }

    /** Changes the task; then each container above it, and the release, moves on from the task's new state. */
    private Changes changeTask(String taskId, BiConsumer<Task, Changes> change) {
        Changes changes = new Changes();
        // Throws NotFoundException for an unknown id before anything has changed.
        Task task = getTask(taskId);
        change.accept(task, changes);
        TaskContainer container = task.getContainer();
        // Walks up from the innermost group, so each group continues from its children's new state
        // before its parent group does.
        while (container instanceof TaskGroup) {
            ((TaskGroup) container).continueFlow(changes);
            container = ((TaskGroup) container).getContainer();
        }
        // The phase moves on only after every group above the task has; a container that is
        // neither a group nor a phase is skipped.
        if (container instanceof Phase) {
            ((Phase) container).continueFlow(changes);
        }
        // Last, because the release reads the phases' states that the steps above have just
        // updated.
        continueFlow(changes);
        return changes;
    }

    /** Starts the next phase when the current one is done, completes the release after the last. */
    private void continueFlow(Changes changes) {
        // A planned, paused, template, completed or aborted release is left alone, so a task
        // change on a paused release moves only the task and its containers.
        if (!status.isOneOf(IN_PROGRESS, FAILING, FAILED)) {
            return;
        }
        ReleaseStatus before = status;
        // Assumes completion; the loop overwrites it at the first phase that is not done.
        status = COMPLETED;
        // Example: phases [done, planned, planned] skip the first and start the second; if it is
        // then not done the loop stops at it and the third stays planned. A phase that is done as
        // soon as it starts lets the loop go on to the next one.
        for (Phase phase : getPhases()) {
            if (phase.isPlanned()) {
                phase.start(changes);
            }
            if (!phase.isDone()) {
                PhaseStatus phaseStatus = phase.getStatus();
                // A FAILED phase maps to FAILED, a FAILING one to FAILING, any other unfinished
                // phase to IN_PROGRESS.
                status = phaseStatus == PhaseStatus.FAILED ? FAILED : phaseStatus == PhaseStatus.FAILING ? FAILING : IN_PROGRESS;
                break;
            }
        }
        // Also reached with no phases at all, so a release without phases completes as soon as the
        // flow runs.
        if (status == COMPLETED) {
            endDate = new Date();
            changes.addOperation(new ReleaseExecutedEvent(this));
        }
        // Compared with the status on entry, so an unchanged release is not recorded twice.
        if (status != before) {
            changes.update(this);
        }
    }

    // Dates

    /** A release needs a scheduled start date, and a due date or a planned duration, and a due date after the start. */
    public void checkDatesValidityForRelease() {
        // Guava checkArgument throws IllegalArgumentException.
        checkArgument(scheduledStartDate != null, "Scheduled start date is required");
        checkArgument(dueDate != null || plannedDuration != null, "Due date or planned duration is required");
        checkDatesValidity();
    }

    public void checkDatesValidityForTemplate() {
        checkDatesValidity();
    }

    public boolean hasValidStartDates() {
        // True when either date is missing; equal dates give false because before is strict.
        return scheduledStartDate == null || dueDate == null || scheduledStartDate.before(dueDate);
    }

    /** Checks the dates against the stored ones that they leave unchanged, and sets the planned duration. */
    public void updateDatesForRelease(Date scheduledStartDate, Date dueDate, Integer plannedDuration) {
        // A missing new date is replaced by the stored one for the check; for example, a new due
        // date alone is checked against the stored start. Only plannedDuration is stored here, and
        // a null clears it.
        checkDates(scheduledStartDate != null ? scheduledStartDate : this.scheduledStartDate, dueDate != null ? dueDate : this.dueDate);
        this.plannedDuration = plannedDuration;
    }

    public void updateDatesForTemplate(Date scheduledStartDate, Date dueDate, Integer plannedDuration) {
        updateDates(scheduledStartDate, dueDate, plannedDuration);
    }

    /** The earliest scheduled start or due date of the phases and tasks, or null. */
    public Date findFirstSetDate() {
        // The release itself is left out, so only phase and task dates count; for example, a phase
        // due on day 5 and a task starting on day 3 give day 3.
        return getAllPlanItems().stream().filter(item -> item != this)
                .flatMap(item -> java.util.stream.Stream.of(item.getScheduledStartDate(), item.getDueDate()))
                .filter(Objects::nonNull).min(Date::compareTo).orElse(null);
    }

    @Override
    public List<PlanItem> getChildren() {
        // A new list, so adding to or removing from it leaves the phases untouched.
        return new ArrayList<>(getPhases());
    }

    /** The release's own flag raised to the most severe flag of its tasks. */
    public void updateRealFlagStatus() {
        FlagStatus flag = flagStatus;
        for (Task task : getAllTasks()) {
            flag = FlagStatus.mostSevere(flag, task.getFlagStatus());
        }
        // Null arises only when the release flag is null and the tasks add nothing more severe.
        realFlagStatus = flag == null ? FlagStatus.OK : flag;
    }

    // Phases and tasks

    /** The phases in order, each with this release set on it. */
    public List<Phase> getPhases() {
        // Returns the live list; changes to it change the release.
        phases.forEach(phase -> phase.setRelease(this));
        return phases;
    }

    public void setPhases(List<Phase> phases) {
        // The new phases get their release link on the next getPhases call.
        this.phases = phases;
    }

    public Phase getPhase(int index) {
        // Throws IndexOutOfBoundsException for an index outside the list.
        return getPhases().get(index);
    }

    public Phase getPhase(String phaseId) {
        // The first phase with the id wins; otherwise NotFoundException.
        return getPhases().stream().filter(phase -> Objects.equals(phase.getId(), phaseId)).findFirst()
                .orElseThrow(() -> new NotFoundException("Phase [%s] not found in release [%s]", phaseId, getId()));
    }

    public List<Phase> getPhasesByTitle(String phaseTitle) {
        return getPhases().stream().filter(phase -> Objects.equals(phase.getTitle(), phaseTitle)).collect(Collectors.toList());
    }

    /** The phases whose title contains the text, ignoring case; all phases for no text. */
    public List<Phase> getPhasesContainingInTitle(String phaseTitle) {
        // Null becomes the empty text, which every title contains; both sides are lowercased in
        // the default locale.
        String text = Strings.nullToEmpty(phaseTitle).toLowerCase();
        return getPhases().stream().filter(phase -> Strings.nullToEmpty(phase.getTitle()).toLowerCase().contains(text)).collect(Collectors.toList());
    }

    public void addPhase(Phase phase, int position) {
        // position must lie between 0 and the list size, or IndexOutOfBoundsException is thrown.
        phases.add(position, phase);
        phase.setRelease(this);
    }

    /** Puts the phase right after the phase with the given id. */
    public void addBelow(String phaseId, Phase phase) {
        // getPhase throws for an unknown id; with phases [A, B], adding below A inserts at 1,
        // giving [A, new, B].
        addPhase(phase, getPhases().indexOf(getPhase(phaseId)) + 1);
    }

    public void deletePhase(Phase phase) {
        // Matches by equals and leaves the phase's release link as it is.
        phases.remove(phase);
    }

    public Phase movePhase(Integer originIndex, Integer targetIndex) {
        // intValue selects remove(int); remove(Integer) would look for an equal element instead.
        Phase phase = getPhases().remove(originIndex.intValue());
        // The target index applies to the list after removal: [A, B, C] moving 0 to 2 gives [B, C]
        // and then [B, C, A].
        phases.add(targetIndex, phase);
        return phase;
    }

    public boolean hasCurrentPhase() {
        return getCurrentPhase() != null;
    }

    /** The phase that the flow is in: started and not ended. */
    public Phase getCurrentPhase() {
        // Null when no phase is active, for example before start or after every phase has ended.
        return getPhases().stream().filter(Phase::isActive).findFirst().orElse(null);
    }

    /** Every task of every phase, those inside groups included. */
    public List<Task> getAllTasks() {
        // A new list on each call, phase by phase in order.
        return getPhases().stream().flatMap(phase -> phase.getAllTasks().stream()).collect(Collectors.toList());
    }

    public List<GateTask> getAllGates() {
        return getAllTasks().stream().filter(GateTask.class::isInstance).map(GateTask.class::cast).collect(Collectors.toList());
    }

    /** The tasks that the flow has reached and that have not ended, groups left out. */
    public List<Task> getActiveTasks() {
        return getAllTasks().stream().filter(task -> task.isActive() && !task.isTaskGroup()).collect(Collectors.toList());
    }

    public boolean hasNoAutomatedTaskRunning() {
        // Also true when there are no tasks.
        return getAllTasks().stream().noneMatch(task -> task.isAutomated() && task.isInProgress());
    }

    public Task getTask(String taskId) {
        // A linear search on each call; NotFoundException when no task has the id.
        return getAllTasks().stream().filter(task -> Objects.equals(task.getId(), taskId)).findFirst()
                .orElseThrow(() -> new NotFoundException("Task [%s] not found in release [%s]", taskId, getId()));
    }

    /** Tasks with the title, in the phases with the phase title (in every phase when it is null). */
    public List<Task> getTasksByTitle(String phaseTitle, String taskTitle) {
        // Phase titles must match exactly; a null phase title accepts every phase.
        return getPhases().stream().filter(phase -> phaseTitle == null || phaseTitle.equals(phase.getTitle()))
                .flatMap(phase -> phase.getAllTasks().stream()).filter(task -> Objects.equals(task.getTitle(), taskTitle))
                .collect(Collectors.toList());
    }

    public void deleteTask(Task task) {
        // Removes the task from its direct container without checking that it belongs to this
        // release.
        task.getContainer().getTasks().remove(task);
    }

    public void clearComments() {
        getAllTasks().forEach(task -> task.getComments().clear());
    }

    // Attachments

    public Set<Task> getTasksUsingAttachment(String attachmentId) {
        // The LinkedHashSet keeps task order and lists each task once, however many times it holds
        // the attachment.
        return getAllTasks().stream().filter(task -> task.getAttachments().stream().anyMatch(a -> Objects.equals(a.getId(), attachmentId)))
                .collect(Collectors.toCollection(LinkedHashSet::new));
    }

    public void deleteAttachment(String attachmentId) {
        // Removes only from the release's list; tasks that hold the attachment keep it.
        attachments.removeIf(attachment -> Objects.equals(attachment.getId(), attachmentId));
    }

    /** The attachments that no task uses. */
    public List<Attachment> getReleaseAttachments() {
        // Ids of every attachment held by any task, so a used attachment is filtered out once,
        // however many tasks use it.
        Set<String> usedByTasks = getAllTasks().stream().flatMap(task -> task.getAttachments().stream()).map(Attachment::getId).collect(Collectors.toSet());
        return attachments.stream().filter(attachment -> !usedByTasks.contains(attachment.getId())).collect(Collectors.toList());
    }

    // Teams

    public Team getAdminTeam() {
        // Null when there is none, unlike getTeamWithId, which throws.
        return teams.stream().filter(team -> ADMIN_TEAM.equals(team.getTeamName())).findFirst().orElse(null);
    }

    public Team getTeamWithId(String teamId) {
        return teams.stream().filter(team -> Objects.equals(team.getId(), teamId)).findFirst()
                .orElseThrow(() -> new NotFoundException("Team [%s] not found in release [%s]", teamId, getId()));
    }

    public void addTeam(Team team) {
        teams.add(team);
    }

    /** Copies name, members, roles and permissions onto the team with the same id. */
    public void updateTeam(Team team) {
        // Throws NotFoundException first; the given team is not stored, only its name, members,
        // roles and permissions are copied.
        Team current = getTeamWithId(team.getId());
        current.setTeamName(team.getTeamName());
        current.setMembers(team.getMembers());
        current.setRoles(team.getRoles());
        current.setPermissions(team.getPermissions());
    }

    public void deleteTeam(String teamId) {
        // Does nothing when no team has the id.
        teams.removeIf(team -> Objects.equals(team.getId(), teamId));
    }

    // Variables

    public Map<String, Variable> getVariablesByKeys() {
        Map<String, Variable> byKey = new LinkedHashMap<>();
        // With duplicate keys the later variable wins, and the key keeps its first position.
        variables.forEach(variable -> byKey.put(variable.getKey(), variable));
        return byKey;
    }

    /**
     * The values of the variables as text by key, passwords left out; the global variables that
     * the release was decorated with are included under their own keys.
     */
    public Map<String, String> getAllStringVariableValues() {
        Map<String, String> values = new LinkedHashMap<>();
        // Globals go in first so that a release variable with the same key overrides the global
        // value; several GlobalVariables entries come in HashMap order.
        $metadata.values().stream().filter(GlobalVariables.class::isInstance).map(GlobalVariables.class::cast)
                .forEach(globals -> addStringValues(globals.getVariables(), values));
        addStringValues(variables, values);
        return values;
    }

    private static void addStringValues(List<Variable> variables, Map<String, String> values) {
        variables.stream().filter(variable -> !variable.isPassword()).forEach(variable -> values.put(variable.getKey(), variable.getValueAsString()));
    }

    /** Sets the values of the non-password variables named in the map ("key" or "${key}"). */
    public void setVariableValues(Map<String, ?> values) {
        setValues(values, false);
    }

    public void setPasswordVariableValues(Map<String, ?> values) {
        setValues(values, true);
    }

    private void setValues(Map<String, ?> values, boolean passwords) {
        // A null map changes nothing.
        if (values == null) {
            return;
        }
        Map<String, Variable> byKey = getVariablesByKeys();
        values.forEach((key, value) -> {
            // withoutSyntax lets "${env}" and "env" reach the same variable; unknown keys are
            // skipped silently.
            Variable variable = byKey.get(Variable.withoutSyntax(key));
            // A password variable is set only in password mode and any other only outside it; a
            // mismatch is ignored.
            if (variable != null && variable.isPassword() == passwords) {
                variable.setUntypedValue(value);
            }
        });
    }

    /** Adds a text variable for each key that the release refers to and does not define; returns them. */
    public List<Variable> scanAndAddNewVariables() {
        return scanAndAddNewVariables(this);
    }

    /** As scanAndAddNewVariables, for the keys that the item (of this release or to be added to it) refers to. */
    public List<Variable> scanAndAddNewVariables(ConfigurationItem item) {
        // Keys are taken before any are added.
        Set<String> known = getVariablesByKeys().keySet();
        List<Variable> added = VariableReferences.keysIn(item).stream().filter(key -> !known.contains(key))
                .map(StringVariable::new).collect(Collectors.toList());
        variables.addAll(added);
        return added;
    }

    /** Replaces the references to the keys of the map ("key" to "${key}") by their values, all through the release. */
    public void replaceVariableReferences(Map<String, String> values) {
        VariableReferences.replaceEverywhereIn(this, values);
    }

    public boolean isVariableUsed(Variable variable) {
        // Scans the whole release on each call.
        return VariableReferences.keysIn(this).contains(variable.getKey());
    }

    public void checkVariableCanBeAdded(Variable variable) {
        // Rejects a null or empty key, then a key already in use, both with
        // IllegalArgumentException.
        checkArgument(!Strings.isNullOrEmpty(variable.getKey()), "A variable needs a key");
        checkArgument(!getVariablesByKeys().containsKey(variable.getKey()), "A variable with key '%s' already exists in release '%s'", variable.getKey(), title);
    }

    // State

    public boolean isTemplate() {
        return status == TEMPLATE;
    }

    public boolean isPaused() {
        return status == PAUSED;
    }

    public boolean isAborted() {
        return status == ABORTED;
    }

    /** Started and not ended, including while a task has failed. */
    public boolean isInProgress() {
        // PAUSED does not count, although the release has started.
        return status.isOneOf(IN_PROGRESS, FAILING, FAILED);
    }

    public boolean hasBeenStarted() {
        return status.hasBeenStarted();
    }

    public boolean isDefunct() {
        return status.isDefunct();
    }

    @Override
    public boolean isUpdatable() {
        return !isDefunct();
    }

    public boolean hasTitle() {
        return !Strings.isNullOrEmpty(title);
    }

    public boolean hasOwner() {
        return owner != null;
    }

    public boolean hasOwner(String username) {
        // A null username gives false even when there is no owner.
        return username != null && username.equals(owner);
    }

    public boolean hasScriptUsername() {
        return !Strings.isNullOrEmpty(scriptUsername);
    }

    public void incrementRunningTriggeredReleasesCount() {
        // No limit is checked here.
        runningTriggeredReleasesCount++;
    }

    public void decrementRunningTriggeredReleasesCount() {
        // Floors at zero, so an extra decrement leaves the count at 0.
        runningTriggeredReleasesCount = Math.max(0, runningTriggeredReleasesCount - 1);
    }

    @Override
    public Map<String, Object> get$metadata() {
        return $metadata;
    }

    public ReleaseStatus getStatus() {
        return status;
    }

    public void setStatus(ReleaseStatus status) {
        // Bypasses the lifecycle checks and continueFlow and records no Changes.
        this.status = status;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public List<String> getTags() {
        return tags;
    }

    public void setTags(List<String> tags) {
        this.tags = tags;
    }

    public List<Team> getTeams() {
        return teams;
    }

    public void setTeams(List<Team> teams) {
        this.teams = teams;
    }

    /**
     * The permissions that the release's teams grant to one of the principals or roles.
     */
    public Set<String> getPermissions(Collection<String> principals, List<Role> roles) {
        // A team counts when any member is among the principals or it has one of the roles; the
        // result is the union of their permissions, empty when none match.
        return teams.stream().filter(team -> team.getMembers().stream().anyMatch(principals::contains) || team.hasAnyRole(roles))
                .flatMap(team -> team.getPermissions().stream()).collect(Collectors.toSet());
    }

    public List<Variable> getVariables() {
        return variables;
    }

    public void setVariables(List<Variable> variables) {
        this.variables = variables;
    }

    public List<Attachment> getAttachments() {
        return attachments;
    }

    public void setAttachments(List<Attachment> attachments) {
        this.attachments = attachments;
    }

    /** The triggers, each with this release set as its template. */
    public List<ReleaseTrigger> getReleaseTriggers() {
        // Links each trigger to this release on every call and returns the live list.
        releaseTriggers.forEach(trigger -> trigger.setTemplate(this));
        return releaseTriggers;
    }

    public void setReleaseTriggers(List<ReleaseTrigger> releaseTriggers) {
        this.releaseTriggers = releaseTriggers;
    }

    public List<ReleaseExtension> getExtensions() {
        return extensions;
    }

    public void setExtensions(List<ReleaseExtension> extensions) {
        this.extensions = extensions;
    }

    public String getScriptUsername() {
        return scriptUsername;
    }

    public void setScriptUsername(String scriptUsername) {
        this.scriptUsername = scriptUsername;
    }

    public String getScriptUserPassword() {
        return scriptUserPassword;
    }

    public void setScriptUserPassword(String scriptUserPassword) {
        this.scriptUserPassword = scriptUserPassword;
    }

    public String getCalendarLinkToken() {
        return calendarLinkToken;
    }

    public void setCalendarLinkToken(String calendarLinkToken) {
        this.calendarLinkToken = calendarLinkToken;
    }

    public boolean isCalendarPublished() {
        return calendarPublished;
    }

    public void setCalendarPublished(boolean calendarPublished) {
        this.calendarPublished = calendarPublished;
    }

    public boolean isTutorial() {
        return tutorial;
    }

    public void setTutorial(boolean tutorial) {
        this.tutorial = tutorial;
    }

    public boolean isAbortOnFailure() {
        return abortOnFailure;
    }

    public void setAbortOnFailure(boolean abortOnFailure) {
        this.abortOnFailure = abortOnFailure;
    }

    public boolean isAllowConcurrentReleasesFromTrigger() {
        return allowConcurrentReleasesFromTrigger;
    }

    public void setAllowConcurrentReleasesFromTrigger(boolean allowConcurrentReleasesFromTrigger) {
        this.allowConcurrentReleasesFromTrigger = allowConcurrentReleasesFromTrigger;
    }

    public boolean isAutoStart() {
        return autoStart;
    }

    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    public String getOriginTemplateId() {
        return originTemplateId;
    }

    public void setOriginTemplateId(String originTemplateId) {
        this.originTemplateId = originTemplateId;
    }

    public String getStartedFromTaskId() {
        return startedFromTaskId;
    }

    public void setStartedFromTaskId(String startedFromTaskId) {
        this.startedFromTaskId = startedFromTaskId;
    }

    public String getRootReleaseId() {
        return rootReleaseId;
    }

    public void setRootReleaseId(String rootReleaseId) {
        this.rootReleaseId = rootReleaseId;
    }

    public boolean isCreatedFromTrigger() {
        return createdFromTrigger;
    }

    public void setCreatedFromTrigger(boolean createdFromTrigger) {
        this.createdFromTrigger = createdFromTrigger;
    }

    public int getRunningTriggeredReleasesCount() {
        return runningTriggeredReleasesCount;
    }

    public void setRunningTriggeredReleasesCount(int runningTriggeredReleasesCount) {
        this.runningTriggeredReleasesCount = runningTriggeredReleasesCount;
    }

    public int getMaxConcurrentReleases() {
        return maxConcurrentReleases;
    }

    public FlagStatus getRealFlagStatus() {
        return realFlagStatus;
    }

    public boolean isArchived() {
        return archived;
    }

    public void setArchived(boolean archived) {
        this.archived = archived;
    }
}

/*
 * Creates, copies, imports, reads, updates and deletes releases and templates, keeping the stored
 * release, its teams and the published events in step. Creation paths give the release a fresh
 * unique ID, add a first blank phase and create default teams where applicable, then persist
 * through ReleaseRepository before saving teams and publishing events. Reads from the repository
 * are decorated with stored teams plus global-variable and effective-security metadata. The
 * archive is consulted as a fallback for lookups by ID and title. Updates clone the loaded release
 * first so the repository and the ReleaseUpdatedEvent receive both the before and after state.
 */
package com.torrotro.xlrelease.service;

import com.codahale.metrics.annotation.Timed;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;
import com.torrotro.deployit.core.rest.resteasy.WorkDirTemplate;
import com.torrotro.deployit.exception.NotFoundException;
import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.repository.WorkDir;
import com.torrotro.deployit.repository.WorkDirContext;
import com.torrotro.deployit.security.Permissions;
import com.torrotro.xlrelease.api.internal.InternalMetadataDecoratorService;
import com.torrotro.xlrelease.builder.ReleaseBuilder;
import com.torrotro.xlrelease.domain.Attachment;
import com.torrotro.xlrelease.domain.Changes;
import com.torrotro.xlrelease.domain.CustomScriptTask;
import com.torrotro.xlrelease.domain.PlanItem;
import com.torrotro.xlrelease.domain.PythonScript;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.ReleaseTrigger;
import com.torrotro.xlrelease.domain.Team;
import com.torrotro.xlrelease.domain.events.CreatedFromTemplate;
import com.torrotro.xlrelease.domain.events.CreatedWithoutTemplate;
import com.torrotro.xlrelease.domain.events.Imported;
import com.torrotro.xlrelease.domain.events.PermissionsUpdatedEvent;
import com.torrotro.xlrelease.domain.events.ReleaseCreatedEvent;
import com.torrotro.xlrelease.domain.events.ReleaseDeletedEvent;
import com.torrotro.xlrelease.domain.events.ReleaseDuplicatedEvent;
import com.torrotro.xlrelease.domain.events.ReleaseOverdueEvent;
import com.torrotro.xlrelease.domain.events.ReleaseUpdatedEvent;
import com.torrotro.xlrelease.domain.events.TeamUpdatedEvent;
import com.torrotro.xlrelease.domain.events.TriggerCreatedNewReleaseEvent;
import com.torrotro.xlrelease.domain.status.FlagStatus;
import com.torrotro.xlrelease.domain.status.ReleaseStatus;
import com.torrotro.xlrelease.domain.variables.PasswordStringVariable;
import com.torrotro.xlrelease.domain.variables.Variable;
import com.torrotro.xlrelease.events.XLReleaseEventBus;
import com.torrotro.xlrelease.planner.Planner;
import com.torrotro.xlrelease.planner.PlannerReleaseItem;
import com.torrotro.xlrelease.planner.PlannerReleaseTree;
import com.torrotro.xlrelease.repository.CiCloneHelper;
import com.torrotro.xlrelease.repository.CiHelper;
import com.torrotro.xlrelease.repository.Ids;
import com.torrotro.xlrelease.repository.Page;
import com.torrotro.xlrelease.repository.ReleaseRepository;
import com.torrotro.xlrelease.repository.ReleaseSearchByParams;
import com.torrotro.xlrelease.security.PermissionChecker;
import com.torrotro.xlrelease.security.XLReleasePermissions;
import com.torrotro.xlrelease.utils.Collectors;
import com.torrotro.xlrelease.variable.VariableHelper;
import com.torrotro.xlrelease.variable.VariablePersistenceHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.joda.time.LocalDateTime;
import org.joda.time.Seconds;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import static com.google.common.collect.Lists.newArrayList;
import static com.torrotro.xlrelease.api.internal.EffectiveSecurityDecorator.EFFECTIVE_SECURITY;
import static com.torrotro.xlrelease.api.internal.ReleaseGlobalVariablesDecorator.GLOBAL_VARIABLES;
import static com.torrotro.xlrelease.repository.Ids.isReleaseId;
import static com.torrotro.xlrelease.repository.ReleaseSearchByParams.byParent;
import static com.torrotro.xlrelease.security.XLReleasePermissions.VIEW_TEMPLATE;
import static com.torrotro.xlrelease.security.XLReleasePermissions.getReleasePermissions;
import static com.torrotro.xlrelease.security.XLReleasePermissions.getTemplateOnlyPermissions;
import static java.util.Arrays.asList;
import static java.util.Collections.singletonList;
import static java.util.stream.Collectors.partitioningBy;
import static java.util.stream.Collectors.toList;

@Service
public class ReleaseService {
    /**
     * Fallback duration returned by getDurationOf whenever the computed duration is zero or
     * negative.
     */
    static final Duration MIN_RELEASE_DURATION = Duration.standardHours(8);

    private static final Logger logger = LoggerFactory.getLogger(ReleaseService.class);

    private ReleaseRepository releaseRepository;
    private CiIdService ciIdService;
    private ArchivingService archivingService;
    private VariableService variableService;
    private InternalMetadataDecoratorService decoratorService;
    private XLReleaseEventBus eventBus;
    private ReleaseSearchService releaseSearchService;
    private PhaseService phaseService;
    private TeamService teamService;
    private PermissionChecker permissionChecker;

    @Autowired
    public ReleaseService(ReleaseRepository releaseRepository, CiIdService ciIdService, ArchivingService archivingService, VariableService variableService,
                          InternalMetadataDecoratorService decoratorService, XLReleaseEventBus eventBus,
                          ReleaseSearchService releaseSearchService, PhaseService phaseService, TeamService teamService, PermissionChecker permissionChecker) {
        // Collaborators are injected once through the constructor and only read afterwards.
        this.releaseRepository = releaseRepository;
        this.ciIdService = ciIdService;
        this.archivingService = archivingService;
        this.variableService = variableService;
        this.decoratorService = decoratorService;
        this.eventBus = eventBus;
        this.releaseSearchService = releaseSearchService;
        this.phaseService = phaseService;
        this.teamService = teamService;
        this.permissionChecker = permissionChecker;
    }

    @Timed
    public boolean exists(String id) {
        return releaseRepository.exists(id);
    }

    @Timed
    public Release createWithoutTemplate(Release release) {
        // Dates are validated before an ID is reserved, so invalid input fails without touching
        // the repository.
        release.checkDatesValidityForRelease();
        String releaseId = ciIdService.getUniqueId(release.getType(), Ids.ROOT_FOLDER_ID);
        release.setId(releaseId);
        // Regardless of the incoming status, a release built without a template always starts as
        // PLANNED.
        release.setStatus(ReleaseStatus.PLANNED);

        // Calculate flag status when creating the release
        release.updateRealFlagStatus();

        initReleaseCalendar(release);

        logger.info("Creating empty release " + releaseId);
        // Scans the release for variable references, builds any new variables, and gives them IDs
        // via ciIdService.
        VariablePersistenceHelper.scanAndBuildNewVariables(release, release, ciIdService);

        // A default Release Admin team with release permissions and the owner as a member is added
        // only for releases directly in the root folder.
        if (Ids.isInRootFolder(release.getId())) {
            addDefaultTeam(release, "Release Admin", XLReleasePermissions.getReleasePermissions(), false, true);
        }
        addFirstBlankPhase(release);

        // Teams are saved after the repository create, and from the input object rather than the
        // returned one, so they are linked to the ID that now exists.
        Release created = releaseRepository.create(release, new CreatedWithoutTemplate());
        saveTeams(release);

        teamService.decorateWithEffectiveTeams(created);

        decoratorService.decorate(created, asList(GLOBAL_VARIABLES(), EFFECTIVE_SECURITY()));

        // Published last, after teams and decoration, so listeners see the fully decorated
        // release; the null second argument marks the absence of a template origin.
        eventBus.publish(new ReleaseCreatedEvent(created, null));

        return created;
    }

    @Timed
    public Release createFromTemplate(String templateId, Release releaseMetadata) {
        // Public entry point for manual creation; the false flag records that no trigger was
        // involved.
        return createFromTemplate(templateId, releaseMetadata, false);
    }

    @Timed
    public Release createFromReleaseTrigger(ReleaseTrigger releaseTrigger) {
        Release template = releaseTrigger.getTemplate();
        // Builds the metadata (title, tags, dates, variables) from the trigger and its template
        // before the shared creation path runs.
        Release releaseParams = getReleaseParams(releaseTrigger, template);
        Release release = createFromTemplate(template.getId(), releaseParams, true);
        // Published only after the release has been created and persisted, so the event carries
        // the stored release.
        eventBus.publish(new TriggerCreatedNewReleaseEvent(releaseTrigger, template, release));

        return release;
    }

    /**
     * The loaded template object is mutated in place into the new release and keeps that identity
     * until the repository create replaces it. Steps are ordered so the template's original start
     * date is captured before the metadata overwrites it, required variables are checked after the
     * metadata supplies values, and the ID is rewritten before child dates are shifted.
     */
    private Release createFromTemplate(String templateId, Release releaseMetadata, boolean createdFromTrigger) {
        releaseMetadata.checkDatesValidityForRelease();
        // A work directory is initialised before cleanOnFinally runs the body, and attachment
        // files are touched inside that body while the directory is still available.
        WorkDirContext.initWorkdir("artifact");
        return WorkDirTemplate.cleanOnFinally(workDir -> {
            Release template = releaseRepository.findById(templateId, workDir);
            teamService.decorateWithStoredTeams(template);
            resolveAttachmentFiles(template);
            // Captured before copyProperties... overwrites the scheduled start date with the one
            // from the metadata.
            Date templateReferenceDate = template.getScheduledStartDate();
            Release release = copyPropertiesFromMetadataAndMakeTemplateAnActualRelease(template, releaseMetadata, templateId, createdFromTrigger);
            checkRequiredOnReleaseStartVariables(release);
            String releaseId = rewriteWithNewId(release);
            // When the template has no start date, the earliest start date among its children
            // serves as the reference instead.
            if (templateReferenceDate == null) {
                templateReferenceDate = findFirstStartDate(release);
            }
            if (templateReferenceDate != null) {
                // All children move by the gap between the reference date and the new start; for
                // example a reference of 09:00 and a new start of 11:30 on the same day gives 9000
                // seconds.
                int offsetSeconds = Seconds.secondsBetween(new DateTime(templateReferenceDate), new DateTime(release.getScheduledStartDate())).getSeconds();
                release.moveChildren(offsetSeconds);
            }
            // Triggers belong to the template only, so the new release starts with none.
            release.getReleaseTriggers().clear();
            removeTemplateOwnerTeams(release);
            // Adds the owner to the admin team and returns a snapshot of that team taken before
            // the change, for the TeamUpdatedEvent below.
            Optional<Team> teamToBeUpdated = configureAdminTeam(release);

            release.clearComments();

            // Calculate flag status when creating the release from a template
            release.updateRealFlagStatus();

            logger.info("Creating new release " + releaseId + " from template " + templateId);
            release = releaseRepository.create(release, new CreatedFromTemplate(templateId));
            // Because the template object became the release, template.getAdminTeam() here is the
            // updated team, while the optional holds the pre-change copy.
            teamToBeUpdated.ifPresent(team -> eventBus.publish(new TeamUpdatedEvent(template, team, template.getAdminTeam())));
            // Team IDs are cleared so saveTeamsToPlatform treats every copied team as new instead
            // of reusing the template's team records.
            release.getTeams().forEach(team -> team.setId(null));
            teamService.saveTeamsToPlatform(release);

            eventBus.publish(new ReleaseCreatedEvent(release, new CreatedFromTemplate(templateId)));
            eventBus.publish(new PermissionsUpdatedEvent(release.getTeams()));
            return release;
        });
    }

    /**
     * Touches each attachment file's path so the files are resolved inside the active work
     * directory; attachments without a file are skipped and a null list is tolerated.
     */
    private void resolveAttachmentFiles(Release release) {
        if (release.getAttachments() != null) {
            for (Attachment attachment : release.getAttachments()) {
                if (attachment.getFile() != null) {
                    attachment.getFile().getPath(); // Accessing the path resolves the attachment file
                }
            }
        }
    }

    /**
     * Only applies when the release has both an admin team and an owner; otherwise returns empty
     * and no TeamUpdatedEvent is published.
     */
    private Optional<Team> configureAdminTeam(Release release) {
        Team team = release.getAdminTeam();
        if (team != null && release.getOwner() != null) {
            // The clone is taken before addMember, so it records the team as it was on the
            // template.
            Team teamToBeUpdated = CiCloneHelper.cloneCi(team);
            team.addMember(release.getOwner());
            return Optional.of(teamToBeUpdated);
        }
        return Optional.empty();
    }

    private void removeTemplateOwnerTeams(Release release) {
        // Matches by exact team name; a null name never matches because Objects.equal handles
        // nulls.
        release.getTeams().removeIf(team -> Objects.equal(team.getTeamName(), "Template Owner"));
    }

    /**
     * Fails with IllegalArgumentException for the first variable that both requires a value and is
     * shown at release start but is still empty; all other variables may stay empty.
     */
    private void checkRequiredOnReleaseStartVariables(Release release) {
        for (Variable variable : release.getVariables()) {
            if (variable.getRequiresValue() && variable.getShowOnReleaseStart()) {
                Preconditions.checkArgument(!variable.isValueEmpty(), String.format("Variable ${%s} is not provided", variable.getKey()));
            }
        }
    }

    /**
     * Returns the earliest non-null start date among the direct children, or null when none has
     * one. For children dated null, 10:00, 09:00 the result goes null, 10:00, 09:00; a null after
     * a date never replaces it.
     */
    private Date findFirstStartDate(Release template) {
        Date result = null;
        List<PlanItem> children = template.getChildren();
        for (PlanItem item : children) {
            Date itemStartDate = item.getScheduledStartDate();
            if (result == null || (itemStartDate != null && itemStartDate.before(result))) {
                result = itemStartDate;
            }
        }
        return result;
    }

    @Timed
    public Release createTemplate(Release templateData) {
        return createTemplate(templateData, null);
    }

    @Timed
    public Release createTemplate(Release templateData, String parentId) {
        // Templates use their own date validation, not the release rules applied in
        // createWithoutTemplate.
        templateData.checkDatesValidityForTemplate();
        Release template = templateData;
        // Without a parent folder the template is placed under the root folder ID.
        template.setId(ciIdService.getUniqueId(template.getType(), parentId != null ? parentId : Ids.ROOT_FOLDER_ID));
        template.setStatus(ReleaseStatus.TEMPLATE);
        addFirstBlankPhase(template);

        // Default teams are created only for templates created without a parent ID; templates in a
        // folder get no teams here.
        if (parentId == null) {
            // The admin team receives VIEW_TEMPLATE plus every release permission, while the
            // Template Owner team gets template-only permissions and the current user as a member.
            List<String> adminTeamPermissions = newArrayList(VIEW_TEMPLATE.getPermissionName());
            adminTeamPermissions.addAll(getReleasePermissions());
            addDefaultTeam(template, "Release Admin", adminTeamPermissions, false, false);
            addDefaultTeam(template, "Template Owner", getTemplateOnlyPermissions(), true, false);
        }

        VariablePersistenceHelper.scanAndBuildNewVariables(template, template, ciIdService);
        // The event argument is null, so the creation carries no origin marker, unlike imports and
        // copies.
        template = releaseRepository.create(template, null);
        saveTeams(template);

        eventBus.publish(new ReleaseCreatedEvent(template, null));

        // Decorated after the event is published, so listeners receive the undecorated stored
        // template.
        teamService.decorateWithEffectiveTeams(template);

        decoratorService.decorate(template, asList(GLOBAL_VARIABLES(), EFFECTIVE_SECURITY()));

        return template;
    }

    @Timed
    public Release copyTemplate(String templateId, Release template) {
        // Only the title, description and script user fields come from the passed template;
        // everything else is copied from the stored source template.
        template.checkDatesValidityForTemplate();
        WorkDirContext.initWorkdir("artifact");
        return WorkDirTemplate.cleanOnFinally(workDir -> {
            // Uses the public findById, so the source arrives already decorated with stored teams
            // and metadata.
            Release newTemplate = findById(templateId);
            // Evaluated while the copy still carries the source template's ID, before
            // rewriteWithNewId replaces it.
            boolean userHasPermissionToEditTemplate = permissionChecker.hasPermission(XLReleasePermissions.EDIT_TEMPLATE, newTemplate);
            rewriteWithNewId(newTemplate);
            newTemplate.setTitle(template.getTitle());
            newTemplate.setDescription(template.getDescription());
            // The copy starts with no running triggered releases, and its triggers lose their
            // execution IDs and are disabled so copying never starts releases.
            newTemplate.setRunningTriggeredReleasesCount(0);
            newTemplate.setScriptUsername(template.getScriptUsername());
            newTemplate.setScriptUserPassword(template.getScriptUserPassword());
            for (ReleaseTrigger releaseTrigger: newTemplate.getReleaseTriggers()) {
                releaseTrigger.resetExecutionId();
                releaseTrigger.setEnabled(false);
            }

            VariablePersistenceHelper.scanAndBuildNewVariables(newTemplate, newTemplate, ciIdService);

            // Users who cannot edit the source template get a copy with every stored secret
            // removed: password variables, the script user password, password task and script
            // properties, and trigger passwords.
            if (!userHasPermissionToEditTemplate) {
                clearPasswordVariables(newTemplate);
                newTemplate.setScriptUserPassword(null);
                clearPasswordFields(newTemplate);
                clearTriggerPasswords(newTemplate);
            }

            // Add the current user as a member of the owner team
            newTemplate.getTeams().stream()
                    .filter(team -> team.getTeamName().equals("Template Owner"))
                    .forEach(ownerTeam -> ownerTeam.addMember(Permissions.getAuthenticatedUserName()));

            // Clean IDs of all existing team
            newTemplate.getTeams().forEach(t -> t.setId(null));

            Release savedTemplate = releaseRepository.create(newTemplate, new CreatedFromTemplate(templateId));
            // IDs are cleared again on the returned object because saveTeams works from the saved
            // template, so its teams are stored as new records.
            savedTemplate.getTeams().forEach(team -> team.setId(null));
            saveTeams(savedTemplate);
            teamService.decorateWithStoredTeams(savedTemplate);

            // Only global variables are decorated here; effective security is not added to the
            // copy.
            decoratorService.decorate(savedTemplate, singletonList(GLOBAL_VARIABLES()));

            eventBus.publish(new ReleaseDuplicatedEvent(savedTemplate));

            return savedTemplate;
        });
    }

    /**
     * Iterates over a copy of the variable list; the cast relies on every password variable being
     * a PasswordStringVariable, whose value is set to null.
     */
    private void clearPasswordVariables(Release release) {
        List<Variable> copiedVariables = new ArrayList<>(release.getVariables());
        copiedVariables.stream()
                .filter(Variable::isPassword)
                .forEach(variable -> ((PasswordStringVariable)variable).setValue(null));
    }

    /**
     * Each trigger has both its password variables and its password-typed properties cleared.
     */
    private void clearTriggerPasswords(Release release) {
        List<ReleaseTrigger> releaseTriggers = release.getReleaseTriggers();
        releaseTriggers.forEach(trigger -> {
            clearTriggerVariables(trigger);
            clearTriggerPasswordFields(trigger);
        });
    }

    /**
     * Walks the trigger type's property descriptors and sets each non-null password property to an
     * empty string; null properties are left as they are.
     */
    private void clearTriggerPasswordFields(ReleaseTrigger trigger) {
        trigger.getType().getDescriptor().getPropertyDescriptors()
                .stream()
                .filter(PropertyDescriptor::isPassword)
                .forEach(pd -> {
                    if (null != trigger.getProperty(pd.getName())) {
                        trigger.setProperty(pd.getName(), "");
                    }
                });
    }

    /**
     * Same rule as clearPasswordVariables, applied to the variables held by one trigger.
     */
    private void clearTriggerVariables(ReleaseTrigger trigger) {
        List<Variable> copiedVariables = new ArrayList<>(trigger.getVariables());
        copiedVariables.stream()
                .filter(Variable::isPassword)
                .forEach(variable -> ((PasswordStringVariable)variable).setValue(null));
    }

    /**
     * For every task, each non-null password property on the task type is blanked and the task is
     * flagged ATTENTION_NEEDED with a fixed comment so users know to re-enter it. Custom script
     * tasks also have their Python script's password input properties blanked in the same way.
     */
    private void clearPasswordFields(Release release) {
        Changes changes = new Changes();
        String flagComment = "Password was cleared when this template was copied.";

        release.getAllTasks().forEach(task -> {
            task.getTaskType().getDescriptor().getPropertyDescriptors()
                    .stream()
                    .filter(PropertyDescriptor::isPassword)
                    .forEach(pd -> {
                        if (null != pd.get(task)) {
                            task.setProperty(pd.getName(), "");
                            task.setFlagStatus(FlagStatus.ATTENTION_NEEDED);
                            task.setFlagComment(flagComment);
                            changes.update(task);
                        }
                    });


            // The script's input properties are handled separately because they live on the
            // PythonScript object, not on the task's own type descriptor.
            if (task instanceof CustomScriptTask) {
                PythonScript pythonScript = ((CustomScriptTask)task).getPythonScript();

                pythonScript.getInputProperties().stream()
                        .filter(PropertyDescriptor::isPassword)
                        .forEach(pd -> {
                            if (null != pd.get(pythonScript)) {
                                pythonScript.setProperty(pd.getName(), "");
                                task.setFlagStatus(FlagStatus.ATTENTION_NEEDED);
                                task.setFlagComment(flagComment);
                                changes.update(pythonScript);
                                changes.update(task);
                            }
                        });
            }

        });
    }

    /**
     * Mutates and returns the same template object, turning it into a PLANNED release carrying the
     * metadata's title, dates, flags, script user and lineage fields.
     */
    private Release copyPropertiesFromMetadataAndMakeTemplateAnActualRelease(Release template, Release releaseMetadata, String originTemplateId, boolean createdFromTrigger) {
        //create the new release by transforming template properties
        template.setStatus(ReleaseStatus.PLANNED);
        template.setDescription(releaseMetadata.getDescription());
        template.setTitle(releaseMetadata.getTitle());
        template.setScheduledStartDate(releaseMetadata.getScheduledStartDate());
        template.setDueDate(releaseMetadata.getDueDate());
        template.setPlannedDuration(releaseMetadata.getPlannedDuration());
        // Without an owner in the metadata, the currently authenticated user becomes the owner.
        template.setOwner(releaseMetadata.hasOwner() ? releaseMetadata.getOwner() : Permissions.getAuthenticatedUserName());
        template.setAutoStart(releaseMetadata.isAutoStart());

        // Override the tags of the template with the new release tags.
        if (releaseMetadata.getTags() != null) {
            // Null tags in the metadata keep the template's tags; any non-null list, even an empty
            // one, replaces them.
            template.setTags(releaseMetadata.getTags());
        }

        template.setFlagStatus(releaseMetadata.getFlagStatus());
        template.setFlagComment(releaseMetadata.getFlagComment());

        template.setOriginTemplateId(originTemplateId);
        template.setCreatedFromTrigger(createdFromTrigger);

        // Override the template scriptUsername with the release scriptUsername
        template.setScriptUsername(releaseMetadata.getScriptUsername());

        // Override the template scriptUserPassword with the release scriptUserPassword
        template.setScriptUserPassword(releaseMetadata.getScriptUserPassword());

        template.setStartedFromTaskId(releaseMetadata.getStartedFromTaskId());

        template.setRootReleaseId(releaseMetadata.getRootReleaseId());

        initReleaseCalendar(template);
        // The metadata's variables replace the template's; the scan then adds variables that are
        // referenced but not yet defined, and their IDs are fixed up against the origin template
        // ID.
        template.setVariables(releaseMetadata.getVariables());
        template.scanAndAddNewVariables();
        VariablePersistenceHelper.fixUpVariableIds(originTemplateId, template.getVariables(), ciIdService);

        // riskProfile is copied only when both objects support the property and the metadata value
        // is non-null, so the template's profile survives otherwise.
        if (releaseMetadata.hasProperty("riskProfile") && template.hasProperty("riskProfile") && releaseMetadata.getProperty("riskProfile") != null) {
            template.setProperty("riskProfile", releaseMetadata.getProperty("riskProfile"));
        }

        return template;
    }

    /**
     * The calendar token is the decimal form of the high 64 bits of a random UUID, so it may be
     * negative; publishing always starts off.
     */
    private void initReleaseCalendar(Release newRelease) {
        Long token = UUID.randomUUID().getMostSignificantBits();
        newRelease.setCalendarLinkToken(token.toString());
        newRelease.setCalendarPublished(false);
    }

    @Timed
    public Release findById(String releaseId) {
        // Delegates with no work directory.
        return findById(releaseId, null);
    }

    @Timed
    public Release findById(String releaseId, WorkDir workDir) {
        // Repository reads are decorated with stored teams first, then with global variables and
        // effective security.
        Release release = releaseRepository.findById(releaseId, workDir);
        teamService.decorateWithStoredTeams(release);
        decoratorService.decorate(release, asList(GLOBAL_VARIABLES(), EFFECTIVE_SECURITY()));
        return release;
    }

    @Timed
    public Release findByIdInArchive(String releaseId) {
        // Archived releases are decorated with variables and security but not with stored teams.
        Release release = archivingService.getRelease(releaseId);
        decoratorService.decorate(release, asList(GLOBAL_VARIABLES(), EFFECTIVE_SECURITY()));
        return release;
    }

    @Timed
    public Release findByIdIncludingArchived(String releaseId) {
        // The live repository is checked first, so a release present in both places is served from
        // the repository.
        if (exists(releaseId)) {
            return findById(releaseId);
        } else if (archivingService.exists(releaseId)) {
            return findByIdInArchive(releaseId);
        } else {
            throw new NotFoundException(String.format("Release [%s] does not exist in the repository or archive. It may have been moved or deleted", releaseId));
        }
    }

    @Timed
    public Release findByCalendarToken(String calendarToken) {
        // Returns null when no release matches the token, and only a found release is decorated,
        // with global variables alone.
        Release release = releaseRepository.findByCalendarToken(calendarToken);
        if (release != null) {
            decoratorService.decorate(release, singletonList(GLOBAL_VARIABLES()));
        }
        return release;
    }

    @Timed
    public boolean templateExistsWithTitle(String title) {
        // One result per page is enough to answer whether any template with this title exists; the
        // parent filter is null, so every folder is searched.
        Page queryPage = new Page(0, 1, 1);
        ReleaseStatus[] statuses = new ReleaseStatus[]{ReleaseStatus.TEMPLATE};
        List<Release> templates = releaseRepository.search(new ReleaseSearchByParams(queryPage, null, statuses, title, null, false));
        return !templates.isEmpty();
    }

    @Timed
    public List<Release> findTemplatesByTitle(String folderId, String templateTitle, int page, int resultsPerPage, int depth) {
        // Results are returned without decoration, unlike findReleasesByTitle.
        Page queryPage = new Page(page, resultsPerPage, depth);
        ReleaseStatus[] statuses = new ReleaseStatus[]{ReleaseStatus.TEMPLATE};
        return releaseRepository.search(new ReleaseSearchByParams(queryPage, byParent(folderId), statuses, templateTitle, null, false));
    }

    @Timed
    public List<Release> findReleasesByTitle(String folderId, String releaseTitle, int page, int resultsPerPage, int depth) {
        Page queryPage = new Page(page, resultsPerPage, depth);
        // Limits the search to planned and active releases, then decorates every result with
        // global variables and effective security.
        ReleaseStatus[] activeOrPlannedReleases = EnumSet.of(ReleaseStatus.PLANNED, ReleaseStatus.ACTIVE_STATUSES).toArray(new ReleaseStatus[0]);
        List<Release> releases = releaseRepository.search(new ReleaseSearchByParams(queryPage, byParent(folderId), activeOrPlannedReleases, releaseTitle, null, false));
        decoratorService.decorate(releases, asList(GLOBAL_VARIABLES(), EFFECTIVE_SECURITY()));
        return releases;
    }

    @Timed
    public List<Release> findSpawnedReleases(String rootReleaseId, int maxConcurrency) {
        // Fetches at most maxConcurrency + 2 releases; for maxConcurrency 3 the page holds 5.
        Page queryPage = new Page(0, maxConcurrency + 2, 0);
        // Every status except COMPLETED and ABORTED counts as unfinished; the result is filtered
        // by root release ID across all folders.
        ReleaseStatus[] unfinishedStatuses = EnumSet.complementOf(EnumSet.of(ReleaseStatus.COMPLETED, ReleaseStatus.ABORTED)).toArray(new ReleaseStatus[2]);
        return releaseRepository.search(new ReleaseSearchByParams(queryPage, null, unfinishedStatuses, null, rootReleaseId, false));
    }

    @Timed
    public void importTemplate(Release template, String parentId) {
        // A null parent ID imports into the root folder.
        String realParentId = Ids.isNullId(parentId) ? Ids.ROOT_FOLDER_ID : parentId;
        // The imported ID is kept only when canKeepImportedId allows it; otherwise a fresh unique
        // ID is generated under the target folder.
        if (canKeepImportedId(template.getId(), realParentId)) {
            logger.debug("Kept imported template ID {} because it does not exist in the repository", template.getId());
        } else {
            String originalId = template.getId();
            rewriteWithNewId(template, realParentId);
            logger.debug("Rewritten imported template ID {} to {} because the original ID already exists in the repository or was not in the same folder", originalId, template.getId());
        }
        VariablePersistenceHelper.scanAndBuildNewVariables(template, template, ciIdService);
        Release createdTemplate = releaseRepository.create(template, new Imported());
        // Teams are saved to the platform only for templates imported into the root folder, with
        // IDs cleared so they are stored as new records.
        if (Ids.isRoot(realParentId)) {
            createdTemplate.getTeams().forEach(team -> team.setId(null));
            teamService.saveTeamsToPlatform(createdTemplate);
        }
        eventBus.publish(new ReleaseCreatedEvent(createdTemplate, new Imported()));
    }

    @VisibleForTesting
    boolean canKeepImportedId(String templateId, String parentId) {
        if (!Ids.isNullId(templateId) && Ids.isReleaseId(templateId)) {
            // In another folder, so the ID cannot be kept
            if (!Ids.getParentId(templateId).equals(parentId)) {
                return false;
            }

            // The ID can only be kept if it exists neither in the repository nor in the archive
            String name = Ids.getName(templateId);
            return !releaseSearchService.existsByName(name) && !archivingService.existsByName(name);
        }
        return false;
    }

    @Timed
    public void importTemplate(Release template) {
        importTemplate(template, null);
    }

    @Timed
    public void deleteTemplate(String templateId) {
        // Both the ID format and the stored status are checked, so a release ID that is not a
        // template is refused before deletion.
        Preconditions.checkArgument(isReleaseId(templateId), "You must provide a template id");
        Release template = releaseRepository.findById(templateId, null);
        Preconditions.checkArgument(template.isTemplate(), "You must provide a template id");
        releaseRepository.delete(templateId);
        eventBus.publish(new ReleaseDeletedEvent(template));
    }

    @Timed
    public void delete(String releaseId) {
        Preconditions.checkArgument(isReleaseId(releaseId), "You must provide a release id");
        Release releaseWithStatus = releaseRepository.findById(releaseId, null);
        // Only defunct releases may be deleted; the check runs before any archiving or deletion
        // takes place.
        Preconditions.checkArgument(releaseWithStatus.isDefunct(), "Release " + releaseId + " must be in a final state if it needs to be deleted");
        logger.trace(String.format("Archiving incoming dependencies for release [%s]", releaseId));
        // Incoming dependencies are archived before the release is removed from the repository.
        archivingService.archiveAllIncomingDependencies(releaseId);
        releaseRepository.delete(releaseId);
        eventBus.publish(new ReleaseDeletedEvent(releaseWithStatus));
    }

    /**
     * Keeps the release in its current parent folder while giving it a new unique ID.
     */
    private String rewriteWithNewId(Release release) {
        return rewriteWithNewId(release, Ids.getParentId(release.getId()));
    }

    private String rewriteWithNewId(Release release, String withParentId) {
        String newReleaseId = ciIdService.getUniqueId(release.getType(), withParentId);
        // CiHelper.rewriteWithNewId applies the new ID across the release object.
        CiHelper.rewriteWithNewId(release, newReleaseId);
        return newReleaseId;
    }

    @Timed
    public void checkNotArchived(String ciId) {
        archivingService.checkNotArchived(ciId);
    }

    @Timed
    public boolean isArchived(String releaseId) {
        return archivingService.exists(releaseId);
    }

    @Timed
    public ReleaseStatus getStatus(String releaseId) {
        return releaseRepository.getStatus(releaseId);
    }

    @Timed
    public boolean isTemplate(String releaseId) {
        return releaseRepository.isTemplate(releaseId);
    }

    @Timed
    public String getTitle(String id) {
        // Falls back to the archive when the repository reports the ID as missing, and throws a
        // new NotFoundException when neither has it.
        try {
            return releaseRepository.getTitle(id);
        } catch (NotFoundException ignored) {
            if (archivingService.exists(id)) {
                return archivingService.getReleaseTitle(id);
            }
            throw new NotFoundException(String.format("Release [%s] does not exist in the repository or archive. It may have been moved or deleted", id));
        }
    }

    @Timed
    public void notifyOverdueRelease(Release release) {
        // The event is published first; the clone then captures the state before the flag changes
        // so the repository update sees the difference.
        eventBus.publish(new ReleaseOverdueEvent(release));
        Release original = CiCloneHelper.cloneCi(release);
        release.setOverdueNotified(true);
        releaseRepository.update(original, release);
    }

    @Timed
    public void updateReleaseProperties(Release original, Release updated) {
        // Persists without validation, events or team handling; callers supply both the before and
        // after state.
        releaseRepository.update(original, updated);
    }

    @Timed
    public Release updateRelease(String releaseId, Release toUpdate) {
        Release updated = findById(releaseId);
        // The release must be updatable, and once it has started neither its scheduled start date
        // nor its auto-start setting may change.
        Preconditions.checkArgument(updated.isUpdatable(), "Can't update release '%s' because it is %s.", updated.getTitle(), updated.getStatus());
        Preconditions.checkArgument(isScheduledStartDateUpdatable(updated, toUpdate), "Can't update scheduled start date on a release '%s' because it has already started.", updated.getTitle());
        Preconditions.checkArgument(isStartAtScheduledStartDateUpdatable(updated, toUpdate), "Can't set start on scheduled start date on release '%s' because it has already started.", updated.getTitle());

        // Cloned after the checks so the snapshot matches the stored state passed to the
        // repository and the event.
        Release original = CiCloneHelper.cloneCi(updated);
        // A null title, description, owner, tags, flag status or flag comment keeps the current
        // value, while an empty title or owner is rejected.
        if (toUpdate.getTitle() != null) {
            Preconditions.checkArgument(!toUpdate.getTitle().isEmpty(), "Release title is required.");
            updated.setTitle(toUpdate.getTitle());
        }

        // Auto start, script user and password, calendar publishing, abort-on-failure and
        // concurrency settings are always overwritten, so null inputs clear them.
        updated.setAutoStart(toUpdate.isAutoStart());

        if (toUpdate.getDescription() != null) {
            updated.setDescription(toUpdate.getDescription());
        }

        // Dates are recomputed from all three values first, then explicit non-null due and start
        // dates are set on top.
        updated.updateDatesForRelease(toUpdate.getScheduledStartDate(), toUpdate.getDueDate(), toUpdate.getPlannedDuration());
        if(toUpdate.getDueDate() != null) {
            updated.setDueDate(toUpdate.getDueDate());
        }
        if(toUpdate.getScheduledStartDate() != null) {
            updated.setScheduledStartDate(toUpdate.getScheduledStartDate());
        }

        if (toUpdate.hasOwner()) {
            Preconditions.checkArgument(!toUpdate.getOwner().isEmpty(), "Release owner is required.");
            updated.setOwner(toUpdate.getOwner());
        }

        updated.setScriptUsername(toUpdate.getScriptUsername());
        updated.setScriptUserPassword(toUpdate.getScriptUserPassword());

        if (toUpdate.getTags() != null) {
            updated.setTags(toUpdate.getTags());
        }

        if(toUpdate.getFlagStatus() != null) {
            updated.setFlagStatus(toUpdate.getFlagStatus());
        }

        if(toUpdate.getFlagComment() != null) {
            updated.setFlagComment(toUpdate.getFlagComment());
        }

        // Calculate flag status when updating the release
        updated.updateRealFlagStatus();

        updated.setCalendarPublished(toUpdate.isCalendarPublished());
        updated.setAbortOnFailure(toUpdate.isAbortOnFailure());
        updated.setAllowConcurrentReleasesFromTrigger(toUpdate.isAllowConcurrentReleasesFromTrigger());
        // Editing a release resets the overdue notification so it can be sent again.
        updated.setOverdueNotified(false);
        updateVariables(toUpdate, updated);

        // When the property exists it is always overwritten, so a missing value in the input
        // clears the risk profile.
        if (updated.hasProperty("riskProfile")) {
            updated.setProperty("riskProfile", toUpdate.getProperty("riskProfile"));
        }

        releaseRepository.update(original, updated);
        // Runs after the repository update so the admin team change is only applied once the
        // release itself has been saved.
        updateReleaseTeams(original, updated);
        eventBus.publish(new ReleaseUpdatedEvent(original, updated ));

        return updated;
    }

    /**
     * Splits the input variables into password and non-password key/value maps; partitioningBy
     * always returns both keys, so neither get returns null even when one group is empty.
     */
    private void updateVariables(Release toUpdate, Release updated) {
        updated.scanAndAddNewVariables();
        Map<Boolean, Map<String, Object>> isPasswordPartitioned = toUpdate.getVariablesByKeys().entrySet().stream()
                                                                          .collect(partitioningBy(
                                                                                  e -> e.getValue().isPassword(),
                                                                                  Collectors.toMap(Map.Entry::getKey, r -> r.getValue().getValue())
                                                                          ));
        updated.setVariableValues(isPasswordPartitioned.get(false));
        updated.setPasswordVariableValues(isPasswordPartitioned.get(true));
        // Variable IDs are fixed up against the release's own ID after the scan and value updates.
        VariablePersistenceHelper.fixUpVariableIds(updated.getId(), updated.getVariables(), ciIdService);
    }

    private boolean isScheduledStartDateUpdatable(Release original, Release updated) {
        // Always allowed before the release starts; afterwards only an unchanged date passes, and
        // two null dates count as equal.
        return !original.hasBeenStarted() || java.util.Objects.equals(original.getScheduledStartDate(), updated.getScheduledStartDate());
    }

    private boolean isStartAtScheduledStartDateUpdatable(Release original, Release updated) {
        // After the start, only the auto-start value the release already has is accepted.
        return !original.hasBeenStarted() || original.isAutoStart() == updated.isAutoStart();
    }

    @Timed
    public Release updateTemplate(String templateId, Release toUpdate) {
        Release updated = findById(templateId);
        Release original = CiCloneHelper.cloneCi(updated);

        if (toUpdate.getTitle() != null) {
            Preconditions.checkArgument(!toUpdate.getTitle().isEmpty(), "Template title is required.");
            updated.setTitle(toUpdate.getTitle());
        }

        if (toUpdate.getDescription() != null) {
            updated.setDescription(toUpdate.getDescription());
        }

        // Unlike updateRelease, tags are always replaced here, so a null list in the input is
        // applied as well.
        updated.setTags(toUpdate.getTags());
        updated.updateDatesForTemplate(toUpdate.getScheduledStartDate(), toUpdate.getDueDate(), toUpdate.getPlannedDuration());
        updated.setAbortOnFailure(toUpdate.isAbortOnFailure());
        updated.setAllowConcurrentReleasesFromTrigger(toUpdate.isAllowConcurrentReleasesFromTrigger());
        updated.setScriptUsername(toUpdate.getScriptUsername());
        updated.setScriptUserPassword(toUpdate.getScriptUserPassword());

        // Only variables newly added by the scan get their IDs fixed up.
        List<Variable> newVariables = updated.scanAndAddNewVariables();
        VariablePersistenceHelper.fixUpVariableIds(updated.getId(), newVariables, ciIdService);

        // Overwritten whenever the property exists, so a missing value in the input clears it.
        if (updated.hasProperty("riskProfile")) {
            updated.setProperty("riskProfile", toUpdate.getProperty("riskProfile"));
        }

        // Templates are updated without the updatable and started checks and without team changes.
        releaseRepository.update(original, updated);
        eventBus.publish(new ReleaseUpdatedEvent(original, updated));
        return updated;
    }

    @Timed
    public Release updateVariables(String releaseId, List<Variable> variableList) {
        Release release = findById(releaseId);
        // Same updatable check as updateRelease; VariableService performs the update and returns
        // the result.
        Preconditions.checkArgument(release.isUpdatable(), "Can't update release '%s' because it is %s.", release.getTitle(), release.getStatus());
        return variableService.updateReleaseVariables(release, variableList);
    }

    private void addFirstBlankPhase(Release release) {
        // Builds a phase on the release with both other arguments null.
        phaseService.build(release, null, null);
    }

    /**
     * Picks the first available source: planned duration in seconds, then due date minus start
     * date, then a plan computed by the planner on a clone so the release itself is left
     * unchanged. For example a planned duration of 3600 gives one hour, and a due date equal to
     * the start date gives zero, which is replaced by the minimum.
     */
    public Duration getDurationOf(Release release) {
        Duration duration;
        if (release.getPlannedDuration() != null) {
            duration = Duration.standardSeconds(release.getPlannedDuration());
        } else if (release.getDueDate() != null) {
            duration = Duration.millis(release.getDueDate().getTime() - release.getScheduledStartDate().getTime());
        } else {
            Release templateRelease = CiCloneHelper.cloneCi(release);
            PlannerReleaseTree releaseTree = PlannerReleaseTree.apply(PlannerReleaseItem.transform(templateRelease));
            Planner.makePlan(releaseTree, new DateTime(release.getScheduledStartDate()));
            duration = releaseTree.root().getDuration();
        }
        if (!duration.isLongerThan(Duration.ZERO)) {
            duration = MIN_RELEASE_DURATION;
        }
        return duration;
    }

    public void setDatesFromTemplate(Release release, Release template) {
        setDatesFromTemplate(release, template, LocalDateTime.now());
    }

    public void setDatesFromTemplate(Release release, Release template, LocalDateTime now) {
        // The due date is now plus the duration truncated to whole minutes; a 90-second duration
        // gives a due date one minute after now.
        Duration duration = getDurationOf(template);
        release.setScheduledStartDate(now.toDate());
        release.setDueDate(now.plusMinutes(duration.toStandardMinutes().getMinutes()).toDate());
    }

    @Timed
    public void incrementRunningTriggeredReleasesCount(Release template) {
        // Clone before increment so the repository update receives both states.
        Release original = CiCloneHelper.cloneCi(template);
        template.incrementRunningTriggeredReleasesCount();
        updateReleaseProperties(original, template);
    }

    public Set<String> getAllTags(int limitNumber) {
        return releaseRepository.getAllTags(limitNumber);
    }

    public Set<String> getAllArchivedTags(int limitNumber) {
        return archivingService.getAllTags(limitNumber);
    }

    @VisibleForTesting
    void addDefaultTeam(Release release, String teamName, List<String> permissions, boolean includeCurrentUser, boolean includeOwner) {
        Team team = null;
        if (teamName.equals("Release Admin")) {
            team = release.getAdminTeam();
        }

        boolean isCreation = (team == null);
        if (isCreation) {
            team = Type.valueOf(Team.class).getDescriptor().newInstance(null);
            team.setTeamName(teamName);
            release.addTeam(team);
        }

        team.setPermissions(permissions);
        if (includeCurrentUser) {
            team.addMember(Permissions.getAuthenticatedUserName());
        }
        if (includeOwner) {
            team.addMember(release.getOwner());
        }
    }

    /**
     * Does nothing for a release without teams; otherwise stores the teams under the release ID
     * and publishes a permissions event.
     */
    private void saveTeams(Release release) {
        if (!release.getTeams().isEmpty()) {
            teamService.updateTeams(release.getId(), release.getTeams());
            eventBus.publish(new PermissionsUpdatedEvent(release.getTeams()));
        }
    }

    private void updateReleaseTeams(Release original, Release updated) {
        // Runs only when both owners are set, they differ, and the original release has teams;
        // both releases are then expected to contain a Release Admin team.
        if (original.getOwner() != null && updated.getOwner() != null &&
                !original.getOwner().equals(updated.getOwner()) && !original.getTeams().isEmpty()) {
            Team releaseAdminTeam = original.getTeams().stream().filter(team -> team.getTeamName().equals("Release Admin")).findFirst().get();
            // Works on a copy of the original admin members: the first occurrence of the old owner
            // is removed and the new owner is appended if absent. Members u1, u2 with owner u1
            // changing to u3 become u2, u3.
            List<String> members = new ArrayList<>(releaseAdminTeam.getMembers());
            int idx = members.indexOf(original.getOwner());
            if (idx >= 0) {
                members.remove(idx);
            }
            if (!members.contains(updated.getOwner())) {
                members.add(updated.getOwner());
            }
            Team team = updated.getTeams().stream()
                    .filter(t -> t.getTeamName().equals("Release Admin"))
                    .findFirst().get();
            team.setMembers(members);
            // The new member list is set on the updated release's admin team and persisted under
            // that team's ID.
            teamService.updateTeam(team.getId(), team);
            eventBus.publish(new PermissionsUpdatedEvent(updated.getTeams()));
        }
    }

    private Release getReleaseParams(ReleaseTrigger releaseTrigger, Release template) {
        // The trigger's title has its script variable values substituted to form the release
        // title.
        String title = VariableHelper.replaceAll(releaseTrigger.getReleaseTitle(), releaseTrigger.getStringScriptVariableValues());

        // A LinkedHashSet keeps insertion order and drops duplicates: trigger name, template name,
        // template tags, then trigger tags.
        Set<String> releaseTags = new LinkedHashSet<>();
        // Add the trigger name, the template name and the template tags to the release.
        releaseTags.add(releaseTrigger.getName());
        releaseTags.add(template.getName());
        releaseTags.addAll(template.getTags());
        // Add release trigger tags to the release.
        releaseTags.addAll(releaseTrigger.getTags().stream()
                .map(tag -> VariableHelper.replaceAll(tag, releaseTrigger.getStringScriptVariableValues()))
                .filter(tag -> !VariableHelper.containsVariables(tag))
                .collect(toList()));

        Release release = ReleaseBuilder.newRelease()
                .withTags(new ArrayList<>(releaseTags))
                .withVariables(template.getVariables())
                .withOriginTemplateId(template.getId())
                .withTitle(title)
                .build();

        // Start is set to now, and the due date comes from the template's duration.
        setDatesFromTemplate(release, template);

        // Non-password values have script variables substituted, while password values are passed
        // on unchanged.
        Map<String, Object> templateVariables = releaseTrigger.getTemplateVariableValues( v -> !v.isPassword())
               .entrySet().stream()
               .collect(Collectors.toMap(Map.Entry::getKey, e -> VariableHelper.replaceAll(e.getValue(),
                       releaseTrigger.getStringScriptVariableValues(), Sets.<String>newHashSet(),false)));
        Map<String, Object> passwordTemplateVariables = releaseTrigger.getTemplateVariableValues(Variable::isPassword);
        release.setVariableValues(templateVariables);
        release.setPasswordVariableValues(passwordTemplateVariables);
        // The trigger-created release runs scripts with the template's script user and password.
        release.setScriptUsername(template.getScriptUsername());
        release.setScriptUserPassword(template.getScriptUserPassword());

        VariablePersistenceHelper.fixUpVariableIds(release.getId(), release.getVariables(), ciIdService);

        return release;
    }
}

/*
 * Serves API operations on release variables: listing, reading, finding possible values, creating,
 * updating, renaming, replacing and deleting. Reads load the release or variable through the
 * release and variable services and check view permission. Writes first check the release state,
 * archive status and edit permission and validate their arguments, and only then hand the change
 * to the release actor service. Value providers are gathered at wiring time into a map keyed by
 * their configuration class, which the possible-values lookup consults.
 */
package com.torrotro.xlrelease.api.v1;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.torrotro.deployit.checks.Checks;
import com.torrotro.deployit.repository.ItemConflictException;
import com.torrotro.xlrelease.actors.ReleaseActorService;
import com.torrotro.xlrelease.api.v1.forms.VariableOrValue;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.variables.DateVariable;
import com.torrotro.xlrelease.domain.variables.ValueProvider;
import com.torrotro.xlrelease.domain.variables.ValueProviderConfiguration;
import com.torrotro.xlrelease.domain.variables.Variable;
import com.torrotro.xlrelease.repository.Ids;
import com.torrotro.xlrelease.security.PermissionChecker;
import com.torrotro.xlrelease.service.ReleaseService;
import com.torrotro.xlrelease.service.VariableService;
import com.torrotro.xlrelease.utils.DateUtils;
import com.torrotro.xlrelease.variable.VariableHelper;

import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class VariableComponent {

    private final PermissionChecker permissions;
    private final ReleaseService releaseService;
    private final VariableService variableService;
    private final ReleaseActorService releaseActorService;

    /**
     * Keyed by exact configuration class, and lookup uses getClass() of the variable's
     * configuration, so a subclass configuration does not match a provider registered under its
     * parent class.
     */
    private Map<Class<? extends ValueProviderConfiguration>, ValueProvider> valueProvidersPerType = new HashMap<>();

    @Autowired
    public VariableComponent(PermissionChecker permissions, ReleaseService releaseService, VariableService variableService, ReleaseActorService releaseActorService) {
        this.permissions = permissions;
        this.releaseService = releaseService;
        this.variableService = variableService;
        this.releaseActorService = releaseActorService;
    }

    /**
     * Spring passes every ValueProvider bean here; a provider registered later for the same
     * configuration class replaces the earlier one in the map.
     */
    @Autowired
    public void setValueProviders(List<? extends ValueProvider<?, ? extends ValueProviderConfiguration>> valueProviders) {
        valueProviders.forEach(valueProvider -> valueProvidersPerType.put(valueProvider.getValueProviderConfigurationClass(), valueProvider));
    }

    /**
     * Looks the release up including archived ones, then checks view permission before returning
     * its variable list.
     */
    public List<Variable> getVariables(String containerId) {
        Release release = releaseService.findByIdIncludingArchived(containerId);
        permissions.checkView(release);
        return release.getVariables();
    }

    /**
     * The view check runs on the owning release id, derived from the variable id, before the
     * variable itself is loaded.
     */
    public Variable getVariable(String variableId) {
        permissions.checkView(Ids.releaseIdFrom(variableId));
        return variableService.findByIdIncludingArchived(variableId);
    }

    /**
     * Returns an empty list when the variable has no value provider configuration; otherwise the
     * provider registered for that configuration's exact class computes the values.
     */
    Collection<Object> getVariablePossibleValues(String variableId) {
        Collection<Object> values = Collections.emptyList();
        Variable variable = getVariable(variableId);
        ValueProviderConfiguration valueProviderConfiguration = variable.getValueProvider();
        if (valueProviderConfiguration != null) {

            ValueProvider valueProvider = valueProvidersPerType.get(valueProviderConfiguration.getClass());
            values = valueProvider.possibleValues(valueProviderConfiguration);
        }
        return values;
    }

    /**
     * Unlike getVariable, the release here is loaded with findById rather than the
     * archived-inclusive lookup; the release itself decides whether the variable is used.
     */
    public boolean isVariableUsed(String variableId) {
        Variable variable = getVariable(variableId);
        Release release = releaseService.findById(Ids.releaseIdFrom(variableId));
        return release.isVariableUsed(variable);
    }

    /**
     * Checks run in a fixed order: replacement non-null, release updatable, not archived, and edit
     * permission on this variable; then the value is converted and the replacement validated
     * before the actor applies it.
     */
    public void replaceVariable(String variableId, VariableOrValue replacement) {
        Checks.checkNotNull(replacement, "Variable replacement must be defined");

        String releaseId = Ids.releaseIdFrom(variableId);
        Release release = releaseService.findById(releaseId);
        Variable variable = variableService.findById(variableId);
        Preconditions.checkArgument(release.isUpdatable(), "Cannot replace variable in release '%s' because it is %s.", release.getTitle(), release.getStatus());
        releaseService.checkNotArchived(releaseId);
        permissions.checkEditVariable(release, variable);

        // Conversion comes before validation so that, for a date variable, the assignability check
        // sees a Date rather than the raw String or Long sent by the caller.
        convertValueToAppropriateType(variable, replacement);
        assertReplacementPreconditions(release, variable, replacement);

        releaseActorService.replaceVariable(variable, replacement);
    }

    /**
     * A non-empty variable reference takes precedence over a value; when both are empty or null,
     * nothing is checked. An existing variable with the referenced key must have the same type,
     * while a key not yet in the release passes without a type check.
     */
    private void assertReplacementPreconditions(Release release, Variable variable, VariableOrValue replacement) {
        if (!Strings.isNullOrEmpty(replacement.getVariable())) {
            Preconditions.checkArgument(VariableHelper.containsOnlyVariable(replacement.getVariable()), "Variable '%s' in release '%s' can be replaced by only one other variable.", variable.getKey(), release.getTitle());

            Set<String> replacementVariableKeys = VariableHelper.collectVariables(replacement.getVariable());
            // Once the check above has passed, the set is expected to hold the single reference,
            // so its first element is taken and its syntax stripped to compare plain keys.
            String replacementVariableKey = VariableHelper.withoutVariableSyntax(replacementVariableKeys.iterator().next());
            Preconditions.checkArgument(!replacementVariableKey.equals(variable.getKey()), "Variable '%s' in release '%s' cannot be replaced by itself.", variable.getKey(), release.getTitle());

            Variable existingVariable = release.getVariablesByKeys().get(replacementVariableKey);
            if (null != existingVariable) {
                Preconditions.checkArgument(variable.getType().equals(existingVariable.getType()), "Cannot replace variable '%s' of type '%s' in release '%s' with an existing variable '%s' of type '%s'. Types must match.",
                        variable.getKey(), variable.getType(), release.getTitle(), existingVariable.getKey(), existingVariable.getType()
                );
            }
        } else if (null != replacement.getValue()) {
            Preconditions.checkArgument(variable.isValueAssignableFrom(replacement.getValue()), "Variable '%s' in release '%s' cannot be replaced by an incompatible value of type '%s'.", variable.getKey(), release.getTitle(), replacement.getValue().getClass().getName());
        }
    }

    /**
     * Applies the same state and permission checks as replaceVariable, then refuses to delete a
     * variable the release still uses.
     */
    public void deleteVariable(String variableId) {
        String releaseId = Ids.releaseIdFrom(variableId);
        Release release = releaseService.findById(releaseId);
        Variable variable = variableService.findById(variableId);
        Preconditions.checkArgument(release.isUpdatable(), "Can't delete variable from release '%s' because it is %s", release.getTitle(), release.getStatus());
        releaseService.checkNotArchived(releaseId);
        permissions.checkEditVariable(release, variable);

        // isVariableUsed reloads the variable and release and repeats the view check; the message
        // is formatted eagerly with String.format.
        Preconditions.checkArgument(!isVariableUsed(variableId), String.format("Variable '%s' is still used. Replace it before you try to delete it.", variable.getKey()));

        releaseActorService.deleteVariable(variableId);
    }

    /**
     * The key must be non-empty and unique within the release; a duplicate key raises
     * ItemConflictException rather than an argument error. The API form is converted to a domain
     * variable before the actor creates it.
     */
    public Variable createVariable(String containerId, com.torrotro.xlrelease.api.v1.forms.Variable variable) {
        Checks.checkArgument(!Strings.isNullOrEmpty(variable.getKey()), "Variable must have a 'key' field");
        releaseService.checkNotArchived(containerId);
        permissions.checkEdit(containerId);
        Release release = releaseService.findById(containerId);
        if(release.getVariablesByKeys().containsKey(variable.getKey())) {
            throw new ItemConflictException("A variable already exists by key [%s] in [%s]", variable.getKey(), containerId);
        }
        return releaseActorService.createVariable(variable.toReleaseVariable(), containerId) ;
    }

    /**
     * The path id and body id must match and must not be a global variable id. The same key means
     * an in-place update; a different key is a rename, allowed only when the type stays the same,
     * so changing both key and type in one call is rejected.
     */
    public Variable updateVariable(String oldVariableId, Variable newVariable) {
        VariableHelper.checkVariableIdsAreTheSame(oldVariableId, newVariable.getId());
        if(VariableHelper.isGlobalVariableId(newVariable.getId())) {
            throw new ItemConflictException("Variable id [%s] doesn't belong to the release variable", newVariable.getId());
        }

        releaseService.checkNotArchived(newVariable.getId());
        Release release = releaseService.findById(Ids.releaseIdFrom(newVariable.getId()));
        Variable oldVariable = variableService.findByIdIncludingArchived(oldVariableId);

        // Edit permission is checked against the new version of the variable.
        permissions.checkEditVariable(release, newVariable);

        Variable result;
        if(oldVariable.getKey().equals(newVariable.getKey())) {
            result = releaseActorService.updateVariable(newVariable.getId(), newVariable);
        } else {
            Checks.checkArgument(oldVariable.getType().equals(newVariable.getType()), "Variable id [%s] of type [%s] cannot be renamed to a variable [%s] of type [%s].",
                    oldVariable.getKey(), oldVariable.getType(), newVariable.getKey() , newVariable.getType());
            result = releaseActorService.renameVariable(oldVariableId, newVariable);
        }

        return result;
    }

    /**
     * Every submitted variable must already belong to the release and the count must equal the
     * release's count, so the call can reorder or modify variables but not drop them; removal goes
     * through deleteVariable.
     */
    public List<Variable> updateVariables(String releaseId, List<Variable> variables) {
        VariableHelper.checkVariables(variables);
        releaseService.checkNotArchived(releaseId);
        permissions.checkEdit(releaseId);
        Release release = releaseService.findById(releaseId);

        variables.forEach(v -> Preconditions.checkArgument(release.getVariables().contains(v), "Cannot update variable [%s] which doesn't belong to release [%s]", v.getId(), releaseId));
        Preconditions.checkArgument(variables.size() == release.getVariables().size(), "Cannot remove variables from a release variable list. Please use the DELETE operation to remove variables.");

        releaseActorService.updateVariables(releaseId, variables);
        // The release is reloaded after the actor update so the returned list reflects the stored
        // state rather than the input.
        Release updatedRelease = releaseService.findById(releaseId);

        return updatedRelease.getVariables();
    }

    /*
     * For date variables, a replacement value given as a String or as epoch milliseconds is converted to a Date.
     */
    private void convertValueToAppropriateType(Variable variable, VariableOrValue replacement) {
        // Only date variables with a non-null value are touched, and other value types, such as an
        // existing Date, pass unchanged. The replacement object is modified in place.
        if ((variable instanceof DateVariable) && replacement.getValue() != null) {
            if (replacement.getValue() instanceof String) {
                replacement.setValue(DateUtils.parseDate((String) replacement.getValue()));
            } else if (replacement.getValue() instanceof Long) {
                // Epoch milliseconds become a Date through Calendar; for example 0L becomes the
                // epoch instant.
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis((Long) replacement.getValue());
                replacement.setValue(calendar.getTime());
            }
        }
    }
}

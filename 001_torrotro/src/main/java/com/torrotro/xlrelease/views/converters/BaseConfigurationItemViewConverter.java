/*
 * Converts between configuration items and their flat views, with subclasses narrowing which
 * properties take part by overriding getPropertyDescriptors. A view is turned into an item in two
 * steps: newInstance creates an empty item of the view's type, then fillItem copies each visible
 * property across. On the way in, CI references are resolved and type-checked, string sets are
 * copied into hash sets, and password strings are decrypted. fillView reverses this, writing view
 * ids for CI references and encrypted passwords into the view's property map.
 */
package com.torrotro.xlrelease.views.converters;

import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;
import com.torrotro.deployit.plugin.api.reflect.Descriptor;
import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.reflect.PropertyKind;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plumbing.id.IdType;
import com.torrotro.deployit.util.PasswordEncrypter;
import com.torrotro.xlrelease.domain.Configuration;
import com.torrotro.xlrelease.repository.ConfigurationRepository;
import com.torrotro.xlrelease.views.BaseConfigurationItemView;

import java.util.Collection;
import java.util.Map;
import java.util.stream.Stream;

import org.springframework.beans.factory.annotation.Autowired;

abstract class BaseConfigurationItemViewConverter {

    protected final ConfigurationRepository configurationRepository;

    @Autowired
    public BaseConfigurationItemViewConverter(ConfigurationRepository configurationRepository) {
        this.configurationRepository = configurationRepository;
    }

    /**
     * Each descriptor is read from the view by name and converted by kind before being set. A null
     * view value skips conversion but is still written, so it clears the item's property.
     */
    void fillItem(ConfigurationItem item, BaseConfigurationItemView view) {
        getPropertyDescriptors(item.getType()).forEach(pd -> {
            Object propertyValue = view.getProperty(pd.getName());
            if (propertyValue != null) {
                if (pd.getKind() == PropertyKind.CI) {
                    // A CI property must arrive as a String id in view form. It is converted to an
                    // internal id and loaded from the repository, and a non-String value fails the
                    // cast.
                    propertyValue = configurationRepository.read(IdType.CONFIGURATION.convertToInternalId((String) propertyValue));
                    Type referencedType = ((Configuration) propertyValue).getType();
                    // Rejects a reference whose type is not assignable to the descriptor's
                    // referenced type with an IllegalArgumentException. The message names both the
                    // expected and the actual type.
                    Preconditions.checkArgument(referencedType.getDescriptor().isAssignableTo(pd.getReferencedType()),
                            "Type of CI must be " + pd.getReferencedType().getName() + " got " + referencedType.getName());
                } else if (pd.getKind() == PropertyKind.SET_OF_STRING) {
                    // The view supplies any Collection, such as a JSON list, and the item receives
                    // a HashSet copy, so duplicate entries collapse.
                    propertyValue = Sets.newHashSet((Collection) propertyValue);
                } else if (pd.getKind() == PropertyKind.STRING && pd.isPassword()) {
                    // Only STRING password properties are decrypted here. ensureDecrypted accepts
                    // a value in either plain or encrypted form.
                    propertyValue = PasswordEncrypter.getInstance().ensureDecrypted(propertyValue.toString());
                }
            }

            item.setProperty(pd.getName(), propertyValue);
        });
        // The id is set after the properties, so it follows the view even if a property step
        // touched it.
        item.setId(view.getId());
    }

    void fillView(BaseConfigurationItemView view, ConfigurationItem instance) {
        view.setId(instance.getId());
        view.setType(instance.getType().toString());
        // The title is read directly as the "title" property and cast to String, whatever the
        // item's descriptors say.
        view.setTitle((String) instance.getProperty("title"));

        PasswordEncrypter passwordEncrypter = PasswordEncrypter.getInstance();
        Map<String, Object> properties = view.getProperties();
        getPropertyDescriptors(instance.getType()).forEach(pd -> {
            String propertyName = pd.getName();

            // A CI reference is exposed as its view-form id, or null when unset, rather than as
            // the nested object.
            if (pd.getKind() == PropertyKind.CI) {
                Configuration configuration = instance.getProperty(propertyName);
                properties.put(propertyName, configuration != null ? IdType.CONFIGURATION.convertToViewId(configuration.getId()) : null);
            } else if (pd.isPassword() && instance.getProperty(propertyName) != null) {
                properties.put(propertyName, passwordEncrypter.ensureEncrypted((String) instance.getProperty(propertyName)));
            } else {
                properties.put(propertyName, instance.getProperty(propertyName));
            }
        });
    }

    /**
     * newInstance returns an item of the descriptor's concrete type with the view's id. The
     * unchecked cast means the caller's T must match that type.
     */
    @SuppressWarnings("unchecked")
    <T extends ConfigurationItem> T newInstance(BaseConfigurationItemView view) {
        Descriptor descriptor = view.type().getDescriptor();
        return (T) descriptor.newInstance(view.getId());
    }

    /**
     * Hidden descriptors are filtered out here, so both fillItem and fillView skip them. Overrides
     * should filter this stream further rather than replace it.
     */
    Stream<PropertyDescriptor> getPropertyDescriptors(Type type) {
        return type.getDescriptor().getPropertyDescriptors().stream().filter(pd -> !pd.isHidden());
    }

}

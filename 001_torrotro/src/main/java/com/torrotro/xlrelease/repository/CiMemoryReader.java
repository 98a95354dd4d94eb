/*
 * Exposes a live in-memory configuration item through the CiReader cursor interface, so a
 * serializer can read it like stored data. Properties are visited in descriptor order:
 * hasMoreProperties and moveIntoProperty advance the cursor, and each value accessor reads the
 * current property straight from the item, so moveIntoProperty must be called first. Nested items
 * get their own reader, and collection properties get a list reader chosen by whether the property
 * is a containment.
 */
package com.torrotro.xlrelease.repository;

import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.reflect.PropertyKind;
import com.torrotro.deployit.plugin.api.udm.CiAttributes;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;
import com.torrotro.deployit.plugin.api.validation.ValidationMessage;
import com.torrotro.xltype.serialization.CiListReader;
import com.torrotro.xltype.serialization.CiReader;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.DatatypeConverter;

public class CiMemoryReader implements CiReader {

    protected final ConfigurationItem ci;
    private final Iterator<PropertyDescriptor> propertyIterator;
    private PropertyDescriptor currentProperty;

    public CiMemoryReader(ConfigurationItem ci) {
        this.ci = ci;
        // The iterator is created once, so a reader makes a single forward pass over the
        // properties and cannot be rewound.
        this.propertyIterator = this.ci.getType().getDescriptor().getPropertyDescriptors().iterator();
    }

    @Override
    public String getType() {
        return ci.getType().toString();
    }

    @Override
    public String getId() {
        return ci.getId();
    }

    @Override
    public String getToken() {
        // Token and attributes exist only on BaseConfigurationItem; any other implementation
        // reports null for both.
        if (ci instanceof BaseConfigurationItem) {
            return ((BaseConfigurationItem) ci).get$token();
        } else {
            return null;
        }
    }

    @Override
    public CiAttributes getCiAttributes() {
        if (ci instanceof BaseConfigurationItem) {
            return ((BaseConfigurationItem) ci).get$ciAttributes();
        }
        return null;
    }

    @Override
    public boolean hasMoreProperties() {
        return propertyIterator.hasNext();
    }

    @Override
    public void moveIntoProperty() {
        currentProperty = propertyIterator.next();
    }

    @Override
    public CiReader moveIntoNestedProperty() {
        // Returns a new reader positioned at the start of the nested item's own properties.
        ConfigurationItem nestedCi = (ConfigurationItem) currentProperty.get(ci);
        return new CiMemoryReader(nestedCi);
    }

    @Override
    public void moveOutOfProperty() {
    }

    @Override
    public String getCurrentPropertyName() {
        return currentProperty.getName();
    }

    @Override
    public String getStringValue() {
        Object value = currentProperty.get(ci);
        if (value == null) {
            return null;
        }
        // Dates are printed as xsd:dateTime text in the JVM default time zone, and item values
        // reduce to their id, which is also how getCiReference reports references.
        if (value instanceof Date) {
            Calendar calendar = GregorianCalendar.getInstance();
            calendar.setTime((Date) value);
            return DatatypeConverter.printDateTime(calendar);
        } else if (value instanceof ConfigurationItem) {
            return ((ConfigurationItem) value).getId();
        } else {
            return String.valueOf(value);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<String> getStringValues() {
        Collection<String> values = (Collection<String>) currentProperty.get(ci);
        // Copies into a new list so changes to the result do not reach the item's collection; a
        // null collection stays null.
        return values == null ? null : new ArrayList<String>(values);
    }

    @Override
    @SuppressWarnings("unchecked")
    public Map<String, String> getStringMap() {
        Map<String, String> values = (Map<String, String>) currentProperty.get(ci);
        // The LinkedHashMap copy keeps the source map's iteration order.
        return values == null ? null : new LinkedHashMap<String, String>(values);
    }

    @Override
    public boolean isCiReference() {
        // Only CI-kind properties can be references; with no current property this answers false.
        if (currentProperty == null || currentProperty.getKind() != PropertyKind.CI) {
            return false;
        }

        ConfigurationItem value = (ConfigurationItem) currentProperty.get(ci);

        // A null value counts as a reference; a non-null one counts only if it is not a child of
        // this item through one of its child properties.
        return value == null || !CiHelper.isChildViaOneOfChildProperties(value, ci);
    }

    @Override
    public String getCiReference() {
        // Reuses the string readers, which yield the referenced item's id for a CI value.
        return getStringValue();
    }

    @Override
    public List<String> getCiReferences() {
        return getStringValues();
    }

    @Override
    @SuppressWarnings("unchecked")
    public CiListReader getCurrentCiListReader() {
        Collection<ConfigurationItem> referencedCis = (Collection<ConfigurationItem>) currentProperty.get(ci);
        // Containment collections are walked item by item as nested data, while other collections
        // go to CiListAsReferencesReader.
        if (currentProperty.isAsContainment()) {
            return new CiListMemoryReader(referencedCis);
        } else {
            return new CiListAsReferencesReader(referencedCis);
        }
    }

    @Override
    public List<ValidationMessage> getValidationMessages() {
        // In-memory items carry no validation messages, so this always returns an empty list.
        return Collections.emptyList();
    }
}

// Replacement for the platform's item converter (the platform library is not available). Reads a
// CiReader into a new item of the registered type, nested items included; references to other
// items are collected and set by resolveReferences, from the items read in the same run or else
// from the repository. Writes an item to a CiWriter: contained (asContainment or nested) items are
// written whole, other items as their ids; null values are left out.
package com.torrotro.xltype.serialization;

import com.torrotro.deployit.engine.api.dto.ValidatedConfigurationItem;
import com.torrotro.deployit.plugin.api.reflect.Descriptor;
import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.services.Repository;
import com.torrotro.deployit.plugin.api.udm.CiAttributes;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;
import com.torrotro.xltype.serialization.xstream.DateTimeAdapter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

public class ConfigurationItemConverter {

    private final Map<String, ConfigurationItem> readCIs = new LinkedHashMap<>();

    private final List<CiReference> references = new ArrayList<>();

    public ConfigurationItem readCi(CiReader reader) {
        Type type;
        try {
            type = Type.valueOf(reader.getType());
        } catch (IllegalArgumentException e) {
            throw new SerializationException(e);
        }
        if (!type.exists()) {
            throw new SerializationException("Unknown type [" + type + "]");
        }
        Descriptor descriptor = type.getDescriptor();
        ConfigurationItem ci = descriptor.newInstance(reader.getId());
        if (ci instanceof BaseConfigurationItem) {
            ((BaseConfigurationItem) ci).set$token(reader.getToken());
            CiAttributes ciAttributes = reader.getCiAttributes();
            if (ciAttributes != null) {
                ((BaseConfigurationItem) ci).set$ciAttributes(ciAttributes);
            }
        }
        while (reader.hasMoreProperties()) {
            reader.moveIntoProperty();
            PropertyDescriptor pd = descriptor.getPropertyDescriptor(reader.getCurrentPropertyName());
            if (pd == null) {
                throw new SerializationException("Type [" + type + "] has no property [" + reader.getCurrentPropertyName() + "]");
            }
            readProperty(ci, pd, reader);
            reader.moveOutOfProperty();
        }
        if (ci.getId() != null) {
            readCIs.put(ci.getId(), ci);
        }
        return ci;
    }

    private void readProperty(ConfigurationItem ci, PropertyDescriptor pd, CiReader reader) {
        switch (pd.getKind()) {
            case SET_OF_STRING:
            case LIST_OF_STRING:
                pd.set(ci, reader.getStringValues());
                break;
            case MAP_STRING_STRING:
                pd.set(ci, reader.getStringMap());
                break;
            case CI:
                if (!reader.isCiReference()) {
                    pd.set(ci, readCi(reader.moveIntoNestedProperty()));
                } else if (reader.getCiReference() == null) {
                    pd.set(ci, null);
                } else {
                    references.add(new CiReference(ci, pd, Collections.singletonList(reader.getCiReference())));
                }
                break;
            case SET_OF_CI:
            case LIST_OF_CI:
                List<ConfigurationItem> items = new ArrayList<>();
                List<String> ids = new ArrayList<>();
                CiListReader list = reader.getCurrentCiListReader();
                while (list.hasMoreChildren()) {
                    list.moveIntoChild();
                    CiReader child = list.getCurrentCiReader();
                    if (child.isCiReference()) {
                        ids.add(child.getCiReference());
                    } else {
                        items.add(readCi(child));
                    }
                    list.moveOutOfChild();
                }
                pd.set(ci, items);
                if (!ids.isEmpty()) {
                    references.add(new CiReference(ci, pd, ids));
                }
                break;
            default:
                readStringProperty(ci, pd, reader);
        }
    }

    /** Booleans, integers, strings, enums and dates arrive as text; the descriptor converts it. */
    protected void readStringProperty(ConfigurationItem configurationItem, PropertyDescriptor propertyDescriptor, CiReader reader) {
        propertyDescriptor.set(configurationItem, reader.getStringValue());
    }

    public void resolveReferences(Repository repository) {
        for (CiReference reference : references) {
            List<ConfigurationItem> resolved = new ArrayList<>();
            for (String id : reference.getIds()) {
                ConfigurationItem ci = readCIs.containsKey(id) ? readCIs.get(id) : repository.read(id);
                if (ci == null) {
                    throw new SerializationException("Cannot resolve the reference to [" + id + "] of " + reference.getProperty());
                }
                resolved.add(ci);
            }
            reference.set(resolved);
        }
    }

    public List<CiReference> getReferences() {
        return references;
    }

    public Map<String, ConfigurationItem> getReadCIs() {
        return readCIs;
    }

    public void writeCi(ConfigurationItem ci, CiWriter writer) {
        writeCi(ci, writer, Integer.MAX_VALUE);
    }

    /** Contained items deeper than ciRefsFromLevel are written as references. */
    public void writeCi(ConfigurationItem ci, CiWriter writer, int ciRefsFromLevel) {
        writer.startCi(ci.getType().toString(), ci.getId());
        ConfigurationItem item = ci instanceof ValidatedConfigurationItem ? ((ValidatedConfigurationItem) ci).getWrapped() : ci;
        if (item instanceof BaseConfigurationItem) {
            BaseConfigurationItem base = (BaseConfigurationItem) item;
            if (base.get$token() != null) {
                writer.token(base.get$token());
            }
            if (base.get$ciAttributes() != null) {
                writer.ciAttributes(base.get$ciAttributes());
            }
        }
        writeValidationMessages(ci, writer);
        writeProperties(item, writer, ciRefsFromLevel);
        writer.endCi();
    }

    protected void writeValidationMessages(ConfigurationItem ci, CiWriter writer) {
        if (ci instanceof ValidatedConfigurationItem) {
            writer.validationMessages(((ValidatedConfigurationItem) ci).getValidations());
        }
    }

    @SuppressWarnings("unchecked")
    protected void writeProperties(ConfigurationItem ci, CiWriter writer, int ciRefsFromLevel) {
        for (PropertyDescriptor pd : ci.getType().getDescriptor().getPropertyDescriptors()) {
            Object value = pd.get(ci);
            if (value == null) {
                continue;
            }
            writer.startProperty(pd.getName());
            boolean contained = (pd.isAsContainment() || pd.isNested()) && ciRefsFromLevel > 0;
            switch (pd.getKind()) {
                case CI:
                    if (contained) {
                        writeCi((ConfigurationItem) value, writer, ciRefsFromLevel - 1);
                    } else {
                        writeCiProperty(value, pd, writer);
                    }
                    break;
                case SET_OF_CI:
                case LIST_OF_CI:
                    if (contained) {
                        writer.startList();
                        for (ConfigurationItem child : (Collection<ConfigurationItem>) value) {
                            writeCi(child, writer, ciRefsFromLevel - 1);
                        }
                        writer.endList();
                    } else {
                        writeCiProperty(value, pd, writer);
                    }
                    break;
                case SET_OF_STRING:
                case LIST_OF_STRING:
                    writer.valuesAsStrings((Collection<?>) value);
                    break;
                case MAP_STRING_STRING:
                    writer.mapAsStrings((Map<?, ?>) value);
                    break;
                case DATE:
                    writer.valueAsString(new DateTimeAdapter().marshal(new DateTime((Date) value)));
                    break;
                case ENUM:
                    writer.valueAsString(value instanceof Enum ? ((Enum<?>) value).name() : value);
                    break;
                default:
                    writer.valueAsString(writtenValue(pd, value));
            }
            writer.endProperty();
        }
    }

    /** The value written for a plain property. */
    protected Object writtenValue(PropertyDescriptor propertyDescriptor, Object value) {
        return value;
    }

    /** A reference property: one item or a collection of items, written as ids. */
    @SuppressWarnings("unchecked")
    protected void writeCiProperty(Object value, PropertyDescriptor propertyDescriptor, CiWriter writer) {
        if (value instanceof ConfigurationItem) {
            writer.ciReference(((ConfigurationItem) value).getId());
        } else {
            List<String> ids = new ArrayList<>();
            for (ConfigurationItem ci : (Collection<ConfigurationItem>) value) {
                ids.add(ci.getId());
            }
            writer.ciReferences(ids);
        }
    }
}

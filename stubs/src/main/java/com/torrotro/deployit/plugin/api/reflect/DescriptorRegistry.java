// Replacement for the platform's type registry (the platform library is not available). On first
// use it reads every class under com.torrotro annotated (or inheriting) @Metadata, with the @Property
// fields of the class and its superclasses, and then every synthetic.xml on the classpath:
//
//   <synthetic>
//     <type type="prefix.Name" extends="prefix.Base" label=".." description=".." virtual="false">
//       <property name=".." kind="string" category=".." required="true" password="false" default=".."
//                 referenced-type="prefix.Type" hidden="false" size="default" label=".." description=".."/>
//     </type>
//   </synthetic>
//
// A synthetic type is an instance of its nearest Java class; its own properties live in the item's
// synthetic properties. A property element naming an inherited property changes its attributes.
package com.torrotro.deployit.plugin.api.reflect;

import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.WildcardType;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.springframework.beans.factory.annotation.AnnotatedBeanDefinition;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.core.type.filter.AnnotationTypeFilter;
import org.springframework.util.ClassUtils;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Every public lookup goes through all(), which loads the table once under a class lock and then
 * serves an unmodifiable map, so later calls see a fixed set of types. Classes are registered
 * parent first by recursion, each copying its nearest registered ancestor's supertypes and
 * properties before adding its own fields. Synthetic types do the same along their extends chain,
 * after all Java classes are in. getDescriptor throws IllegalArgumentException for an unknown
 * type, while exists answers false.
 */
public final class DescriptorRegistry {

    private static volatile Map<Type, Descriptor> descriptors;

    private DescriptorRegistry() {
    }

    public static Descriptor getDescriptor(Type type) {
        Descriptor descriptor = all().get(type);
        if (descriptor == null) {
            throw new IllegalArgumentException("Unknown type [" + type + "]");
        }
        return descriptor;
    }

    public static boolean exists(Type type) {
        return all().containsKey(type);
    }

    public static Collection<Descriptor> getDescriptors() {
        return all().values();
    }

    /** Every type that has the given type among its supertypes. */
    public static Collection<Type> getSubtypes(Type type) {
        List<Type> subtypes = new ArrayList<>();
        for (Descriptor descriptor : all().values()) {
            if (descriptor.superTypes.contains(type)) {
                subtypes.add(descriptor.type);
            }
        }
        return subtypes;
    }

    private static Map<Type, Descriptor> all() {
        Map<Type, Descriptor> result = descriptors;
        if (result == null) {
            synchronized (DescriptorRegistry.class) {
                if (descriptors == null) {
                    descriptors = Collections.unmodifiableMap(load());
                }
                result = descriptors;
            }
        }
        return result;
    }

    private static Map<Type, Descriptor> load() {
        ClassLoader classLoader = ClassUtils.getDefaultClassLoader();
        ClassPathScanningCandidateComponentProvider scanner = new ClassPathScanningCandidateComponentProvider(false) {
            @Override
            protected boolean isCandidateComponent(AnnotatedBeanDefinition beanDefinition) {
                return beanDefinition.getMetadata().isIndependent() && !beanDefinition.getMetadata().isInterface();
            }
        };
        scanner.addIncludeFilter(new AnnotationTypeFilter(Metadata.class));
        Set<Class<?>> classes = new HashSet<>();
        for (BeanDefinition candidate : scanner.findCandidateComponents("com.torrotro")) {
            classes.add(ClassUtils.resolveClassName(candidate.getBeanClassName(), classLoader));
        }
        Map<Class<?>, Descriptor> byClass = new HashMap<>();
        for (Class<?> clazz : classes) {
            register(clazz, classes, byClass);
        }
        Map<Type, Descriptor> registry = new LinkedHashMap<>();
        for (Descriptor descriptor : byClass.values()) {
            registry.put(descriptor.type, descriptor);
        }
        loadSynthetic(classLoader, registry);
        return registry;
    }

    private static Descriptor register(Class<?> clazz, Set<Class<?>> classes, Map<Class<?>, Descriptor> byClass) {
        Descriptor descriptor = byClass.get(clazz);
        if (descriptor != null) {
            return descriptor;
        }
        Class<?> parentClass = clazz.getSuperclass();
        while (parentClass != null && !classes.contains(parentClass)) {
            parentClass = parentClass.getSuperclass();
        }
        Descriptor parent = parentClass == null ? null : register(parentClass, classes, byClass);
        Type type = Type.valueOf(clazz);
        Metadata metadata = clazz.getAnnotation(Metadata.class);
        Metadata declared = clazz.getDeclaredAnnotation(Metadata.class);
        boolean virtual = declared != null && declared.virtual() || Modifier.isAbstract(clazz.getModifiers());
        descriptor = new Descriptor(type, clazz, virtual, metadata.root(), clazz.getSimpleName(), metadata.description());
        if (parent != null) {
            descriptor.superTypes.add(parent.type);
            descriptor.superTypes.addAll(parent.superTypes);
            descriptor.properties.putAll(parent.properties);
        }
        // Fields of this class and of the unregistered classes between it and its registered parent.
        List<Class<?>> chain = new ArrayList<>();
        for (Class<?> c = clazz; c != null && c != parentClass; c = c.getSuperclass()) {
            chain.add(0, c);
        }
        for (Class<?> c : chain) {
            for (Field field : c.getDeclaredFields()) {
                Property property = field.getAnnotation(Property.class);
                if (property != null && !Modifier.isStatic(field.getModifiers())) {
                    descriptor.properties.put(field.getName(), fieldProperty(type, field, property));
                }
            }
        }
        byClass.put(clazz, descriptor);
        return descriptor;
    }

    private static PropertyDescriptor fieldProperty(Type type, Field field, Property property) {
        field.setAccessible(true);
        Class<?> fieldType = field.getType();
        PropertyKind kind;
        Class<?> referenced = null;
        if (fieldType == boolean.class || fieldType == Boolean.class) {
            kind = PropertyKind.BOOLEAN;
        } else if (fieldType == int.class || fieldType == Integer.class) {
            kind = PropertyKind.INTEGER;
        } else if (fieldType == String.class) {
            kind = PropertyKind.STRING;
        } else if (fieldType.isEnum()) {
            kind = PropertyKind.ENUM;
        } else if (Date.class.isAssignableFrom(fieldType)) {
            kind = PropertyKind.DATE;
        } else if (ConfigurationItem.class.isAssignableFrom(fieldType)) {
            kind = PropertyKind.CI;
            referenced = fieldType;
        } else if (Map.class.isAssignableFrom(fieldType)) {
            kind = PropertyKind.MAP_STRING_STRING;
        } else if (Set.class.isAssignableFrom(fieldType) || List.class.isAssignableFrom(fieldType)) {
            Class<?> element = elementClass(field);
            boolean ofCis = ConfigurationItem.class.isAssignableFrom(element);
            referenced = ofCis ? element : null;
            if (Set.class.isAssignableFrom(fieldType)) {
                kind = ofCis ? PropertyKind.SET_OF_CI : PropertyKind.SET_OF_STRING;
            } else {
                kind = ofCis ? PropertyKind.LIST_OF_CI : PropertyKind.LIST_OF_STRING;
            }
        } else {
            throw new IllegalStateException("Property " + field + " has a type that no property kind holds");
        }
        PropertyDescriptor pd = new PropertyDescriptor(type, field.getName(), kind, field, fieldType.isEnum() ? fieldType : null,
                referenced == null ? null : Type.valueOf(referenced));
        pd.category = property.category();
        pd.label = property.label().isEmpty() ? field.getName() : property.label();
        pd.description = property.description();
        pd.required = property.required();
        pd.password = property.password();
        pd.hidden = property.hidden();
        pd.asContainment = property.asContainment();
        pd.nested = property.nested();
        pd.isTransient = property.isTransient();
        pd.size = property.size();
        pd.defaultValue = property.defaultValue();
        return pd;
    }

    private static Class<?> elementClass(Field field) {
        java.lang.reflect.Type argument = ((ParameterizedType) field.getGenericType()).getActualTypeArguments()[0];
        if (argument instanceof WildcardType) {
            argument = ((WildcardType) argument).getUpperBounds()[0];
        }
        if (argument instanceof ParameterizedType) {
            argument = ((ParameterizedType) argument).getRawType();
        }
        return (Class<?>) argument;
    }

    private static void loadSynthetic(ClassLoader classLoader, Map<Type, Descriptor> registry) {
        Map<Type, Element> definitions = new LinkedHashMap<>();
        try {
            for (URL url : Collections.list(classLoader.getResources("synthetic.xml"))) {
                try (InputStream in = url.openStream()) {
                    NodeList types = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement().getElementsByTagName("type");
                    for (int i = 0; i < types.getLength(); i++) {
                        Element element = (Element) types.item(i);
                        definitions.put(Type.valueOf(element.getAttribute("type")), element);
                    }
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read the synthetic.xml type definitions", e);
        }
        for (Type type : definitions.keySet()) {
            registerSynthetic(type, definitions, registry);
        }
    }

    private static Descriptor registerSynthetic(Type type, Map<Type, Element> definitions, Map<Type, Descriptor> registry) {
        Descriptor descriptor = registry.get(type);
        if (descriptor != null) {
            return descriptor;
        }
        Element element = definitions.get(type);
        Type superType = Type.valueOf(element.getAttribute("extends"));
        if (!registry.containsKey(superType) && !definitions.containsKey(superType)) {
            throw new IllegalStateException("Synthetic type " + type + " extends the unknown type " + superType);
        }
        Descriptor parent = registerSynthetic(superType, definitions, registry);
        descriptor = new Descriptor(type, parent.javaClass, Boolean.parseBoolean(element.getAttribute("virtual")), parent.root,
                attribute(element, "label", type.getName()), attribute(element, "description", ""));
        descriptor.superTypes.add(parent.type);
        descriptor.superTypes.addAll(parent.superTypes);
        descriptor.properties.putAll(parent.properties);
        NodeList properties = element.getElementsByTagName("property");
        for (int i = 0; i < properties.getLength(); i++) {
            Element p = (Element) properties.item(i);
            String name = p.getAttribute("name");
            PropertyDescriptor inherited = descriptor.properties.get(name);
            PropertyDescriptor pd;
            if (inherited != null) {
                pd = inherited.copyFor(type);
            } else {
                String referenced = p.getAttribute("referenced-type");
                pd = new PropertyDescriptor(type, name, PropertyKind.valueOf(attribute(p, "kind", "string").toUpperCase()), null, null,
                        referenced.isEmpty() ? null : Type.valueOf(referenced));
                pd.category = "Common";
                pd.label = name;
                pd.description = "";
                pd.required = true;
                pd.size = Property.Size.DEFAULT;
            }
            pd.category = attribute(p, "category", pd.category);
            pd.label = attribute(p, "label", pd.label);
            pd.description = attribute(p, "description", pd.description);
            pd.required = Boolean.parseBoolean(attribute(p, "required", String.valueOf(pd.required)));
            pd.password = Boolean.parseBoolean(attribute(p, "password", String.valueOf(pd.password)));
            pd.hidden = Boolean.parseBoolean(attribute(p, "hidden", String.valueOf(pd.hidden)));
            pd.size = Property.Size.valueOf(attribute(p, "size", pd.size.name()).toUpperCase());
            pd.defaultValue = attribute(p, "default", pd.defaultValue);
            descriptor.properties.put(name, pd);
        }
        registry.put(type, descriptor);
        return descriptor;
    }

    private static String attribute(Element element, String name, String otherwise) {
        return element.hasAttribute(name) ? element.getAttribute(name) : otherwise;
    }
}

// Replacement for the platform's type name (the platform library is not available): a type is a
// prefix and a name, written "prefix.Name"; its descriptor comes from the DescriptorRegistry.
package com.torrotro.deployit.plugin.api.reflect;

import com.torrotro.deployit.plugin.api.udm.Prefix;

import java.util.Objects;

public final class Type {

    private final String prefix;

    private final String name;

    private Type(String prefix, String name) {
        this.prefix = prefix;
        this.name = name;
    }

    public static Type valueOf(String typeName) {
        int dot = typeName.lastIndexOf('.');
        if (dot <= 0) {
            throw new IllegalArgumentException("Type name " + typeName + " is not of the form prefix.Name");
        }
        return new Type(typeName.substring(0, dot), typeName.substring(dot + 1));
    }

    public static Type valueOf(String prefix, String name) {
        return new Type(prefix, name);
    }

    public static Type valueOf(Class<?> clazz) {
        Prefix prefix = clazz.getPackage() == null ? null : clazz.getPackage().getAnnotation(Prefix.class);
        if (prefix == null) {
            throw new IllegalArgumentException("Package of " + clazz.getName() + " has no @Prefix");
        }
        return new Type(prefix.value(), clazz.getSimpleName());
    }

    public String getPrefix() {
        return prefix;
    }

    public String getName() {
        return name;
    }

    public Descriptor getDescriptor() {
        return DescriptorRegistry.getDescriptor(this);
    }

    public boolean exists() {
        return DescriptorRegistry.exists(this);
    }

    public boolean isSubTypeOf(Type superType) {
        return !equals(superType) && getDescriptor().isAssignableTo(superType);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Type)) {
            return false;
        }
        Type other = (Type) o;
        return prefix.equals(other.prefix) && name.equals(other.name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(prefix, name);
    }

    @Override
    public String toString() {
        return prefix + "." + name;
    }
}

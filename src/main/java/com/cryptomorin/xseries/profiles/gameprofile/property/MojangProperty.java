/*
 * Wraps an authlib Property behind abstract name, value and signature accessors that subclasses
 * implement, and returns the wrapped instance from object().
 */
package com.cryptomorin.xseries.profiles.gameprofile.property;

import com.cryptomorin.xseries.AbstractReferencedClass;
import com.mojang.authlib.properties.Property;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public abstract class MojangProperty extends AbstractReferencedClass<Property> {

    protected final Property object;

    protected MojangProperty(Property object) {
        this.object = object;
    }

    @Override
    public final Property object() {
        return object;
    }

    public abstract @NonNull String name();

    public abstract @NonNull String value();

    public abstract @Nullable String signature();

    /**
     * Builds a new Property from the three accessors instead of handing out the wrapped object;
     * the signature passed through may be null.
     */
    public final @NonNull Property copy() {
        return new Property(name(), value(), signature());
    }
}

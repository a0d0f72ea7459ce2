// Stand-in for Paper's ProfileProperty.
package com.destroystokyo.paper.profile;

public final class ProfileProperty {
    private final String name;
    private final String value;

    public ProfileProperty(String name, String value) {
        this.name = name;
        this.value = value;
    }

    /** The signature is not kept: nothing on the stand-in verifies it. */
    public ProfileProperty(String name, String value, String signature) {
        this(name, value);
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}

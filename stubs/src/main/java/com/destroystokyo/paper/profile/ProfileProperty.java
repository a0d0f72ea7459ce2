// Stand-in for Paper's ProfileProperty.
package com.destroystokyo.paper.profile;

public final class ProfileProperty {
    private final String name;
    private final String value;
    private final String signature;

    public ProfileProperty(String name, String value) {
        this(name, value, null);
    }

    public ProfileProperty(String name, String value, String signature) {
        this.name = name;
        this.value = value;
        this.signature = signature;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}

// Stand-in for Mojang authlib's PropertyMap: properties by name.
package com.mojang.authlib.properties;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PropertyMap {
    private final Map<String, List<Property>> properties = new LinkedHashMap<>();

    public boolean put(String name, Property property) {
        return properties.computeIfAbsent(name, key -> new ArrayList<>()).add(property);
    }

    public Collection<Property> get(String name) {
        // An absent name gives an immutable empty list here, unlike Guava's multimap view, which
        // accepts adds.
        return properties.getOrDefault(name, List.of());
    }
}

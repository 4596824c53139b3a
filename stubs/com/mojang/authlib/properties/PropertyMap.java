// Stand-in for authlib's PropertyMap: a profile's properties by name.
package com.mojang.authlib.properties;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PropertyMap {
    private final Map<String, List<Property>> map = new LinkedHashMap<>();

    public Collection<Property> get(String key) { return map.getOrDefault(key, List.of()); }

    public boolean put(String key, Property value) { return map.computeIfAbsent(key, k -> new ArrayList<>()).add(value); }

    public boolean containsKey(String key) { return map.containsKey(key); }

    /**
     * Returns a copy, not the live view a Guava multimap gives.
     */
    public Collection<Property> values() { List<Property> all = new ArrayList<>(); map.values().forEach(all::addAll); return all; }
}

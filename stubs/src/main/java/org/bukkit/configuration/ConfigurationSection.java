// Stand-in for the Paper API: written from the plug-in's calls alone.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** A map of values in file order, nested sections reached by dotted paths ("a.b.c"). */
public class ConfigurationSection {
    private final Map<String, Object> values = new LinkedHashMap<>();

    /** The keys of this section; with deep, also those of nested sections as dotted paths. */
    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        values.forEach((k, v) -> {
            keys.add(k);
            if (deep && v instanceof ConfigurationSection s) s.getKeys(true).forEach(sub -> keys.add(k + "." + sub));
        });
        return keys;
    }

    /** Sets a value, creating the sections on the way; null removes it; a Map becomes a section. */
    public void set(String path, Object value) {
        int dot = path.indexOf('.');
        if (dot >= 0) {
            String head = path.substring(0, dot);
            Object child = values.get(head);
            if (!(child instanceof ConfigurationSection)) {
                if (value == null) return;
                child = new ConfigurationSection();
                values.put(head, child);
            }
            ((ConfigurationSection) child).set(path.substring(dot + 1), value);
        } else if (value == null) {
            values.remove(path);
        } else if (value instanceof Map<?, ?> map) {
            values.put(path, fromMap(map));
        } else {
            values.put(path, value);
        }
    }

    private Object get(String path) {
        ConfigurationSection s = this;
        int dot;
        while ((dot = path.indexOf('.')) >= 0) {
            if (!(s.values.get(path.substring(0, dot)) instanceof ConfigurationSection next)) return null;
            s = next;
            path = path.substring(dot + 1);
        }
        return s.values.get(path);
    }

    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection s ? s : null;
    }

    public String getString(String path) { return getString(path, null); }
    public String getString(String path, String def) {
        Object v = get(path);
        // A nested section gives def here; Bukkit's getString returns the section's toString.
        return v == null || v instanceof ConfigurationSection ? def : v.toString();
    }

    private Number number(String path) {
        Object v = get(path);
        if (v instanceof Number n) return n;
        // Numeric strings are parsed here; Bukkit's getInt, getLong and getDouble give the default
        // for any non-Number.
        if (v instanceof String s) {
            try { return Double.valueOf(s.trim()); } catch (NumberFormatException ignored) { return null; }
        }
        return null;
    }
    public int getInt(String path) { return getInt(path, 0); }
    public int getInt(String path, int def) { Number n = number(path); return n == null ? def : n.intValue(); }
    public long getLong(String path) { return getLong(path, 0L); }
    public long getLong(String path, long def) {
        Object v = get(path);
        if (v instanceof Integer || v instanceof Long) return ((Number) v).longValue();
        Number n = number(path); return n == null ? def : n.longValue();
    }
    public double getDouble(String path) { return getDouble(path, 0.0); }
    public double getDouble(String path, double def) { Number n = number(path); return n == null ? def : n.doubleValue(); }
    public boolean getBoolean(String path) { return getBoolean(path, false); }
    public boolean getBoolean(String path, boolean def) { return get(path) instanceof Boolean b ? b : def; }

    /** The list's scalar items as strings; empty when the path holds no list. */
    public List<String> getStringList(String path) {
        List<String> out = new ArrayList<>();
        if (get(path) instanceof List<?> list) {
            for (Object o : list) {
                if (o instanceof String || o instanceof Number || o instanceof Boolean || o instanceof Character) out.add(o.toString());
            }
        }
        return out;
    }

    /** This section as plain nested maps, for writing out. */
    protected Map<String, Object> toMap() {
        Map<String, Object> out = new LinkedHashMap<>();
        values.forEach((k, v) -> out.put(k, v instanceof ConfigurationSection s ? s.toMap() : v));
        return out;
    }

    /** Replaces the contents with the given nested maps (keys read as strings, taken literally). */
    protected void replaceWith(Map<?, ?> map) {
        values.clear();
        values.putAll(fromMap(map).values);
    }

    private static ConfigurationSection fromMap(Map<?, ?> map) {
        ConfigurationSection s = new ConfigurationSection();
        map.forEach((k, v) -> s.values.put(String.valueOf(k), v instanceof Map<?, ?> m ? fromMap(m) : v));
        return s;
    }
}

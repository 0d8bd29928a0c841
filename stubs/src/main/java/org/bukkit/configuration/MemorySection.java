// Stand-in of Bukkit's org.bukkit.configuration.MemorySection for the HiveWorks test host (stubs/); not the real server.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A section: an ordered map of keys to values or sub-sections. Paths are dotted. Lookups without an
 * explicit default fall back to the root's defaults.
 */
public class MemorySection implements ConfigurationSection {
    private final Map<String, Object> map = new LinkedHashMap<>();
    private final Configuration root;
    private final String path;
    private final String name;

    /** For the root configuration. */
    protected MemorySection() {
        this.root = (Configuration) this;
        this.path = "";
        this.name = "";
    }

    protected MemorySection(ConfigurationSection parent, String name) {
        this.root = parent.getRoot();
        this.name = name;
        this.path = parent.getCurrentPath().isEmpty() ? name : parent.getCurrentPath() + "." + name;
    }

    @Override
    public String getCurrentPath() {
        return path;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Configuration getRoot() {
        return root;
    }

    @Override
    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            keys.add(entry.getKey());
            if (deep && entry.getValue() instanceof MemorySection child) {
                for (String sub : child.getKeys(true)) {
                    keys.add(entry.getKey() + "." + sub);
                }
            }
        }
        return keys;
    }

    @Override
    public boolean contains(String path) {
        return get(path) != null;
    }

    private Object getDefault(String path) {
        Configuration defaults = root.getDefaults();
        if (defaults == null) {
            return null;
        }
        return defaults.get(this.path.isEmpty() ? path : this.path + "." + path);
    }

    @Override
    public Object get(String path) {
        return get(path, getDefault(path));
    }

    @Override
    public Object get(String path, Object def) {
        if (path == null) {
            throw new IllegalArgumentException("Path cannot be null");
        }
        if (path.isEmpty()) {
            return this;
        }
        MemorySection section = this;
        // The separator is always '.', while Bukkit takes it from the configuration's options.
        String[] parts = path.split("\\.", -1);
        for (int i = 0; i < parts.length - 1; i++) {
            if (!(section.map.get(parts[i]) instanceof MemorySection child)) {
                return def;
            }
            section = child;
        }
        Object value = section.map.get(parts[parts.length - 1]);
        return value != null ? value : def;
    }

    /** A Map value becomes a section; null removes the key. */
    @Override
    public void set(String path, Object value) {
        String[] parts = path.split("\\.", -1);
        MemorySection section = this;
        for (int i = 0; i < parts.length - 1; i++) {
            Object child = section.map.get(parts[i]);
            if (!(child instanceof MemorySection)) {
                if (value == null) {
                    return;
                }
                child = section.createSection(parts[i]);
            }
            section = (MemorySection) child;
        }
        String key = parts[parts.length - 1];
        // A Map value becomes a new section filled from the map, while Bukkit's set stores the map
        // itself as the value, so getConfigurationSection on that key gives null there.
        if (value == null) {
            section.map.remove(key);
        } else if (value instanceof Map<?, ?> values) {
            ((MemorySection) section.createSection(key)).fill(values);
        } else {
            section.map.put(key, value);
        }
    }

    @Override
    public ConfigurationSection createSection(String path) {
        int dot = path.lastIndexOf('.');
        if (dot >= 0) {
            MemorySection parent = this;
            for (String part : path.substring(0, dot).split("\\.", -1)) {
                Object child = parent.map.get(part);
                parent = child instanceof MemorySection section ? section : (MemorySection) parent.createSection(part);
            }
            return parent.createSection(path.substring(dot + 1));
        }
        MemorySection section = new MemorySection(this, path);
        map.put(path, section);
        return section;
    }

    /** Puts every entry of a map (as read by the YAML parser) into this section, nested maps as sections. */
    protected void fill(Map<?, ?> values) {
        for (Map.Entry<?, ?> entry : values.entrySet()) {
            String key = String.valueOf(entry.getKey());
            if (entry.getValue() instanceof Map<?, ?> nested) {
                ((MemorySection) createSection(key)).fill(nested);
            } else if (entry.getValue() != null) {
                map.put(key, entry.getValue());
            }
        }
    }

    /** This section as nested plain maps, for writing. */
    protected Map<String, Object> toMap() {
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            Object value = entry.getValue();
            out.put(entry.getKey(), value instanceof MemorySection section ? section.toMap() : value);
        }
        return out;
    }

    /** Drops every key of this section. */
    protected void clearValues() {
        map.clear();
    }

    @Override
    public String getString(String path) {
        return getString(path, stringOf(getDefault(path), null));
    }

    @Override
    public String getString(String path, String def) {
        return stringOf(get(path, def), def);
    }

    private static String stringOf(Object value, String def) {
        // A section gives def here, while Bukkit's getString returns the toString() of any
        // non-null value, sections included.
        return value == null || value instanceof ConfigurationSection ? def : value.toString();
    }

    @Override
    public int getInt(String path) {
        return getInt(path, getDefault(path) instanceof Number number ? number.intValue() : 0);
    }

    @Override
    public int getInt(String path, int def) {
        return get(path, def) instanceof Number number ? number.intValue() : def;
    }

    @Override
    public double getDouble(String path) {
        return getDouble(path, getDefault(path) instanceof Number number ? number.doubleValue() : 0.0);
    }

    @Override
    public double getDouble(String path, double def) {
        return get(path, def) instanceof Number number ? number.doubleValue() : def;
    }

    @Override
    public boolean getBoolean(String path) {
        return getBoolean(path, getDefault(path) instanceof Boolean bool && bool);
    }

    @Override
    public boolean getBoolean(String path, boolean def) {
        return get(path, def) instanceof Boolean bool ? bool : def;
    }

    /** The list's strings and primitives as strings; an empty list when there is none. */
    @Override
    public List<String> getStringList(String path) {
        List<?> list = get(path) instanceof List<?> values ? values : null;
        List<String> result = new ArrayList<>();
        if (list == null) {
            return result;
        }
        for (Object value : list) {
            if (value instanceof String || value instanceof Number || value instanceof Boolean
                    || value instanceof Character) {
                result.add(String.valueOf(value));
            }
        }
        return result;
    }

    /** The section at path; if only the defaults have one there, an empty section is created here. */
    @Override
    public ConfigurationSection getConfigurationSection(String path) {
        Object value = get(path, null);
        if (value != null) {
            return value instanceof ConfigurationSection section ? section : null;
        }
        return getDefault(path) instanceof ConfigurationSection ? createSection(path) : null;
    }

    @Override
    public boolean isConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[path='" + path + "', root='" + root.getClass().getSimpleName() + "']";
    }
}

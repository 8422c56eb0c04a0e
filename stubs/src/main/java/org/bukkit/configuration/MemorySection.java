// Stand-in (stubs/): the part of the Bukkit/Paper API that TelnoTiaMgr calls, with the real package and signatures.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** A section of nested maps; a path's missing value falls back to the same path in the defaults. */
public class MemorySection implements ConfigurationSection {
    protected final Map<String, Object> map = new LinkedHashMap<>();
    private final MemorySection root;
    private final String fullPath;

    protected MemorySection() {
        this.root = this;
        this.fullPath = "";
    }

    private MemorySection(MemorySection root, String fullPath) {
        this.root = root;
        this.fullPath = fullPath;
    }

    protected ConfigurationSection defaultSection() {
        if (root != this) {
            ConfigurationSection rootDefaults = root.defaultSection();
            return rootDefaults == null ? null : rootDefaults.getConfigurationSection(fullPath);
        }
        return null;
    }

    @Override
    public Set<String> getKeys(boolean deep) {
        // Keys from the defaults are always merged in here, whereas Bukkit adds them only when the
        // root's copyDefaults option is on.
        Set<String> keys = new LinkedHashSet<>();
        ConfigurationSection defaults = defaultSection();
        if (defaults != null) {
            keys.addAll(defaults.getKeys(deep));
        }
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            keys.add(entry.getKey());
            if (deep && entry.getValue() instanceof ConfigurationSection) {
                for (String sub : ((ConfigurationSection) entry.getValue()).getKeys(true)) {
                    keys.add(entry.getKey() + "." + sub);
                }
            }
        }
        return keys;
    }

    private Object getLocal(String path) {
        int dot = path.indexOf('.');
        if (dot < 0) {
            return map.get(path);
        }
        Object child = map.get(path.substring(0, dot));
        return child instanceof MemorySection ? ((MemorySection) child).getLocal(path.substring(dot + 1)) : null;
    }

    @Override
    public Object get(String path) { return get(path, null); }

    @Override
    public Object get(String path, Object def) {
        Object value = getLocal(path);
        // Here a missing path tries the defaults before falling back to def. In Bukkit, an
        // explicit def is returned without consulting the defaults.
        if (value == null) {
            ConfigurationSection defaults = defaultSection();
            value = defaults == null ? null : defaults.get(path);
        }
        return value == null ? def : value;
    }

    @Override
    public void set(String path, Object value) {
        int dot = path.indexOf('.');
        if (dot < 0) {
            if (value == null) {
                map.remove(path);
            } else if (value instanceof Map) {
                MemorySection section = createSection(path);
                section.load((Map<?, ?>) value);
            } else {
                map.put(path, value);
            }
            return;
        }
        String head = path.substring(0, dot);
        Object child = map.get(head);
        if (!(child instanceof MemorySection)) {
            child = createSection(head);
        }
        ((MemorySection) child).set(path.substring(dot + 1), value);
    }

    private MemorySection createSection(String key) {
        MemorySection section = new MemorySection(root, fullPath.isEmpty() ? key : fullPath + "." + key);
        map.put(key, section);
        return section;
    }

    protected void load(Map<?, ?> values) {
        for (Map.Entry<?, ?> entry : values.entrySet()) {
            set(String.valueOf(entry.getKey()), entry.getValue());
        }
    }

    /** The section as plain maps and lists, for writing out. */
    protected Map<String, Object> toMap() {
        Map<String, Object> out = new LinkedHashMap<>();
        map.forEach((key, value) -> out.put(key, value instanceof MemorySection ? ((MemorySection) value).toMap() : value));
        return out;
    }

    @Override
    public String getString(String path) { return getString(path, null); }

    @Override
    public String getString(String path, String def) {
        Object value = get(path, null);
        return value == null || value instanceof ConfigurationSection ? def : String.valueOf(value);
    }

    @Override
    public int getInt(String path, int def) {
        Object value = get(path, null);
        return value instanceof Number ? ((Number) value).intValue() : def;
    }

    @Override
    public long getLong(String path, long def) {
        Object value = get(path, null);
        return value instanceof Number ? ((Number) value).longValue() : def;
    }

    @Override
    public boolean getBoolean(String path, boolean def) {
        Object value = get(path, null);
        return value instanceof Boolean ? (Boolean) value : def;
    }

    @Override
    public List<String> getStringList(String path) {
        Object value = get(path, null);
        List<String> result = new ArrayList<>();
        if (value instanceof List) {
            // Every item, null or nested, becomes a string here, whereas Bukkit keeps only strings
            // and primitive wrappers.
            for (Object item : (List<?>) value) {
                result.add(String.valueOf(item));
            }
        }
        return result;
    }

    @Override
    public ConfigurationSection getConfigurationSection(String path) {
        Object value = getLocal(path);
        if (value instanceof ConfigurationSection) {
            return (ConfigurationSection) value;
        }
        if (value == null) {
            ConfigurationSection defaults = defaultSection();
            return defaults == null ? null : defaults.getConfigurationSection(path);
        }
        return null;
    }
}

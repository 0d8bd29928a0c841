// Stand-in of Bukkit's org.bukkit.plugin.PluginDescriptionFile for the HiveWorks test host (stubs/); not the real server.
package org.bukkit.plugin;

import io.papermc.paper.plugin.configuration.PluginMeta;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionDefault;
import org.yaml.snakeyaml.Yaml;

/** plugin.yml, read with SnakeYAML: name, version, main, api-version, depend, softdepend, commands, permissions. */
public final class PluginDescriptionFile implements PluginMeta {
    private final String name;
    private final String version;
    private final String main;
    private final String apiVersion;
    private final List<String> depend;
    private final List<String> softDepend;
    private final Map<String, Map<String, Object>> commands;
    private final List<Permission> permissions;

    public PluginDescriptionFile(String name, String version, String main) {
        this.name = name;
        this.version = version;
        this.main = main;
        this.apiVersion = null;
        this.depend = List.of();
        this.softDepend = List.of();
        this.commands = Map.of();
        this.permissions = List.of();
    }

    @SuppressWarnings("unchecked")
    public PluginDescriptionFile(InputStream stream) throws InvalidDescriptionException {
        Object loaded;
        try {
            loaded = new Yaml().load(stream);
        } catch (RuntimeException e) {
            throw new InvalidDescriptionException(e, "plugin.yml is not valid YAML");
        }
        if (!(loaded instanceof Map<?, ?> map)) {
            throw new InvalidDescriptionException("plugin.yml is empty or not a map");
        }
        this.name = required(map, "name");
        // Bukkit then replaces spaces in the name with underscores; here the name keeps its
        // spaces.
        if (!name.matches("[A-Za-z0-9 _.-]+")) {
            throw new InvalidDescriptionException("name '" + name + "' contains invalid characters.");
        }
        this.version = required(map, "version");
        // Bukkit rejects a main class within the org.bukkit namespace; this stub takes any value.
        this.main = required(map, "main");
        this.apiVersion = map.get("api-version") == null ? null : String.valueOf(map.get("api-version"));
        this.depend = names(map, "depend");
        this.softDepend = names(map, "softdepend");
        Map<String, Map<String, Object>> cmds = new LinkedHashMap<>();
        // A commands value that is not a map is skipped here, whereas Bukkit throws
        // InvalidDescriptionException for it.
        if (map.get("commands") instanceof Map<?, ?> cmap) {
            for (Map.Entry<?, ?> e : cmap.entrySet()) {
                Map<String, Object> props = new LinkedHashMap<>();
                if (e.getValue() instanceof Map<?, ?> p) {
                    for (Map.Entry<?, ?> pe : p.entrySet()) {
                        props.put(String.valueOf(pe.getKey()), pe.getValue());
                    }
                }
                cmds.put(String.valueOf(e.getKey()), props);
            }
        }
        this.commands = Collections.unmodifiableMap(cmds);
        List<Permission> perms = new ArrayList<>();
        // Bukkit parses permissions lazily on the first getPermissions call, logs and skips an
        // invalid node, and reads default-permission; here parsing is eager and a bad default
        // throws.
        if (map.get("permissions") instanceof Map<?, ?> pmap) {
            for (Map.Entry<?, ?> e : pmap.entrySet()) {
                String desc = null;
                PermissionDefault def = Permission.DEFAULT_PERMISSION;
                if (e.getValue() instanceof Map<?, ?> p) {
                    desc = p.get("description") == null ? null : String.valueOf(p.get("description"));
                    if (p.get("default") != null) {
                        def = PermissionDefault.getByName(String.valueOf(p.get("default")));
                        if (def == null) {
                            throw new InvalidDescriptionException("default of permission " + e.getKey()
                                    + " is not one of true, false, op, not op: " + p.get("default"));
                        }
                    }
                }
                perms.add(new Permission(String.valueOf(e.getKey()), desc, def));
            }
        }
        this.permissions = Collections.unmodifiableList(perms);
    }

    private static List<String> names(Map<?, ?> map, String key) {
        List<String> names = new ArrayList<>();
        // A non-list value gives an empty list here, whereas Bukkit throws for it and also
        // replaces spaces in each name with underscores.
        if (map.get(key) instanceof List<?> list) {
            for (Object o : list) {
                names.add(String.valueOf(o));
            }
        }
        return Collections.unmodifiableList(names);
    }

    private static String required(Map<?, ?> map, String key) throws InvalidDescriptionException {
        Object value = map.get(key);
        if (value == null) {
            throw new InvalidDescriptionException(key + " is not defined");
        }
        return String.valueOf(value);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getVersion() {
        return version;
    }

    public String getMain() {
        return main;
    }

    @Override
    public String getMainClass() {
        return main;
    }

    public String getAPIVersion() {
        return apiVersion;
    }

    public List<String> getDepend() {
        return depend;
    }

    public List<String> getSoftDepend() {
        return softDepend;
    }

    public Map<String, Map<String, Object>> getCommands() {
        return commands;
    }

    public List<Permission> getPermissions() {
        return permissions;
    }

    public String getFullName() {
        return name + " v" + version;
    }
}

// Stand-in of Bukkit's org.bukkit.configuration.file.YamlConfiguration for the HiveWorks test host (stubs/); not the real server.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Reader;
import java.util.Map;

import org.bukkit.configuration.InvalidConfigurationException;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;
import org.yaml.snakeyaml.representer.Representer;

/** A configuration in YAML, read and written with SnakeYAML. */
public class YamlConfiguration extends FileConfiguration {

    public YamlConfiguration() {
    }

    @Override
    public String saveToString() {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        options.setIndent(2);
        options.setWidth(Integer.MAX_VALUE);
        options.setAllowUnicode(true);
        Yaml yaml = new Yaml(new SafeConstructor(new LoaderOptions()), new Representer(options), options);
        // Only values are written: this stub keeps no comments or header, while Bukkit's
        // YamlConfiguration writes comments read from a file back into its output.
        String dump = yaml.dump(toMap());
        return "{}\n".equals(dump) ? "" : dump;
    }

    @Override
    public void loadFromString(String contents) throws InvalidConfigurationException {
        Object loaded;
        try {
            loaded = new Yaml(new SafeConstructor(new LoaderOptions())).load(contents);
        } catch (YAMLException e) {
            throw new InvalidConfigurationException("Invalid YAML: " + e.getMessage(), e);
        } catch (ClassCastException e) {
            throw new InvalidConfigurationException("Top level is not a Map.", e);
        }
        clearValues();
        if (loaded == null) {
            return;
        }
        if (!(loaded instanceof Map<?, ?> map)) {
            throw new InvalidConfigurationException("Top level is not a Map.");
        }
        fill(map);
    }

    /** Reads a file; a missing or unreadable file gives an empty configuration (the error is printed). */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(file);
        } catch (FileNotFoundException ignored) {
            // a missing file reads as empty
        } catch (IOException | InvalidConfigurationException e) {
            // The error is printed as one line through Out, while Bukkit logs it at SEVERE
            // together with the exception.
            standin.Out.println("[SEVERE] Cannot load " + file + ": " + oneLine(e));
        }
        return config;
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(reader);
        } catch (IOException | InvalidConfigurationException e) {
            standin.Out.println("[SEVERE] Cannot load configuration from stream: " + oneLine(e));
        }
        return config;
    }

    private static String oneLine(Exception e) {
        return String.valueOf(e.getMessage()).replaceAll("\\s+", " ").trim();
    }
}

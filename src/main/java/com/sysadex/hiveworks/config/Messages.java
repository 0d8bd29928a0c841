/*
 * Provides player-facing text from two YAML message files: one for the locale named in the main
 * config, and messages_en.yml as a fallback. reload() loads both. When a file is absent it is
 * copied from the bundled resource, and any keys the bundled copy has but the disk file lacks are
 * added. Lookups try the locale file, then the English one, then a visible placeholder text.
 * fill() swaps {name} tokens from name/value pairs before MiniMessage turns the text into a
 * Component.
 */
package com.sysadex.hiveworks.config;

import com.sysadex.hiveworks.HiveWorksPlugin;
import com.sysadex.hiveworks.bee.Species;
import com.sysadex.hiveworks.hive.FrameType;
import com.sysadex.hiveworks.hive.HiveTier;
import com.sysadex.hiveworks.product.ProductType;
import com.sysadex.hiveworks.production.Quality;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Locale-aware message access. The language comes from the "locale" config key;
 * keys missing there fall back to messages_en.yml.
 */
public final class Messages {

    private final HiveWorksPlugin plugin;
    private final MiniMessage mini = MiniMessage.miniMessage();

    /**
     * Both are replaced together by reload(); when the locale is "en" they are loaded from the
     * same file.
     */
    private YamlConfiguration primary;
    private YamlConfiguration fallback;

    public Messages(HiveWorksPlugin plugin) {
        this.plugin = plugin;
        reload();
    }

    public void reload() {
        // Without a locale key, "ru" is used.
        String locale = plugin.getConfig().getString("locale", "ru");
        this.primary = load("messages_" + locale + ".yml");
        this.fallback = load("messages_en.yml");
    }

    private YamlConfiguration load(String fileName) {
        File target = new File(plugin.getDataFolder(), fileName);
        // saveResource with false does not overwrite an existing file. When neither a disk file
        // nor a bundled resource exists, an empty configuration is returned, so lookups fall
        // through to the next source.
        if (!target.exists()) {
            if (plugin.getResource(fileName) != null) {
                plugin.saveResource(fileName, false);
            } else {
                return new YamlConfiguration();
            }
        }
        YamlConfiguration config = YamlConfiguration.loadConfiguration(target);
        mergeDefaults(target, fileName, config);
        return config;
    }

    /**
     * Copies keys missing from the data-folder file out of the bundled resource and saves
     * the file when anything was added.
     */
    private void mergeDefaults(File target, String fileName, YamlConfiguration config) {
        InputStream stream = plugin.getResource(fileName);
        if (stream == null) {
            return;
        }
        try (InputStream in = stream) {
            YamlConfiguration defaults = YamlConfiguration.loadConfiguration(
                    new InputStreamReader(in, StandardCharsets.UTF_8));
            boolean changed = false;
            // getKeys(true) lists nested paths. Sections are skipped so that only missing leaves
            // are copied, which keeps values a user already set under an existing section.
            for (String key : defaults.getKeys(true)) {
                if (!defaults.isConfigurationSection(key) && !config.contains(key)) {
                    config.set(key, defaults.get(key));
                    changed = true;
                }
            }
            // The file is written only when a key was added. If the save fails, the added keys
            // still remain in memory for this session.
            if (changed) {
                config.save(target);
            }
        } catch (IOException | IllegalArgumentException ignored) {
            // best effort: errors while merging are ignored
        }
    }

    public String raw(String key) {
        String value = primary.getString(key);
        if (value == null) value = fallback.getString(key);
        // A missing key yields red text naming the key instead of null, so gaps show up in game.
        return value == null ? "<red>Missing message: " + key + "</red>" : value;
    }

    /** Fills {name} placeholders from name/value pairs and parses the result as MiniMessage. */
    public Component component(String key, Object... placeholders) {
        // Values are inserted before parsing, so MiniMessage tags inside them are rendered as
        // markup.
        return mini.deserialize(fill(raw(key), placeholders));
    }

    public String formatted(String key, Object... placeholders) {
        return fill(raw(key), placeholders);
    }

    /** Pre-rendered (placeholder-filled) copies of a list key, ready for item lore. */
    public List<String> formattedList(String key, Object... placeholders) {
        return list(key).stream().map(line -> fill(line, placeholders)).toList();
    }

    public List<String> list(String key) {
        List<String> lines = primary.getStringList(key);
        if (lines.isEmpty()) lines = fallback.getStringList(key);
        // getStringList gives an empty list for a missing key, so an empty list in the locale file
        // also falls through to English.
        return lines.isEmpty() ? Collections.emptyList() : lines;
    }

    // The English display name is used for the "en" locale when the species defines one.
    public String speciesName(Species species) {
        // The locale is read from the config on each call, not from the value used by the last
        // reload().
        String locale = plugin.getConfig().getString("locale", "ru");
        if ("en".equalsIgnoreCase(locale) && species.displayNameEn() != null && !species.displayNameEn().isBlank()) {
            return species.displayNameEn();
        }
        return species.displayName();
    }

    public String tierName(HiveTier tier) {
        // The tier constant name is used as-is; the lookups below lowercase it with Locale.ROOT.
        return raw("tier." + tier.name());
    }

    public String frameName(FrameType type) {
        return raw("frame." + type.name().toLowerCase(Locale.ROOT) + ".name");
    }

    public String frameEffect(FrameType type) {
        return raw("frame." + type.name().toLowerCase(Locale.ROOT) + ".effect");
    }

    public String productName(ProductType type) {
        return raw("product." + type.name().toLowerCase(Locale.ROOT) + ".name");
    }

    public String qualityName(Quality quality) {
        return raw("quality." + quality.name().toLowerCase(Locale.ROOT) + ".name");
    }

    public void send(CommandSender sender, String key, Object... placeholders) {
        sender.sendMessage(component(key, placeholders));
    }

    /** Colored literal (MiniMessage) — for UI text like menu lines that are not message keys. */
    public Component parse(String miniMessage) {
        return mini.deserialize(miniMessage);
    }

    private String fill(String message, Object... placeholders) {
        String result = message;
        // Arguments are read as name/value pairs, so fill("{amount} jars", "amount", 3) gives "3
        // jars". A trailing unpaired argument is ignored. Pairs are applied in order, so a value
        // containing another {token} can be replaced by a later pair.
        for (int i = 0; i + 1 < placeholders.length; i += 2) {
            result = result.replace("{" + placeholders[i] + "}", String.valueOf(placeholders[i + 1]));
        }
        return result;
    }
}

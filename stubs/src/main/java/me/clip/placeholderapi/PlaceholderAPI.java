// Stand-in of PlaceholderAPI's me.clip.placeholderapi.PlaceholderAPI for the HiveWorks test host (stubs/); not the real plug-in.
package me.clip.placeholderapi;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;

/** The registry of expansions and the placeholder filler. */
public final class PlaceholderAPI {
    private static final Pattern PLACEHOLDER = Pattern.compile("%([^%_\\s]+)_([^%]*)%");
    private static final Map<String, PlaceholderExpansion> EXPANSIONS = new LinkedHashMap<>();

    private PlaceholderAPI() {
    }

    /** Replaces each %identifier_params% by its expansion's answer; unknown ones and null answers stay as written. */
    public static String setPlaceholders(OfflinePlayer player, String text) {
        if (text == null) {
            return null;
        }
        Matcher matcher = PLACEHOLDER.matcher(text);
        StringBuilder out = new StringBuilder();
        while (matcher.find()) {
            PlaceholderExpansion expansion = getExpansion(matcher.group(1));
            String value = expansion == null ? null : expansion.onRequest(player, matcher.group(2));
            matcher.appendReplacement(out, Matcher.quoteReplacement(value != null ? value : matcher.group()));
        }
        matcher.appendTail(out);
        return out.toString();
    }

    public static synchronized boolean registerExpansion(PlaceholderExpansion expansion) {
        String id = expansion.getIdentifier().toLowerCase(Locale.ROOT);
        if (EXPANSIONS.containsKey(id)) {
            return false;
        }
        EXPANSIONS.put(id, expansion);
        return true;
    }

    public static synchronized boolean unregisterExpansion(PlaceholderExpansion expansion) {
        return EXPANSIONS.remove(expansion.getIdentifier().toLowerCase(Locale.ROOT), expansion);
    }

    public static synchronized PlaceholderExpansion getExpansion(String identifier) {
        return identifier == null ? null : EXPANSIONS.get(identifier.toLowerCase(Locale.ROOT));
    }

    public static synchronized Set<String> getRegisteredIdentifiers() {
        return Collections.unmodifiableSet(new LinkedHashSet<>(EXPANSIONS.keySet()));
    }
}

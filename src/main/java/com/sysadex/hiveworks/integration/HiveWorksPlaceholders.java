/*
 * Answers PlaceholderAPI requests under the hiveworks prefix, with per-player values drawn from
 * the plugin's hive list, atlas and species registry. Counts and honey totals go over every hive
 * the player owns. Queen cycles, tier and mode instead come from the player's nearest owned hive,
 * which exists only while the player is online.
 */
package com.sysadex.hiveworks.integration;

import com.sysadex.hiveworks.HiveWorksPlugin;
import com.sysadex.hiveworks.hive.HiveData;

import java.util.List;
import java.util.Locale;
import java.util.Optional;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

/**
 * PlaceholderAPI. {@code %hiveworks_<x>%}: hives, honey, atlas, species_found,
 * species_total, queen_cycles, tier, mode.
 */
public final class HiveWorksPlaceholders extends PlaceholderExpansion {
  private final HiveWorksPlugin plugin;

  public HiveWorksPlaceholders(HiveWorksPlugin plugin) {
    this.plugin = plugin;
  }

  @Override
  public @NotNull String getIdentifier() {
    return "hiveworks";
  }

  @Override
  public @NotNull String getAuthor() {
    return "ExampleAuthor";
  }

  @Override
  public @NotNull String getVersion() {
    return this.plugin.getPluginMeta().getVersion();
  }

  @Override
  public boolean persist() {
    // Returning true keeps the expansion registered when PlaceholderAPI reloads.
    return true;
  }

  @Override
  public String onRequest(OfflinePlayer player, @NotNull String params) {
    if (player == null) {
      return null;
    }
    // Matching ignores case, and most values accept two names, for example hives and hive_count.
    return switch (params.toLowerCase(Locale.ROOT)) {
      case "hives", "hive_count" -> String.valueOf(ownedHives(player).size());
      // Sums honey over owned hives with one decimal in the root locale, so 2.25 plus 1.5 gives
      // "3.8" with a dot separator.
      case "honey", "total_honey" -> String.format(Locale.ROOT, "%.1f",
          ownedHives(player).stream().mapToDouble(HiveData::honey).sum());
      case "atlas", "species_found" -> String.valueOf(this.plugin.atlas().count(player.getUniqueId()));
      case "species", "species_total" -> String.valueOf(this.plugin.speciesRegistry().size());
      // With no nearby owned hive, or for an offline player, queen cycles fall back to 0 while
      // tier and mode fall back to an empty string.
      case "queen_cycles", "queen" -> String.valueOf(nearest(player).map(HiveData::queenCycles).orElse(0));
      case "tier" -> nearest(player).map(h -> h.tier().name()).orElse("");
      case "mode" -> nearest(player).map(h -> h.mode().name().toLowerCase(Locale.ROOT)).orElse("");
      default -> null; // намеренно: placeholder остаётся литералом
    };
  }

  private List<HiveData> ownedHives(OfflinePlayer player) {
    // Walks the full hive list on each request, comparing each owner with the player's UUID, so
    // cost grows with the total number of hives.
    return this.plugin.hives().all().stream().filter(h -> h.owner().equals(player.getUniqueId())).toList();
  }

  /** Ближайший свой улей онлайн-игрока в радиусе 32; для офлайн-игрока пусто. */
  private Optional<HiveData> nearest(OfflinePlayer player) {
    Player online = player.getPlayer();
    if (online != null && online.isOnline()) {
      return this.plugin.hives().findNearestOwned(online, 32.0D);
    }
    return Optional.empty();
  }
}

/*
 * Keeps each player's discovered species in memory, filled from storage on first use, and writes
 * every new discovery through to storage. Claims check the reward ladder and the stored claims
 * against the size of that set before handing out an item. reload only drops the cache so the next
 * access reads storage again.
 */
package com.sysadex.hiveworks.atlas;

import com.sysadex.hiveworks.HiveWorksPlugin;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/** Facade for the beekeeper's atlas — per-player species discoveries and reward claims. */
public final class AtlasService {

    private final HiveWorksPlugin plugin;
    private final Map<UUID, Set<String>> cache = new ConcurrentHashMap<>();

    public AtlasService(HiveWorksPlugin plugin) {
        this.plugin = plugin;
    }

    /** Discovered species ids for a player (loaded from storage on first access). */
    public Set<String> discovered(UUID uuid) {
        // Storage is read once per player; later calls share the same set, which discover then
        // changes in place.
        return cache.computeIfAbsent(uuid, id -> new LinkedHashSet<>(plugin.storage().discoveredSpecies(id)));
    }

    public int count(UUID uuid) {
        return discovered(uuid).size();
    }

    public boolean isDiscovered(UUID uuid, String speciesId) {
        return discovered(uuid).contains(speciesId);
    }

    /** Marks a species as discovered; returns true only on the first discovery. */
    public boolean discover(Player player, String speciesId) {
        // The message is sent only when the id is known to the species registry, but the discovery
        // itself is stored either way.
        if (!discover(player.getUniqueId(), player.getName(), speciesId)) {
            return false;
        }
        plugin.speciesRegistry().byId(speciesId).ifPresent(species ->
                plugin.messages().send(player, "atlas-new",
                        "species", plugin.messages().speciesName(species)));
        return true;
    }

    /** UUID-based variant without a player message; a null name is stored as empty. */
    public boolean discover(UUID uuid, String playerName, String speciesId) {
        Set<String> discovered = discovered(uuid);
        // add returns false for an id already in the set, so storage is not written twice for one
        // species.
        if (!discovered.add(speciesId)) {
            return false;
        }
        plugin.storage().discoverSpecies(uuid, playerName == null ? "" : playerName, speciesId);
        return true;
    }

    public enum ClaimResult {
        CLAIMED,    // reward handed out
        ALREADY,    // claimed before
        NOT_READY,  // threshold not yet reached
        UNKNOWN     // no reward tier at this threshold
    }

    public ClaimResult claim(Player player, int threshold) {
        Optional<AtlasReward> reward = plugin.atlasRewards().byThreshold(threshold);
        if (reward.isEmpty()) {
            return ClaimResult.UNKNOWN;
        }
        // Checks run in this order: unknown tier, already claimed, then progress; with a tier at
        // 10 and nine species found the result is NOT_READY.
        if (plugin.storage().claimedAtlasRewards(player.getUniqueId()).contains(threshold)) {
            return ClaimResult.ALREADY;
        }
        if (count(player.getUniqueId()) < threshold) {
            return ClaimResult.NOT_READY;
        }
        ItemStack item = reward.get().create(plugin.itemFactory());
        // Items that do not fit in the inventory are dropped at the player's location instead of
        // being lost.
        player.getInventory().addItem(item).values()
                .forEach(drop -> player.getWorld().dropItemNaturally(player.getLocation(), drop));
        // The claim is recorded only after the item has been given.
        plugin.storage().claimAtlasReward(player.getUniqueId(), threshold);
        plugin.messages().send(player, "atlas-reward-got", "reward",
                plugin.messages().formatted("atlas-reward-name", "threshold", threshold));
        return ClaimResult.CLAIMED;
    }

    public Optional<AtlasReward> rewardAt(int index) {
        return plugin.atlasRewards().at(index);
    }

    public Set<Integer> claimed(UUID uuid) {
        return plugin.storage().claimedAtlasRewards(uuid);
    }

    public void reload() {
        cache.clear();
    }
}

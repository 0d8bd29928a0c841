/*
 * Builds and opens a six-row chest view of the species in the registry, each shown as a preview
 * jar or a locked placeholder, plus up to four discovery-count rewards, a progress book and a
 * close button. open first makes sure it runs on the thread that owns the player. It then lays a
 * filler pane in every slot and overwrites the content, reward and control slots. GuiListener
 * recognises the view by its AtlasHolder and reuses the public slot constants to route clicks.
 */
package com.sysadex.hiveworks.gui;

import com.sysadex.hiveworks.HiveWorksPlugin;
import com.sysadex.hiveworks.atlas.AtlasReward;
import com.sysadex.hiveworks.bee.Species;
import com.sysadex.hiveworks.item.ItemFactory;
import com.sysadex.hiveworks.util.SchedulerAdapter;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/** Compendium of discovered species with discovery-count rewards. */
public final class AtlasGui {
    public static final int SIZE = 54;
    /**
     * Rewards map by position: the reward at index i of the reward list is drawn in
     * REWARD_SLOTS[i], and rewards past the fourth are not shown.
     */
    public static final int[] REWARD_SLOTS = {45, 46, 47, 48};
    public static final int SLOT_PROGRESS = 49;
    public static final int SLOT_CLOSE = 53;
    /** Species jar slots inside the content area. */
    private static final int[] SLOTS = {10, 11, 12, 13, 14, 15, 16, 19, 20, 21, 22, 23, 24, 25, 28, 29, 30, 31, 32, 33, 34};

    private final HiveWorksPlugin plugin;
    private final Player player;

    public AtlasGui(HiveWorksPlugin plugin, Player player) {
        this.plugin = plugin;
        this.player = player;
    }

    public void open() {
        // Off the owning thread, open reschedules itself on the player's scheduler and returns, so
        // the rest of the method runs only where the player may be touched.
        if (!SchedulerAdapter.ownedNow(this.player)) {
            this.plugin.schedulers().executeFor(this.player, this::open);
            return;
        }
        AtlasHolder holder = new AtlasHolder();
        Inventory inventory = Bukkit.createInventory(holder, SIZE, this.plugin.messages().component("atlas-title"));
        holder.setInventory(inventory);
        ItemFactory items = this.plugin.itemFactory();
        ItemStack pane = items.pane(Material.GRAY_STAINED_GLASS_PANE);
        // Any slot that no later setItem call replaces stays a filler pane.
        for (int slot = 0; slot < SIZE; slot++) {
            inventory.setItem(slot, pane);
        }
        List<Species> species = new ArrayList<>(this.plugin.speciesRegistry().all());
        int discovered = this.plugin.atlas().count(this.player.getUniqueId());
        // Species are drawn in registry order, and only as many as there are content slots; the
        // rest still count toward the total in the progress book.
        for (int index = 0; index < Math.min(species.size(), SLOTS.length); index++) {
            Species entry = species.get(index);
            if (this.plugin.atlas().isDiscovered(this.player.getUniqueId(), entry.id())) {
                // Preview jar with the species' own base genome - no RNG, the archive is stable.
                inventory.setItem(SLOTS[index], items.beeJar(atlasId(entry.id()), entry, entry.baseGenes(), entry.basePurity()));
            } else {
                // A locked entry's hint names the first biome the species' biome collection
                // yields, or a fixed placeholder when it has none.
                String biome = entry.biomes().isEmpty() ? "\u2014" : entry.biomes().iterator().next();
                inventory.setItem(SLOTS[index], items.icon(Material.GRAY_STAINED_GLASS_PANE,
                        this.plugin.messages().formatted("atlas-unknown-name"),
                        this.plugin.messages().formattedList("atlas-unknown-lore", "biome", biome), 0));
            }
        }
        List<AtlasReward> rewards = this.plugin.atlasRewards().rewards();
        Set<Integer> claimed = this.plugin.atlas().claimed(this.player.getUniqueId());
        for (int index = 0; index < Math.min(rewards.size(), REWARD_SLOTS.length); index++) {
            AtlasReward reward = rewards.get(index);
            boolean isClaimed = claimed.contains(reward.threshold());
            boolean available = discovered >= reward.threshold();
            // Claimed takes precedence over available, and available over locked. For example,
            // with 5 species discovered, an unclaimed threshold-5 reward shows a chest, while a
            // threshold-8 reward shows a gray dye.
            String stateKey = isClaimed ? "atlas-reward-claimed" : available ? "atlas-reward-available" : "atlas-reward-locked";
            String state = this.plugin.messages().formatted(stateKey, "threshold", reward.threshold());
            Material material = isClaimed ? Material.LIME_DYE : available ? Material.CHEST : Material.GRAY_DYE;
            inventory.setItem(REWARD_SLOTS[index], items.icon(material,
                    this.plugin.messages().formatted("atlas-reward-name", "threshold", reward.threshold()),
                    this.plugin.messages().formattedList("atlas-reward-lore", "state", state), 0));
        }
        // The total is the full registry size, not the number of jars drawn, so 25 species with 3
        // found reads 3 of 25.
        inventory.setItem(SLOT_PROGRESS, items.icon(Material.BOOK,
                this.plugin.messages().formatted("atlas-progress", "found", discovered, "total", species.size()),
                List.of(), 0));
        inventory.setItem(SLOT_CLOSE, items.icon(Material.BARRIER, this.plugin.messages().formatted("atlas-close"), List.of(), 0));
        this.player.openInventory(inventory);
    }

    /** Stable per-species id for archive jar previews. */
    private static UUID atlasId(String speciesId) {
        // A name-based UUID built from a fixed prefix and the species id, so the same species
        // always gets the same preview jar id.
        return UUID.nameUUIDFromBytes(("hiveworks:atlas:" + speciesId).getBytes(StandardCharsets.UTF_8));
    }
}

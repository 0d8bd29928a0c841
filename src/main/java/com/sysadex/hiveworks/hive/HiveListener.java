/*
 * Connects player actions on hive blocks to the hive manager. A right-click is routed by the held
 * item: a queen item installs a bee, pollen sets the pollen bonus, a glass bottle or shears
 * harvests, and an empty hand opens the hive GUI or registers a new hive. Breaks pass through two
 * handlers: a HIGH one cancels breaks by players who cannot manage the hive, and a MONITOR one,
 * skipping cancelled events, clears raid, guard and display state, optionally drops contents and
 * removes the hive.
 */
package com.sysadex.hiveworks.hive;

import com.sysadex.hiveworks.HiveWorksPlugin;
import com.sysadex.hiveworks.bee.QueenItemData;
import com.sysadex.hiveworks.bee.Species;
import com.sysadex.hiveworks.gui.HiveGui;

import java.util.Locale;
import java.util.Optional;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.inventory.meta.ItemMeta;

public final class HiveListener implements Listener {
    private final HiveWorksPlugin plugin;

    public HiveListener(HiveWorksPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onInteract(PlayerInteractEvent event) {
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK || event.getClickedBlock() == null) return;
        // Interact events fire once per hand; only the main-hand event is handled so an action is
        // not applied twice.
        if (event.getHand() != EquipmentSlot.HAND) return;
        Block block = event.getClickedBlock();
        if (!HiveManager.isHiveBlock(block.getType())) return;
        ItemStack hand = event.getItem();
        Player player = event.getPlayer();
        HiveData hive = plugin.hives().get(block);
        // Each recognized item needs a registered hive, use permission and management rights; any
        // other item reaches the return at the end uncancelled, leaving vanilla handling in place.
        if (hand != null && hand.getType() != Material.AIR) {
            if (hive != null) {
                Optional<QueenItemData> queen = plugin.queenItem().read(hand);
                if (queen.isPresent()) {
                    if (!player.hasPermission("hiveworks.use")) {
                        plugin.messages().send(player, "no-permission");
                        return;
                    }
                    if (!plugin.hives().canManage(player, hive)) {
                        event.setCancelled(true);
                        plugin.messages().send(player, "hive-not-owner");
                        return;
                    }
                    Optional<Species> species = plugin.speciesRegistry().byId(queen.get().speciesId());
                    if (species.isEmpty()) {
                        plugin.messages().send(player, "unknown-species", "species", queen.get().speciesId());
                        return;
                    }
                    // Cancelled before installing so vanilla interaction does not also run on this
                    // block.
                    event.setCancelled(true);
                    HiveManager.QueenInstallResult result = plugin.hives().installQueen(hive, queen.get());
                    switch (result.status()) {
                        case INSTALLED, REPLACED -> {
                            // One item is taken from the held stack only when a queen was
                            // installed or replaced.
                            hand.setAmount(Math.max(0, hand.getAmount() - 1));
                            plugin.atlas().discover(player, queen.get().speciesId());
                            // A displaced queen is rebuilt as an item and handed back, overflow
                            // dropped at the player's feet; if its species is no longer registered
                            // no item is made, though the replaced message is still sent.
                            if (result.replaced() != null) {
                                plugin.speciesRegistry().byId(result.replaced().speciesId()).ifPresent(old ->
                                        giveOrDrop(player, plugin.itemFactory().queenItem(result.replaced().beeId(), old, result.replaced().genes(), result.replaced().purity())));
                                plugin.messages().send(player, "queen-replaced", "species", plugin.messages().speciesName(species.get()));
                            } else {
                                plugin.messages().send(player, "queen-installed", "species", plugin.messages().speciesName(species.get()));
                            }
                        }
                        case NO_SPACE -> plugin.messages().send(player, "hive-bees-full");
                        case DUPLICATE -> plugin.messages().send(player, "hive-bee-duplicate");
                        // Any other status sends nothing and keeps the item.
                        default -> {
                        }
                    }
                    return;
                }
            }
            if (hive != null && plugin.productItem().isPollen(hand)) {
                    if (!player.hasPermission("hiveworks.use")) {
                        plugin.messages().send(player, "no-permission");
                        return;
                    }
                    if (!plugin.hives().canManage(player, hive)) {
                        event.setCancelled(true);
                        plugin.messages().send(player, "hive-not-owner");
                        return;
                    }
                    event.setCancelled(true);
                    // Sets the bonus to the configured value rather than adding to it, so repeated
                    // pollen does not stack; the setter clamps it to 0..1. Locale.ROOT keeps a dot
                    // decimal in the message, e.g. 0.25.
                    hive.setPollenBonus(plugin.configManager().pollenBonus());
                    plugin.hives().save(hive);
                    hand.setAmount(Math.max(0, hand.getAmount() - 1));
                    plugin.messages().send(player, "hive-pollen-applied", "bonus", String.format(Locale.ROOT, "%.2f", plugin.configManager().pollenBonus()));
                    return;
            }
            if (hive != null && (hand.getType() == Material.GLASS_BOTTLE || hand.getType() == Material.SHEARS)) {
                    if (!player.hasPermission("hiveworks.use")) {
                        plugin.messages().send(player, "no-permission");
                        return;
                    }
                    if (!plugin.hives().canManage(player, hive)) {
                        event.setCancelled(true);
                        plugin.messages().send(player, "hive-not-owner");
                        return;
                    }
                    event.setCancelled(true);
                    boolean isBottle = hand.getType() == Material.GLASS_BOTTLE;
                    // Tools are spent only on a successful harvest: a bottle loses one from its
                    // stack, shears take one point of damage.
                    boolean harvested = plugin.hives().harvest(player, hive) != null;
                    if (!harvested) return;
                    if (isBottle) {
                        hand.setAmount(Math.max(0, hand.getAmount() - 1));
                    } else {
                        damageShears(player, hand);
                    }
                }
            return;
        }
        // Empty hand: after the permission check the event is cancelled; a registered hive opens
        // for managers, and an unregistered hive block is registered to this player and opened.
        if (!player.hasPermission("hiveworks.use")) {
            plugin.messages().send(player, "no-permission");
            return;
        }
        event.setCancelled(true);
        if (hive != null) {
            if (!plugin.hives().canManage(player, hive)) {
                plugin.messages().send(player, "hive-not-owner");
                return;
            }
            // Opening is handed to the plugin's scheduler for this player rather than done inline.
            plugin.schedulers().executeFor(player, () -> new HiveGui(plugin, hive).open(player));
        } else {
            HiveData created = plugin.hives().create(block, player);
            // create may return null, in which case nothing opens.
            if (created != null) {
                plugin.schedulers().executeFor(player, () -> new HiveGui(plugin, created).open(player));
            }
        }
    }

    private void giveOrDrop(Player player, ItemStack item) {
        // addItem returns the stacks that did not fit; each is dropped at the player's location.
        player.getInventory().addItem(item).values().forEach(overflow ->
                player.getWorld().dropItemNaturally(player.getLocation(), overflow));
    }

    private void damageShears(Player player, ItemStack shears) {
        ItemMeta meta = shears.getItemMeta();
        if (meta instanceof Damageable damageable) {
            int damage = damageable.getDamage() + 1;
            // Each use adds one damage and the shears vanish once damage reaches the material's
            // maximum, e.g. durability 238 means a break when damage goes from 237 to 238.
            if (damage >= shears.getType().getMaxDurability()) {
                shears.setAmount(0);
            } else {
                damageable.setDamage(damage);
                shears.setItemMeta(meta);
            }
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBreakProtect(BlockBreakEvent event) {
        if (!HiveManager.isHiveBlock(event.getBlock().getType())) return;
        HiveData hive = plugin.hives().get(event.getBlock());
        if (hive == null) return;
        // Managers break normally; anyone else is cancelled here, and since onBreak ignores
        // cancelled events, the hive's state stays intact.
        if (plugin.hives().canManage(event.getPlayer(), hive)) return;
        event.setCancelled(true);
        plugin.messages().send(event.getPlayer(), "hive-not-owner");
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBreak(BlockBreakEvent event) {
        if (!HiveManager.isHiveBlock(event.getBlock().getType())) return;
        HiveData hive = plugin.hives().get(event.getBlock());
        if (hive == null) return;
        // State keyed by the hive position is cleared and contents optionally dropped at the block
        // centre before the hive record is removed.
        plugin.raids().clearHive(hive.pos().key());
        plugin.guardService().clearHive(hive.pos().key());
        plugin.displays().remove(hive);
        if (plugin.configManager().dropContentsOnBreak()) {
            plugin.hives().dropContents(hive, event.getBlock().getLocation().add(0.5, 0.5, 0.5));
        }
        plugin.hives().remove(hive);
    }
}

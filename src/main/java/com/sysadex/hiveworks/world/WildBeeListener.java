/*
 * Turns a right-click with a net on a tagged wild bee into a bee jar item. onCatch filters the
 * event and picks a species from the bee's biome, or a random one when that biome has none. It
 * then randomizes genes and purity through jitter and clamp and hands the jar to the player.
 * Finally it removes the bee, records the discovery and wears the net down by one point in
 * damageNet.
 */
package com.sysadex.hiveworks.world;

import com.sysadex.hiveworks.HiveWorksPlugin;
import com.sysadex.hiveworks.bee.Genes;
import com.sysadex.hiveworks.bee.Species;

import java.util.Random;

import org.bukkit.entity.Bee;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.inventory.meta.ItemMeta;

public final class WildBeeListener implements Listener {

    private final HiveWorksPlugin plugin;
    private final Random random = new Random();

    public WildBeeListener(HiveWorksPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler(ignoreCancelled = true)
    public void onCatch(PlayerInteractEntityEvent event) {
        if (event.getHand() != EquipmentSlot.HAND) return;
        if (!(event.getRightClicked() instanceof Bee bee)) return;
        if (!WildSwarmSpawner.isWild(bee)) return;
        Player player = event.getPlayer();
        ItemStack net = player.getInventory().getItemInMainHand();
        if (!plugin.netItem().isNet(net)) return;
        // The event is cancelled before the permission check, so a player without permission who
        // holds a net still gets no vanilla interaction with the bee.
        event.setCancelled(true);

        if (!player.hasPermission("hiveworks.use")) {
            plugin.messages().send(player, "no-permission");
            return;
        }

        String biome = bee.getLocation().getBlock().getBiome().name();
        Species species = plugin.speciesRegistry().byBiome(biome)
            .orElseGet(() -> plugin.speciesRegistry().random(random));

        // Each gene moves by -10..+10 and is clamped to 0..100, so a base productivity of 95 ends
        // between 85 and 100.
        Genes genes = jitter(species.baseGenes());
        // Purity shifts by -5..+5; a base of 2 can reach -3, which is raised to 0.
        int purity = Math.max(0, Math.min(100, species.basePurity() + random.nextInt(11) - 5));
        ItemStack jar = plugin.itemFactory().beeJar(species, genes, purity);
        // Whatever does not fit in the inventory is dropped at the player's feet.
        player.getInventory().addItem(jar).values()
            .forEach(left -> player.getWorld().dropItemNaturally(player.getLocation(), left));
        bee.remove();
        plugin.atlas().discover(player, species.id());
        damageNet(player, net);
        plugin.messages().send(player, "bee-caught", "species", plugin.messages().speciesName(species));
    }

    private Genes jitter(Genes base) {
        return new Genes(
            clamp(base.productivity() + random.nextInt(21) - 10),
            clamp(base.speed() + random.nextInt(21) - 10),
            clamp(base.cold() + random.nextInt(21) - 10),
            clamp(base.temper() + random.nextInt(21) - 10)
        );
    }

    private int clamp(int v) { return Math.max(0, Math.min(100, v)); }

    private void damageNet(Player player, ItemStack net) {
        ItemMeta meta = net.getItemMeta();
        if (!(meta instanceof Damageable damageable)) return;
        int next = damageable.getDamage() + 1;
        // When the next point would reach the item type's maximum durability, the net is used up,
        // since amount 0 empties the stack.
        if (next >= net.getType().getMaxDurability()) {
            net.setAmount(0);
            plugin.messages().send(player, "net-broken");
            return;
        }
        damageable.setDamage(next);
        // Writing the meta back is needed because getItemMeta returns a copy.
        net.setItemMeta(meta);
    }
}

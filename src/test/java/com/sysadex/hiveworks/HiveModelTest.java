/*
 * Tracks the item displays of the custom hive model through a hive's life: they appear after a
 * production tick, change model on a tier upgrade, go on break, are not persistent across a server
 * stop, and go on a reload that turns the model off. displays() reads each display as x, z and
 * item name, sorted, so the lists compare in a fixed order.
 */
package com.sysadex.hiveworks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Files;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.entity.ItemDisplay;
import org.junit.jupiter.api.Test;

import com.sysadex.hiveworks.product.ProductType;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

/** With visuals.custom-hive-model each hive gets an item display of its tier's model. */
class HiveModelTest extends ServerTestBase {

    /**
     * The production tick runs every 5 s, so waiting 105 ticks is enough for displays to appear.
     */
    private static final String CONFIG = "production:\n  tick-interval-seconds: 5\nvisuals:\n  custom-hive-model: true";

    /** "x z tier-name" of every item display in the world. */
    private List<String> displays() {
        return server.call(() -> Bukkit.getWorld("world").getEntitiesByClass(ItemDisplay.class).stream()
                .map(d -> d.getLocation().getBlockX() + " " + d.getLocation().getBlockZ() + " "
                        + PlainTextComponentSerializer.plainText().serialize(d.getItemStack().getItemMeta().displayName()))
                .sorted().toList());
    }

    private void claim(int x, int z) {
        run("setblock world " + x + " 65 " + z + " BEEHIVE", "use Alex world " + x + " 65 " + z, "close Alex");
    }

    @Test
    void displayFollowsTierAndGoesOnBreakReloadAndStop() throws Exception {
        startEn(CONFIG);
        run("join Alex op");
        claim(3, 3);
        claim(6, 6);
        server.waitTicks(105);
        assertEquals(List.of("3 3 Oak hive (I)", "6 6 Oak hive (I)"), displays());

        server.call(() -> Bukkit.getOnlinePlayers().iterator().next().getInventory()
                .addItem(plugin().itemFactory().product(ProductType.WAX, 8)));
        run("give Alex SPRUCE_PLANKS 16", "hold Alex 8", "use Alex world 3 65 3");
        assertPrinted(run("click Alex 22"), "[Alex] The hive has been upgraded to Spruce hive (II)!");
        run("close Alex");
        assertEquals(List.of("3 3 Spruce hive (II)", "6 6 Oak hive (I)"), displays());

        run("break Alex world 3 65 3");
        assertEquals(List.of("6 6 Oak hive (I)"), displays());

        // Stop: the display is never saved with the world (not persistent).
        World world = server.call(() -> Bukkit.getWorld("world"));
        server.stop();
        // The world reference was taken before the stop, so its display can still be read
        // afterwards.
        assertFalse(world.getEntitiesByClass(ItemDisplay.class).iterator().next().isPersistent());

        // Reload with the model switched off removes the displays, and no new ones come.
        startEn(CONFIG);
        // No claim is made after the restart, yet the hive at 6 6 gets its display back once the
        // block is set again.
        run("join Alex op", "setblock world 6 65 6 BEEHIVE");
        server.waitTicks(105);
        assertEquals(List.of("6 6 Oak hive (I)"), displays());
        Files.writeString(dir.resolve("plugins/HiveWorks/config.yml"), "locale: en\n");
        run("/hive admin reload");
        assertEquals(List.of(), displays());
        // A further full tick interval shows that production ticks do not bring the displays back.
        server.waitTicks(105);
        assertEquals(List.of(), displays());
    }
}

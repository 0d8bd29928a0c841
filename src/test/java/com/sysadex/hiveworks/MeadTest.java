/*
 * Puts each mead type in Alex's hand, consumes it and reads the effect line the server prints.
 * Then it rewrites the config to turn mead buffs off and reloads.
 */
package com.sysadex.hiveworks;

import com.sysadex.hiveworks.product.MeadType;

import java.nio.file.Files;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

/** Drinking mead gives its effect unless mead buffs are off. */
class MeadTest extends JobTestSupport {

    /**
     * Runs on the main thread and replaces whatever the main hand holds, so each consume below
     * uses exactly the mead just given.
     */
    private void holdMead(MeadType type) {
        server.call(() -> player("Alex").getInventory().setItemInMainHand(plugin().itemFactory().mead(type)));
    }

    @Test
    void eachMeadGivesItsEffectUnlessBuffsAreOff() throws Exception {
        startEn();
        run("join Alex");
        holdMead(MeadType.MEADOW);
        assertPrinted(run("consume Alex"), "effect Alex SPEED 3600 0");
        holdMead(MeadType.FOREST);
        assertPrinted(run("consume Alex"), "effect Alex REGENERATION 200 0");
        holdMead(MeadType.ELITE);
        assertPrinted(run("consume Alex"), "effect Alex NIGHT_VISION 6000 0");
        // Plain honey is no mead.
        server.call(() -> player("Alex").getInventory().setItemInMainHand(new ItemStack(Material.HONEY_BOTTLE)));
        assertNotPrinted(run("consume Alex"), "effect Alex");

        // The rewritten config keeps locale en so messages stay English; the reload command needs
        // op, hence op Alex first.
        Files.writeString(dir.resolve("plugins/HiveWorks/config.yml"), "locale: en\nfeatures:\n  mead-buffs: false\n");
        run("op Alex", "Alex: hive admin reload");
        holdMead(MeadType.ELITE);
        assertNotPrinted(run("consume Alex"), "effect Alex");
    }
}

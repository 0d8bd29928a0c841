/*
 * Upgrades a claimed hive through the view's upgrade button at slot 22, which takes the next
 * tier's items from the player's inventory. The costs follow from the wax left over: 40 wax falls
 * to 32 at tier II, to 20 at III (12 wax), and to 4 at IV (16 wax), with 16 planks or shards each
 * time. When an item is short nothing is taken, and at the top tier or with upgrades disabled the
 * button refuses.
 */
package com.sysadex.hiveworks;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.sysadex.hiveworks.hive.HiveTier;
import com.sysadex.hiveworks.product.ProductType;

/** Upgrading a hive from tier I to IV for wax and planks or amethyst. */
class UpgradeTest extends HiveTestSupport {

    @Test
    void upgradesTierByTierForItsItemsThenStopsAtTheTop() throws Exception {
        startEn();
        claim();
        give("Alex", product(ProductType.WAX, 40));
        // 8 wax and 16 spruce planks reach tier II.
        List<String> out = run("give Alex SPRUCE_PLANKS 16", "click Alex 22", "view Alex");
        assertPrinted(out, "[Alex] The hive has been upgraded to Spruce hive (II)!");
        assertPrinted(out, "view of Alex: \"Spruce hive (II)\"");
        assertPrinted(out, "Next tier: Dark oak hive (III) | Needs: 12x Wax | and 16x dark oak planks");
        // Tier II opens a new frame slot at 19.
        assertPrinted(out, "19: STICK x1 \"Empty frame slot\"");
        // Fifteen dark oak planks are one short: nothing is taken.
        out = run("give Alex DARK_OAK_PLANKS 15", "click Alex 22", "inv Alex");
        assertPrinted(out, "[Alex] You don't have the items for the upgrade.");
        assertPrinted(out, "HONEYCOMB x32 \"Wax\"");
        assertPrinted(out, "DARK_OAK_PLANKS x15");
        assertEquals(HiveTier.II, hive().tier());
        assertPrinted(run("give Alex DARK_OAK_PLANKS 1", "click Alex 22"), "upgraded to Dark oak hive (III)!");
        assertPrinted(run("give Alex AMETHYST_SHARD 16", "click Alex 22"), "upgraded to Amethyst hive (IV)!");
        // A click at tier IV takes nothing: 4 wax remain and no planks or shards are left.
        out = run("click Alex 22", "inv Alex");
        assertPrinted(out, "[Alex] This hive is already at the highest tier.");
        assertPrinted(out, "HONEYCOMB x4 \"Wax\"");
        assertNotPrinted(out, "PLANKS");
        assertNotPrinted(out, "AMETHYST");
        assertEquals(HiveTier.IV, hive().tier());
    }

    @Test
    void disabledUpgradesAreRefused() throws Exception {
        // Upgrades are switched off in the config.
        startEn("upgrade:\n  enabled: false");
        claim();
        give("Alex", product(ProductType.WAX, 8));
        List<String> out = run("give Alex SPRUCE_PLANKS 16", "view Alex", "click Alex 22");
        // With upgrades off, slot 22 shows a barrier with the reason, even though the player holds
        // the items.
        assertPrinted(out, "22: BARRIER x1 \"No further upgrade\" [Hive upgrades are disabled.]");
        assertPrinted(out, "[Alex] Hive upgrades are disabled.");
        // The tier stays I.
        assertEquals(HiveTier.I, hive().tier());
    }
}

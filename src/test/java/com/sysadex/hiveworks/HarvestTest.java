/*
 * Covers the harvest paths on a claimed hive: a bottle or shears used on the block, the view's
 * button at slot 17, and direct calls into the hive manager. Honey is set through edit before each
 * harvest. The tests check the bottles or combs made, the honey left over, the quality name from
 * flowers, purity and pollen, byproducts from frames and mode, stings, and the leaderboard line.
 */
package com.sysadex.hiveworks;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.function.Consumer;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.Damageable;
import org.junit.jupiter.api.Test;

import com.sysadex.hiveworks.bee.Genes;
import com.sysadex.hiveworks.hive.FrameSlot;
import com.sysadex.hiveworks.hive.FrameType;
import com.sysadex.hiveworks.hive.HiveData;
import com.sysadex.hiveworks.hive.HiveMode;
import com.sysadex.hiveworks.hive.HiveTier;
import com.sysadex.hiveworks.product.ProductType;

/** Harvest (bottle, shears, the view's button) and pollen. */
class HarvestTest extends HiveTestSupport {

    @Test
    void bottleShearsAndButtonHarvestWholeLevelsAndRecordTheLeaderboard() throws Exception {
        startEn("sting:\n  enabled: false");
        claim();
        addBees(HIVE, 3);
        run("close Alex", "setblock world 4 65 4 DANDELION", "setblock world 5 65 4 POPPY", "setblock world 2 65 4 ALLIUM");
        // 3.7 honey holds three whole levels, so three bottles come out and 0.7 remains.
        edit(hive -> hive.setHoney(3.7));
        hand("Alex", new ItemStack(Material.GLASS_BOTTLE, 2));
        assertPrinted(run("use Alex world 3 65 3"), "[Alex] Harvested 3 bottle(s) of Good honey.");
        assertEquals(0.7, hive().honey(), 1e-9);
        List<String> out = run("inv Alex");
        assertPrinted(out, "8: GLASS_BOTTLE x1");
        assertPrinted(out, "HONEY_BOTTLE x3 \"Good honey\"");
        assertPrinted(run("Alex: hive top"), "[Alex] 1. Alex - 3 honey, 1 harvests, 0 legendary");
        // Shears cut combs instead, and wear.
        edit(hive -> hive.setHoney(2.0));
        hand("Alex", new ItemStack(Material.SHEARS));
        // Shears take whole levels as combs, so 2.0 gives two combs, and the shears gain one point
        // of damage.
        assertPrinted(run("use Alex world 3 65 3"), "[Alex] Cut 2 honeycomb(s) from the hive.");
        assertPrinted(run("inv Alex"), "HONEYCOMB x2 \"Honeycomb\"");
        assertEquals(1, ((Damageable) player("Alex").getInventory().getItemInMainHand().getItemMeta()).getDamage());
        // The view's harvest button; then the hive is empty.
        edit(hive -> hive.setHoney(1.5));
        hand("Alex", null);
        // Opening the view with an empty hand and clicking slot 17 harvests the one full level in
        // 1.5. The 0.5 left is too little for the second click.
        assertPrinted(run("use Alex world 3 65 3", "click Alex 17"), "[Alex] Harvested 1 bottle(s) of Good honey.");
        assertPrinted(run("click Alex 17"), "[Alex] There's no full level of honey in the hive yet.");
        run("join Bob");
        hand("Bob", new ItemStack(Material.GLASS_BOTTLE));
        edit(hive -> hive.setHoney(1.0));
        // Bob is not the owner, so the harvest is refused even though he holds a bottle and a full
        // level is present.
        assertPrinted(run("use Bob world 3 65 3"), "[Bob] This hive belongs to another player.");
    }

    @Test
    void qualityComesFromFlowersAndPurityAndPollenRaisesOnlyTheNextHarvest() throws Exception {
        startEn("sting:\n  enabled: false", "pollen:\n  bonus: 0.2");
        claim();
        addBees(HIVE, 1);
        run("close Alex");
        // Five species with a rare one score 0.6, purity 60 adds 0.09: elite.
        String[] flowers = {"DANDELION", "POPPY", "ALLIUM", "CORNFLOWER", "TORCHFLOWER"};
        for (int i = 0; i < flowers.length; i++) {
            // This places the five flowers in a row at x -1 to 3, z 5.
            run("setblock world " + (i - 1) + " 65 5 " + flowers[i]);
        }
        hand("Alex", product(ProductType.POLLEN, 2));
        List<String> out = run("use Alex world 3 65 3", "inv Alex");
        assertPrinted(out, "[Alex] Pollen applied: +0.20 to the quality of the next harvest.");
        assertPrinted(out, "YELLOW_DYE x1 \"Pollen\"");
        hand("Alex", new ItemStack(Material.GLASS_BOTTLE, 2));
        edit(hive -> hive.setHoney(1.0));
        // The 0.20 pollen bonus lifts this harvest from Elite to Legendary and is then used up, so
        // the next harvest drops back to Elite.
        assertPrinted(run("use Alex world 3 65 3"), "of Legendary honey.");
        edit(hive -> hive.setHoney(1.0));
        assertPrinted(run("use Alex world 3 65 3"), "of Elite honey.");
        assertPrinted(run("Alex: hive top"), "2 harvests, 1 legendary");
    }

    @Test
    void byproductsComeFromPropolisAndRoyalFramesAndCollectionMode() throws Exception {
        startEn("sting:\n  enabled: false");
        claim();
        addBees(HIVE, 1);
        edit(hive -> hive.setTier(HiveTier.IV));
        // Fifty harvests are run, and the frames are reset to 9 uses before each one, so they
        // never wear out during the loop.
        harvest(50, hive -> {
            hive.setFrame(0, new FrameSlot(FrameType.PROPOLIS, 9));
            hive.setFrame(1, new FrameSlot(FrameType.PROPOLIS, 9));
            hive.setFrame(2, new FrameSlot(FrameType.ROYAL, 9));
            hive.setFrame(3, new FrameSlot(FrameType.ROYAL, 9));
        });
        List<String> out = run("inv Alex");
        assertPrinted(out, "GREEN_DYE");
        assertPrinted(out, "\"Royal jelly\"");
        assertNotPrinted(out, "\"Pollen\"");
        harvest(1, hive -> hive.setMode(HiveMode.COLLECTION));
        assertPrinted(run("inv Alex"), "YELLOW_DYE x1 \"Pollen\"");
    }

    @Test
    void stingsFollowTemperFramesAndSmokerButNeverInCreative() throws Exception {
        startEn("sting:\n  base-chance: 1.0");
        claim();
        addBee(HIVE, 0, "meadow", new Genes(50, 50, 50, 100), 60);
        // A base-chance of 1.0 makes each of the three harvests sting.
        assertEquals(3, harvest(3, hive -> { }));
        // From the default 20 health, three stings leave 14, so each sting takes 2.
        assertEquals(14.0, player("Alex").getHealth(), 1e-9);
        run("gamemode Alex creative");
        assertEquals(0, harvest(5, hive -> { }));
        // Two propolis frames take 90% off and a smoker halves the rest: 5%.
        run("gamemode Alex survival");
        give("Alex", server.call(() -> plugin().itemFactory().smoker()));
        edit(hive -> hive.setTier(HiveTier.II));
        // At a 5% chance, twenty harvests give about one sting on average, and the bound of 7
        // leaves room for chance.
        assertTrue(harvest(20, hive -> {
            hive.setFrame(0, new FrameSlot(FrameType.PROPOLIS, 9));
            hive.setFrame(1, new FrameSlot(FrameType.PROPOLIS, 9));
        }) < 7);
    }

    /** Harvests one level as Alex (what a bottle click does) n times, the hive set up before each; returns the stings. */
    private long harvest(int times, Consumer<HiveData> setUp) {
        // The output size is recorded first, so only lines printed during these harvests are
        // searched for stings.
        int from = server.output().size();
        for (int i = 0; i < times; i++) {
            // Before each harvest the setup runs, then honey is set to exactly one level and the
            // queen's cycles to 40.
            edit(hive -> {
                setUp.accept(hive);
                hive.setHoney(1.0);
                hive.setQueenCycles(40);
            });
            // This calls the hive manager directly for Alex instead of clicking.
            server.call(() -> plugin().hives().harvest(player("Alex"), hive()));
        }
        List<String> out = server.output();
        return count(out.subList(from, out.size()), "Ouch!");
    }
}

/*
 * Drives frame handling on the test server. Frames given by admin command are clicked from the
 * player's inventory into the hive view's frame slots and taken back out, showing the uses they
 * have left. Hive state is set directly through edit, and a bottle harvest then checks how each
 * frame loses a use and what frames do to max honey, speed and honey quality.
 */
package com.sysadex.hiveworks;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

import com.sysadex.hiveworks.hive.FrameSlot;
import com.sysadex.hiveworks.hive.FrameType;
import com.sysadex.hiveworks.hive.HiveTier;

/** Frames in the tier's frame slots, their wear per harvest and their effects. */
class FrameTest extends HiveTestSupport {

    @Test
    void framesGoIntoTheTiersSlotsAndComeOutWithTheirUses() throws Exception {
        startEn();
        claim();
        run("Alex: hive admin give frame wax 2");
        // The view has 45 slots, so raw slot 45 is the first slot of Alex's own inventory, which
        // holds the two wax frames. Clicking it lifts both, and clicking frame slot 18 installs
        // one, leaving one on the cursor.
        List<String> out = run("click Alex 45", "click Alex 18");
        assertPrinted(out, "[Alex] Frame installed: Wax frame.");
        assertPrinted(out, "cursor: HONEYCOMB x1 \"Wax frame\"");
        assertEquals(new FrameSlot(FrameType.WAX, 32), hive().frame(0));
        // Tier I has one frame slot; the second stays shut.
        out = run("click Alex 45", "click Alex 19");
        assertPrinted(out, "Alex clicked slot 19 (cancelled); cursor: HONEYCOMB x1 \"Wax frame\"");
        assertNull(hive().frame(1));
        // A frame worn down to 5 uses comes out showing Uses 5/32, the 32 being what it had when
        // newly installed.
        edit(hive -> hive.setFrame(0, new FrameSlot(FrameType.WAX, 5)));
        cursor("Alex", null);
        out = run("click Alex 18");
        assertPrinted(out, "[Alex] You took the frame out.");
        assertPrinted(out, "cursor: HONEYCOMB x1 \"Wax frame\" [Uses: 5/32 | Effect: +1 max honey]");
        assertNull(hive().frame(0));
    }

    @Test
    void eachHarvestWearsEveryFrameAndASpentFrameVanishes() throws Exception {
        startEn();
        claim();
        addBees(HIVE, 1);
        edit(hive -> {
            hive.setTier(HiveTier.II);
            // With one use left, the next harvest spends it and the frame is removed, while the
            // honey frame goes from 5 to 4.
            hive.setFrame(0, new FrameSlot(FrameType.WAX, 1));
            hive.setFrame(1, new FrameSlot(FrameType.HONEY, 5));
            hive.setHoney(2.0);
        });
        hand("Alex", new ItemStack(Material.GLASS_BOTTLE));
        // This closes the view that claim opened, and then the bottle use takes both full levels
        // of the 2.0 honey.
        assertPrinted(run("close Alex", "use Alex world 3 65 3"), "[Alex] Harvested 2 bottle(s)");
        assertNull(hive().frame(0));
        assertEquals(new FrameSlot(FrameType.HONEY, 4), hive().frame(1));
    }

    @Test
    void framesRaiseMaxHoneySpeedAndQuality() throws Exception {
        startEn();
        claim();
        addBees(HIVE, 1);
        assertEquals(5, hive().honeyMax());
        // This is the baseline speed with one bee, no flowers, daytime and clear weather at tier
        // I. Below, 0.303 × 1.1 × 1.25 gives 0.416625.
        assertEquals(0.303, speed(0, false, false), 1e-9);
        edit(hive -> {
            hive.setTier(HiveTier.IV);
            hive.setFrame(0, new FrameSlot(FrameType.WAX, 9));
            hive.setFrame(1, new FrameSlot(FrameType.HONEY, 9));
        });
        assertEquals(6, hive().honeyMax());
        // Tier IV adds 10%, the honey frame 25%.
        assertEquals(0.303 * 1.1 * 1.25, speed(0, false, false), 1e-9);
        edit(hive -> {
            for (int slot = 0; slot < 4; slot++) {
                hive.setFrame(slot, new FrameSlot(FrameType.WAX, 9));
            }
        });
        assertEquals(8, hive().honeyMax());
        // Purity 60 alone scores 0.09 plus 0.10 for tier IV (ordinary); four amethyst frames add
        // 0.25 by weight and 0.32 by bonus: 0.76, elite.
        hand("Alex", new ItemStack(Material.GLASS_BOTTLE, 2));
        // One level of honey makes exactly one bottle, so the quality name comes from a single
        // harvest.
        edit(hive -> hive.setHoney(1.0));
        assertPrinted(run("close Alex", "use Alex world 3 65 3"), "bottle(s) of Ordinary honey");
        edit(hive -> {
            for (int slot = 0; slot < 4; slot++) {
                hive.setFrame(slot, new FrameSlot(FrameType.AMETHYST, 9));
            }
            hive.setHoney(1.0);
        });
        // The view is already closed, so only the use runs. Honey was reset to one level in the
        // same edit.
        assertPrinted(run("use Alex world 3 65 3"), "bottle(s) of Elite honey");
    }
}

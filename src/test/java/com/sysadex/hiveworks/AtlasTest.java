/*
 * Opens the 54-slot atlas view for a new player, where unknown species show as grey panes with
 * biome hints and rewards are locked. It then houses a queen so that one species is found, and
 * checks that the one-species reward can be claimed exactly once while the next reward stays
 * locked.
 */
package com.sysadex.hiveworks;

import java.util.List;

import org.junit.jupiter.api.Test;

/** The atlas view shows discoveries and hands out each reached reward once. */
class AtlasTest extends JobTestSupport {

    @Test
    void showsFindsAndHintsAndGivesAReachedRewardOnce() throws Exception {
        startEn();
        run("join Alex op");
        List<String> out = run("Alex: hive atlas", "view Alex");
        assertPrinted(out, "view of Alex: \"Beekeeper's atlas\" (54 slots)");
        assertPrinted(out, "10: GRAY_STAINED_GLASS_PANE x1 \"Unknown species\" [Lives in: plains]");
        assertPrinted(out, "21: GRAY_STAINED_GLASS_PANE x1 \"Unknown species\" [Lives in: nether_wastes]");
        assertPrinted(out, "45: GRAY_DYE x1 \"Reward for 1 species\" [Find 1 species to unlock]");
        assertPrinted(out, "48: GRAY_DYE x1 \"Reward for 12 species\"");
        assertPrinted(out, "49: BOOK x1 \"Species found: 0/12\"");
        // A locked reward gives nothing, and the inventory check right after confirms that no Wax
        // arrived.
        assertPrinted(run("click Alex 45"), "[Alex] You haven't found enough species for this reward yet.");
        assertNotPrinted(run("inv Alex"), "Wax");

        // A bee put into a hive records its species.
        run("close Alex");
        hiveWithQueen("Alex", 3, 3);
        out = run("Alex: hive atlas", "view Alex");
        assertPrinted(out, "10: GLASS_BOTTLE x1 \"Meadow Bee (jar)\" [Species: Meadow Bee");
        assertPrinted(out, "45: CHEST x1 \"Reward for 1 species\" [Click to claim]");
        assertPrinted(out, "49: BOOK x1 \"Species found: 1/12\"");

        // Claiming pays four Wax honeycombs; the unchanged x4 after the second click and the click
        // on slot 46 proves that no further payout happened.
        assertPrinted(run("click Alex 45"), "[Alex] Reward claimed: Reward for 1 species");
        assertPrinted(run("inv Alex"), "HONEYCOMB x4 \"Wax\"");
        assertPrinted(run("view Alex"), "45: LIME_DYE x1 \"Reward for 1 species\" [Claimed]");
        assertPrinted(run("click Alex 45"), "[Alex] You have already claimed this reward.");
        // Slot 46 holds the next reward tier, which is still out of reach with one species.
        assertPrinted(run("click Alex 46"), "[Alex] You haven't found enough species for this reward yet.");
        assertPrinted(run("inv Alex"), "HONEYCOMB x4 \"Wax\"");
        assertPrinted(run("/hive atlas"), "[console] Only a player can do that.");
    }
}

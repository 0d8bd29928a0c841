package com.sysadex.hiveworks;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

/** An empty-handed right-click on a BEEHIVE or BEE_NEST claims it for the player, with its refusals. */
class HiveCreateTest extends HiveTestSupport {

    @Test
    void emptyHandedRightClickClaimsTheNestAndOpensItsView() throws Exception {
        startEn();
        List<String> out = run("join Alex op", "setblock world 3 65 3 BEE_NEST", "hold Alex 8",
                "use Alex world 3 65 3", "view Alex");
        assertPrinted(out, "[Alex] Hive claimed! Bees: 0/3. Put bee jars into it.");
        assertPrinted(out, "view of Alex: \"Oak hive (I)\" (45 slots)");
        assertEquals(player("Alex").getUniqueId(), hive().owner());
        // Clicking it again opens the same hive without a second claim.
        out = run("close Alex", "use Alex world 3 65 3", "view Alex");
        assertNotPrinted(out, "Hive claimed");
        assertPrinted(out, "Owner: Alex");
        assertEquals(1, server.call(() -> plugin().hives().count()));
    }

    @Test
    void refusesBlacklistedWorldsLimitsMissingPermissionAndOtherOwners() throws Exception {
        startEn("limits:\n  hives-per-player: 1\n  hives-per-chunk: 2", "worlds:\n  blacklist: [World_Nether]");
        run("join Bob", "join Cy", "join Dee", "setblock world 3 65 3 BEEHIVE", "setblock world 5 65 3 BEEHIVE",
                "setblock world 7 65 3 BEEHIVE", "setblock world 20 65 3 BEEHIVE", "setblock world_nether 3 41 3 BEEHIVE");
        assertPrinted(run("use Bob world 3 65 3", "close Bob"), "[Bob] Hive claimed!");
        // The player's own limit, raised by hiveworks.limit.N.
        assertPrinted(run("use Bob world 5 65 3"), "[Bob] Hive limit reached: 1.");
        run("perm Bob hiveworks.limit.3");
        assertPrinted(run("use Bob world 5 65 3", "close Bob"), "[Bob] Hive claimed!");
        // Two hives already stand in chunk 0,0.
        assertPrinted(run("use Bob world 7 65 3"), "[Bob] Hive limit reached: 2.");
        assertPrinted(run("use Bob world 20 65 3", "close Bob"), "[Bob] Hive claimed!");
        // The blacklist ignores case; hiveworks.bypass.world lifts it.
        assertPrinted(run("use Cy world_nether 3 41 3"), "[Cy] Hives can't be set up in this world.");
        run("perm Cy hiveworks.bypass.world");
        assertPrinted(run("use Cy world_nether 3 41 3", "close Cy"), "[Cy] Hive claimed!");
        // Without hiveworks.use nothing is claimed and the vanilla use goes ahead.
        List<String> out = run("perm Dee -hiveworks.use", "use Dee world 7 65 3");
        assertPrinted(out, "[Dee] You don't have permission to do that.");
        assertNotPrinted(out, "(cancelled)");
        out = run("use Cy world 3 65 3", "view Cy");
        assertPrinted(out, "[Cy] This hive belongs to another player.");
        assertPrinted(out, "view of Cy: none open");
        assertNull(hive("world:7:65:3"));
        assertEquals(4, server.call(() -> plugin().hives().count()));
    }
}

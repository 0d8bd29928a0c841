/*
 * Breaks a claimed hive as a stranger, as its owner and as an admin, with its contents and mode
 * set up beforehand through edit. It checks the drops in the output, the entities left in the
 * world, and that the hive is gone from both the manager and storage.
 */
package com.sysadex.hiveworks;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.sysadex.hiveworks.hive.FrameSlot;
import com.sysadex.hiveworks.hive.FrameType;
import com.sysadex.hiveworks.hive.HiveMode;

/** Breaking a hive: refused to other players; the owner's break drops its contents and removes it. */
class HiveBreakTest extends HiveTestSupport {

    @Test
    void ownersBreakDropsTheContentsAndRemovesHiveDisplayAndGuards() throws Exception {
        startEn(FAST, "visuals:\n  custom-hive-model: true", "guard:\n  interval-seconds: 1");
        claim();
        addBees(HIVE, 2);
        edit(hive -> {
            hive.setFrame(0, new FrameSlot(FrameType.WAX, 7));
            hive.setHoney(3.6);
            hive.setMode(HiveMode.GUARD);
        });
        run("close Alex", "summon Monster world 6 65 6", "join Bob");
        // This waits until the custom model's item display has appeared, so that its removal on
        // break can be checked.
        await(8, () -> server.server().getWorld("world").getEntities().stream()
                .anyMatch(entity -> entity.getClass().getSimpleName().equals("ItemDisplay")));
        // Guard mode with a monster nearby has put two guard bees in the world by this point.
        assertEquals(2L, count(run("entities"), " Bee "));
        List<String> out = run("break Bob world 3 65 3", "block world 3 65 3");
        assertPrinted(out, "[Bob] This hive belongs to another player.");
        assertPrinted(out, "Bob could not break BEEHIVE");
        out = run("break Alex world 3 65 3");
        assertPrinted(out, "drop world 3.5 65.5 3.5 GLASS_BOTTLE x1 Queen: Meadow Bee");
        assertPrinted(out, "drop world 3.5 65.5 3.5 GLASS_BOTTLE x1 Meadow Bee (jar)");
        assertPrinted(out, "drop world 3.5 65.5 3.5 HONEYCOMB x1 Wax frame");
        // The 3.6 honey drops as three bottles, and the queen, the worker and the wax frame each
        // drop as their own item.
        assertPrinted(out, "drop world 3.5 65.5 3.5 HONEY_BOTTLE x3 Ordinary honey");
        out = run("entities");
        assertNotPrinted(out, "ItemDisplay");
        assertNotPrinted(out, " Bee ");
        assertPrinted(out, "Monster");
        assertNull(hive());
        // The hive is gone from storage as well as from the manager in memory.
        assertTrue(server.call(() -> plugin().storage().loadAll().isEmpty()));
    }

    @Test
    void withoutDropContentsOnBreakNothingDropsAndTheRaidEnds() throws Exception {
        startEn("hive:\n  drop-contents-on-break: false", "raid:\n  chance: 1.0\n  bear-chance: 0.0");
        // Bob claims this hive, so Alex can break it only as an op.
        run("join Bob", "setblock world 3 65 3 BEEHIVE", "hold Bob 8", "use Bob world 3 65 3", "close Bob", "join Alex op");
        addBees(HIVE, 1);
        edit(hive -> hive.setHoney(3.0));
        run("time world night");
        // At night, with raid chance 1.0 and bear chance 0, a fox raid starts on the hive.
        await(8, () -> server.server().getWorld("world").getEntities().stream()
                .anyMatch(entity -> entity.getClass().getSimpleName().equals("Fox")));
        // An admin may break any hive.
        List<String> out = run("break Alex world 3 65 3");
        assertPrinted(out, "Alex broke BEEHIVE");
        assertNotPrinted(out, "drop ");
        assertNull(hive());
        assertNotPrinted(run("entities"), "Fox");
    }
}

/*
 * Drives the 45-slot hive view through player commands and clicks. It checks that the nearest hive
 * is found by distance, what the icons show after a refresh, and that the per-player refresh task
 * ends on close. Raw slots from 45 up belong to the player's own inventory, where shift and double
 * clicks must not move items into or out of the view.
 */
package com.sysadex.hiveworks;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

import com.sysadex.hiveworks.gui.HiveGui;

/** The 45-slot hive view, opened by /hive (nearest hive within 6 blocks) or a right-click, refreshed every second. */
class HiveViewTest extends HiveTestSupport {

    @Test
    void hiveCommandOpensTheNearestHiveWithinSixBlocks() throws Exception {
        startEn();
        claim();
        // The hive block's centre is at x 3.5. From x 10 the distance is 6.5, beyond six blocks,
        // and from x 9 it is 5.5, within range.
        run("close Alex", "tp Alex world 10 65 3.5");
        List<String> out = run("Alex: hive", "view Alex");
        assertPrinted(out, "[Alex] No hive found nearby.");
        assertPrinted(out, "view of Alex: none open");
        out = run("tp Alex world 9 65 3.5", "Alex: hive", "view Alex");
        assertPrinted(out, "view of Alex: \"Oak hive (I)\" (45 slots)");
        assertPrinted(out, "44: BARRIER x1 \"Close\"");
        assertPrinted(out, "30: IRON_SWORD x1 \"Guard\"");
    }

    @Test
    void viewShowsTheHiveRefreshesEverySecondAndStopsWhenClosed() throws Exception {
        startEn();
        claim();
        addBees(HIVE, 1);
        edit(hive -> hive.setHoney(2.5));
        // Waiting 25 ticks lets at least one one-second refresh pass, so the view shows honey 2.5.
        server.waitTicks(25);
        List<String> out = run("view Alex");
        assertPrinted(out, "0: BOOK x1 \"Oak hive (I)\" [Owner: Alex | Bees: 1/3 | Frames: 0/1 | Flowers: 0 (0 species)"
                + " | Honey: 2.50/5 (50%) | Speed: x0.30 | Next level in 7 min | Now: day (night and rain x0.50) | Mode: Apiary]");
        // Honey 2.5 fills level 2 and leaves level 3 half full.
        assertPrinted(out, "2: HONEY_BOTTLE x1 \"Honey level 2/5\" [Filled]");
        assertPrinted(out, "3: GLASS_BOTTLE x1 \"Honey level 3/5\" [Filling: 50%]");
        assertPrinted(out, "9: GLASS_BOTTLE x1 \"Meadow Bee (jar)\" [★ Queen of the hive");
        assertPrinted(out, "15: HONEYCOMB x1 \"Queen\" [Species: Meadow Bee | Cycles: 40/80");
        assertPrinted(out, "12: GRAY_STAINED_GLASS_PANE");
        // The map is read live, so the same reference shows the task removed after close.
        Map<?, ?> tasks = refreshTasks();
        assertTrue(tasks.containsKey(player("Alex").getUniqueId()));
        run("close Alex");
        assertFalse(tasks.containsKey(player("Alex").getUniqueId()));
    }

    @Test
    void shiftAndDoubleClicksInTheOwnInventoryMoveNothingIntoOrOutOfTheViews() throws Exception {
        startEn();
        claim();
        addBees(HIVE, 1);
        // A copy of a jar whose bee is in the hive stacks with the view's icon for it.
        ItemStack jar = bee("meadow");
        cursor("Alex", jar.clone());
        // This puts a jar in bee slot 10, so the view holds an icon that a matching jar could
        // stack with.
        run("click Alex 10");
        give("Alex", jar.clone());
        List<String> out = run("click Alex 45 shift", "view Alex");
        assertPrinted(out, "Alex clicked slot 45 (cancelled)");
        assertPrinted(out, "10: GLASS_BOTTLE x1 \"Meadow Bee (jar)\"");
        assertPrinted(run("inv Alex"), "0: GLASS_BOTTLE x1 \"Meadow Bee (jar)\"");
        cursor("Alex", jar.clone());
        // A double click would gather matching items onto the cursor, including the view's jar
        // icon. It is cancelled, and slot 10 keeps its single jar.
        out = run("click Alex 46 double", "view Alex");
        assertPrinted(out, "Alex clicked slot 46 (cancelled); cursor: GLASS_BOTTLE x1");
        assertPrinted(out, "10: GLASS_BOTTLE x1 \"Meadow Bee (jar)\"");
        assertPrinted(run("close Alex", "Alex: hive atlas", "click Alex 54 shift"), "Alex clicked slot 54 (cancelled)");
    }

    private static Map<?, ?> refreshTasks() throws Exception {
        // TASKS is a private static field, so reflection reads it with a null instance.
        Field field = HiveGui.class.getDeclaredField("TASKS");
        field.setAccessible(true);
        return (Map<?, ?>) field.get(null);
    }
}

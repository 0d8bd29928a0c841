/*
 * Drives a hive's queen entirely through console lines run against the started server. Each test
 * starts with English messages, claims a hive, then checks the chat lines it printed and the
 * stored hive state read back through hive(). Cycles are the number under test: a new queen brings
 * 40, royal jelly adds 20 up to 80, and each harvest spends one.
 */
package com.sysadex.hiveworks;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

import com.sysadex.hiveworks.product.ProductType;

/** Installing, feeding and removing the queen, and her cycles running out on harvests. */
class QueenTest extends HiveTestSupport {

    @Test
    void queenInstallsByRightClickAndByTheQueenSlotAndTheOldOneComesBack() throws Exception {
        startEn();
        claim();
        // Closing the view first keeps the later "use" a plain right-click on the hive block; slot
        // 0 holds the first given queen, the forest one.
        run("close Alex", "Alex: hive admin give queen forest", "Alex: hive admin give queen meadow", "hold Alex 0");
        assertPrinted(run("use Alex world 3 65 3"), "[Alex] Queen installed: Forest Bee.");
        // The queen item is consumed from the inventory on install.
        assertNotPrinted(run("inv Alex"), "Queen: Forest Bee");
        assertEquals("forest", hive().queen().speciesId());
        assertEquals(40, hive().queenCycles());
        // Slot 8 is held for the second right-click; clicks 46 then 15 go through the hive view to
        // the queen slot.
        List<String> out = run("hold Alex 8", "use Alex world 3 65 3", "click Alex 46", "click Alex 15", "inv Alex");
        assertPrinted(out, "[Alex] New queen: Meadow Bee. The old queen is back in your inventory.");
        // The displaced forest queen lands in slot 0, the slot her own install emptied.
        assertPrinted(out, "0: GLASS_BOTTLE x1 \"Queen: Forest Bee\"");
        assertEquals("meadow", hive().queen().speciesId());
        // Swapping queens leaves one occupied bee, so the new queen replaces the old one rather
        // than adding a bee.
        assertEquals(1, hive().occupiedBees());
    }

    @Test
    void royalJellyFeedsHerUpToTheCapAndAnEmptyHandTakesHerOut() throws Exception {
        startEn();
        claim();
        cursor("Alex", product(ProductType.ROYAL_JELLY, 3));
        List<String> out = run("click Alex 15");
        assertPrinted(out, "[Alex] This hive has no queen to feed.");
        // Refused feeding keeps the whole stack of 3 on the cursor.
        assertPrinted(out, "cursor: HONEY_BOTTLE x3 \"Royal jelly\"");
        addBees(HIVE, 1);
        cursor("Alex", product(ProductType.ROYAL_JELLY, 3));
        out = run("click Alex 15");
        // One jelly is taken (3 to 2) and adds 20 cycles, giving 60 of 80.
        assertPrinted(out, "[Alex] The queen is fed: 60/80 cycles.");
        assertPrinted(out, "cursor: HONEY_BOTTLE x2 \"Royal jelly\"");
        // On her bee slot the jelly feeds her too; the view comes back with the cursor in the inventory.
        cursor("Alex", product(ProductType.ROYAL_JELLY, 2));
        assertPrinted(run("click Alex 9"), "[Alex] The queen is fed: 80/80 cycles.");
        cursor("Alex", product(ProductType.ROYAL_JELLY, 1));
        out = run("click Alex 15");
        // At the cap nothing is consumed: the single jelly stays on the cursor.
        assertPrinted(out, "[Alex] The queen is already full.");
        assertPrinted(out, "cursor: HONEY_BOTTLE x1 \"Royal jelly\"");
        cursor("Alex", new ItemStack(Material.DIRT));
        assertPrinted(run("click Alex 15"), "[Alex] Feed the queen with royal jelly, or take her out with an empty hand.");
        cursor("Alex", null);
        out = run("click Alex 15");
        assertPrinted(out, "[Alex] You took the queen out of the hive.");
        assertPrinted(out, "cursor: GLASS_BOTTLE x1 \"Queen: Meadow Bee\"");
        assertFalse(hive().hasQueen());
    }

    @Test
    void eachHarvestCostsACycleAndTheQueenDiesAtZero() throws Exception {
        startEn();
        claim();
        addBees(HIVE, 2);
        edit(hive -> {
            hive.setQueenCycles(2);
            hive.setHoney(2.0);
        });
        hand("Alex", new ItemStack(Material.GLASS_BOTTLE, 4));
        List<String> out = run("close Alex", "use Alex world 3 65 3");
        assertPrinted(out, "[Alex] Harvested 2 bottle(s)");
        assertNotPrinted(out, "died");
        assertEquals(1, hive().queenCycles());
        edit(hive -> hive.setHoney(1.0));
        // With one cycle left, the next harvest brings her to zero and she dies.
        assertPrinted(run("use Alex world 3 65 3"), "[Alex] The queen of the hive has died. Appoint a new one.");
        assertFalse(hive().hasQueen());
        // Her death drops the occupied count from 2 to 1.
        assertEquals(1, hive().occupiedBees());
    }
}

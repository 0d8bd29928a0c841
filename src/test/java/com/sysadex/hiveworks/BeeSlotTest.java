/*
 * Exercises the hive view's bee slots through simulated clicks and drags. A first jar makes its
 * bee the queen, later jars join as workers, and an empty hand takes bees back out as jars or as a
 * queen item. Wrong items, unknown species, an already housed bee, locked slots and a full
 * queenless hive are refused with the cursor left unchanged.
 */
package com.sysadex.hiveworks;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.Test;

import com.sysadex.hiveworks.item.PdcKeys;

/** Bee jars in and out of the view's bee slots, with the refusals and the one-slot drag. */
class BeeSlotTest extends HiveTestSupport {

    @Test
    void jarGoesInFirstBeeBecomesQueenAndBeesComeBackOut() throws Exception {
        startEn();
        claim();
        run("Alex: hive admin give bee meadow 2");
        // The first click picks up a given jar and the second drops it on bee slot 9; the event is
        // cancelled yet the cursor ends empty, so the plugin moves the jar itself.
        List<String> out = run("click Alex 45", "click Alex 9");
        assertPrinted(out, "[Alex] Meadow Bee is now the queen of the hive.");
        assertPrinted(out, "Alex clicked slot 9 (cancelled); cursor: empty");
        assertPrinted(run("click Alex 46", "click Alex 10"), "[Alex] The bee has moved into the hive.");
        assertNotPrinted(run("inv Alex"), "Meadow Bee (jar)");
        assertEquals(2, hive().occupiedBees());
        // View slot 9 + i is bee index i, so the queen placed on slot 9 has index 0.
        assertEquals(0, hive().queenSlot());
        // An empty hand takes a bee back as a jar and the queen as a queen item.
        out = run("click Alex 10");
        assertPrinted(out, "[Alex] You took the bee out of the hive.");
        assertPrinted(out, "cursor: GLASS_BOTTLE x1 \"Meadow Bee (jar)\"");
        // The view is closed and reopened by using the hive block at 3 65 3 before the queen is
        // taken.
        out = run("close Alex", "use Alex world 3 65 3", "click Alex 9");
        assertPrinted(out, "[Alex] You took the queen out of the hive.");
        assertPrinted(out, "cursor: GLASS_BOTTLE x1 \"Queen: Meadow Bee\"");
        assertEquals(0, hive().occupiedBees());
        // A queen slot of -1 means the hive has no queen.
        assertEquals(-1, hive().queenSlot());
    }

    @Test
    void refusesWrongItemsUnknownSpeciesDuplicatesLockedSlotsAndAFullHive() throws Exception {
        startEn();
        claim();
        cursor("Alex", new ItemStack(Material.DIRT));
        assertPrinted(run("click Alex 9"), "[Alex] That item doesn't go here.");
        // A real meadow jar whose species tag is overwritten, so only the species lookup can fail.
        ItemStack ghost = bee("meadow");
        ItemMeta meta = ghost.getItemMeta();
        meta.getPersistentDataContainer().set(PdcKeys.SPECIES, PersistentDataType.STRING, "ghost");
        ghost.setItemMeta(meta);
        cursor("Alex", ghost);
        assertPrinted(run("click Alex 9"), "[Alex] Unknown bee species: ghost.");
        ItemStack jar = bee("meadow");
        // Both clones carry the same bee id, so the first one moves in and the second is refused
        // as a duplicate.
        cursor("Alex", jar.clone());
        run("click Alex 9");
        // The same bee (same id) cannot live in a hive twice.
        cursor("Alex", jar.clone());
        List<String> out = run("click Alex 10");
        assertPrinted(out, "[Alex] This bee already lives in a hive.");
        assertPrinted(out, "cursor: GLASS_BOTTLE x1 \"Meadow Bee (jar)\"");
        // Slots past the tier's three are locked: the click does nothing.
        out = run("click Alex 12");
        assertPrinted(out, "Alex clicked slot 12 (cancelled); cursor: GLASS_BOTTLE x1");
        // Slot 12 maps to index 3, one past the three slots of the starting tier, and it stays
        // empty.
        assertNull(hive().bee(3));
        // A queenless hive with every slot taken refuses a jar on the queen slot.
        addBees(HIVE, 3);
        edit(hive -> hive.setQueenSlot(-1));
        cursor("Alex", bee("forest"));
        out = run("click Alex 15");
        assertPrinted(out, "[Alex] There is no free bee slot in this hive.");
        // The count stays at 3, so the refused forest jar was not added anywhere.
        assertEquals(3, hive().occupiedBees());
    }

    @Test
    void oneSlotDragActsAsAClick() throws Exception {
        startEn();
        claim();
        cursor("Alex", bee("forest"));
        // A drag that covers only slot 10 is treated like a click there; the hive is empty, so the
        // forest bee lands at index 1 and becomes queen.
        List<String> out = run("drag Alex 10");
        assertPrinted(out, "[Alex] Forest Bee is now the queen of the hive.");
        assertPrinted(out, "cursor: empty");
        assertEquals("forest", hive().bee(1).speciesId());
        cursor("Alex", new ItemStack(Material.DIRT));
        out = run("drag Alex 11");
        assertPrinted(out, "[Alex] That item doesn't go here.");
        // After a refused drag, the dirt stays on the cursor.
        assertPrinted(out, "cursor: DIRT x1");
    }
}

/*
 * Covers breeding started by clicking slot 23 of the hive view. A start consumes royal cells and
 * sets a ready time from breeding.minutes; tickBreeding later places a child in a free slot and
 * records its species in the atlas. Each refusal and failure message is checked, and repeated
 * forced hatches show that rare children appear only at tier IV.
 */
package com.sysadex.hiveworks;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.sysadex.hiveworks.bee.Genes;
import com.sysadex.hiveworks.hive.BeeSlot;
import com.sysadex.hiveworks.hive.HiveData;
import com.sysadex.hiveworks.hive.HiveTier;
import com.sysadex.hiveworks.product.ProductType;

/** Breeding started from the view, hatched by the ticker, with its refusals and failures. */
class BreedingTest extends HiveTestSupport {

    @Test
    void breedingTakesARoyalCellAndTheTickerHatchesAChildIntoTheAtlas() throws Exception {
        startEn(FAST, "breeding:\n  minutes: 1");
        claim();
        addBee(HIVE, 0, "forest", new Genes(40, 40, 40, 40), 50);
        addBee(HIVE, 1, "meadow", new Genes(60, 60, 60, 60), 70);
        give("Alex", product(ProductType.ROYAL_CELL, 2));
        // Two royal cells are given and one remains afterwards, so a start costs one cell here.
        List<String> out = run("click Alex 23", "view Alex", "inv Alex");
        assertPrinted(out, "[Alex] Breeding has started. The young bee will hatch in 1 min.");
        assertPrinted(out, "23: TURTLE_EGG x1 \"Breeding\" [Parents: slots 1 and 2 | Ready in: ");
        assertPrinted(out, "HONEYCOMB x1 \"Royal cell\"");
        // The remaining time must fall within one minute (60000 ms), and the 5 s margin allows for
        // time spent between the start and the check.
        long readyAt = hive().breedReadyAt() - System.currentTimeMillis();
        assertTrue(readyAt > 55_000 && readyAt <= 60_000);
        // Restarting with the current time as the third argument makes the breeding due, so the
        // ticker hatches the child within the 8-second await instead of a full minute.
        edit(hive -> hive.startBreeding(0, 1, System.currentTimeMillis()));
        await(8, () -> plugin().hives().byKey(HIVE).occupiedBees() == 3);
        out = server.output();
        assertPrinted(out, "[Alex] A young bee has hatched: Forest Bee!");
        assertPrinted(out, "[Alex] New species in your atlas: Forest Bee!");
        BeeSlot child = hive().bee(2);
        assertEquals("forest", child.speciesId());
        // Purity is the parents' average; each gene comes from a parent, shifted by -5..+15.
        assertEquals(60, child.purity());
        assertTrue(child.genes().cold() >= 35 && child.genes().cold() <= 75);
        assertFalse(hive().breedingActive(System.currentTimeMillis()));
        assertTrue(server.call(() -> plugin().atlas().isDiscovered(player("Alex").getUniqueId(), "forest")));
    }

    @Test
    void refusalsAndFailures() throws Exception {
        startEn();
        claim();
        addBees(HIVE, 1);
        // With one bee, the parent check fails before the cost is looked at.
        assertPrinted(run("click Alex 23"), "[Alex] Breeding needs at least two bees in the hive.");
        addBee(HIVE, 1, "meadow", Genes.DEFAULT, 60);
        assertPrinted(run("click Alex 23"), "[Alex] You need 1 royal cell(s) to start breeding.");
        give("Alex", product(ProductType.ROYAL_CELL, 1));
        addBee(HIVE, 2, "meadow", Genes.DEFAULT, 60);
        // Slots 0, 1 and 2 now fill the tier's three slots, leaving none for a child.
        assertPrinted(run("click Alex 23"), "[Alex] There is no free bee slot for the young bee.");
        server.call(() -> plugin().hives().removeBee(hive(), 2));
        assertPrinted(run("click Alex 23"), "[Alex] Breeding has started.");
        assertPrinted(run("click Alex 23"), "[Alex] This hive is already breeding.");
        // A parent taken out before hatching fails the breeding.
        server.call(() -> plugin().hives().removeBee(hive(), 1));
        assertPrinted(hatch(), "[Alex] The breeding failed: a parent is no longer in the hive.");
        assertFalse(hive().breedingActive(System.currentTimeMillis()));
        // Slots filled meanwhile leave no room for the child.
        addBee(HIVE, 1, "meadow", Genes.DEFAULT, 60);
        addBee(HIVE, 2, "meadow", Genes.DEFAULT, 60);
        // The parents at 0 and 1 are present again, but slot 2 is refilled, so the forced hatch
        // finds no room.
        edit(hive -> hive.startBreeding(0, 1, 1));
        assertPrinted(hatch(), "[Alex] There is no free bee slot for the young bee.");
        Files.writeString(dir.resolve("plugins/HiveWorks/config.yml"), "locale: en\nbreeding:\n  enabled: false\n");
        server.call(() -> plugin().configManager().reload());
        // The rewritten config keeps the en locale, so the disabled message can be matched in
        // English after reload.
        assertPrinted(run("click Alex 23"), "[Alex] Breeding is disabled.");
    }

    @Test
    void onlyTierFourChildrenCanTurnRare() throws Exception {
        startEn();
        claim();
        addBees(HIVE, 2);
        assertEquals(0, rareChildren(30));
        edit(hive -> hive.setTier(HiveTier.IV));
        // The check is random, so 80 tries at tier IV are used to make at least one rare child
        // very likely, while 30 tries at the default tier must give none.
        assertTrue(rareChildren(80) > 0);
    }

    /**
     * Forces the current breeding due with the same parent slots and a ready time of 1, ticks once
     * on the server thread, and returns only the lines printed since the helper started.
     */
    private List<String> hatch() {
        int from = server.output().size();
        edit(hive -> hive.startBreeding(hive.breedSlotA(), hive.breedSlotB(), 1));
        server.call(() -> plugin().hives().tickBreeding(System.currentTimeMillis()));
        List<String> out = server.output();
        return out.subList(from, out.size());
    }

    /**
     * Runs the given number of forced hatches in one server-thread call, taking each child out of
     * slot 2 so the slot is free for the next round, and counts how many children belong to rare
     * species.
     */
    private int rareChildren(int tries) {
        return server.call(() -> {
            HiveData hive = hive();
            int rare = 0;
            for (int i = 0; i < tries; i++) {
                hive.startBreeding(0, 1, 1);
                plugin().hives().tickBreeding(System.currentTimeMillis());
                if (species(plugin().hives().removeBee(hive, 2).speciesId()).rare()) {
                    rare++;
                }
            }
            return rare;
        });
    }
}

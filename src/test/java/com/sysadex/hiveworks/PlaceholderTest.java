/*
 * Joins two players, claims two hives for Alex and asks PlaceholderAPI for every hiveworks
 * placeholder in one line. Totals come from all of the owner's hives. Queen cycles, tier and mode
 * come from the nearest own hive within 32 blocks, so a teleport changes only those fields.
 */
package com.sysadex.hiveworks;

import org.junit.jupiter.api.Test;

import com.sysadex.hiveworks.hive.HiveData;
import com.sysadex.hiveworks.hive.HiveMode;
import com.sysadex.hiveworks.hive.HiveTier;

/** %hiveworks_...% placeholders through PlaceholderAPI. */
class PlaceholderTest extends ServerTestBase {

    /**
     * HIVE_COUNT in capitals resolves to the same count as hives, and the unknown nope placeholder
     * is left as written.
     */
    private static final String ALL = "papi Alex %hiveworks_hives% %hiveworks_honey% %hiveworks_atlas% "
            + "%hiveworks_species_found% %hiveworks_species_total% %hiveworks_queen_cycles% "
            + "[%hiveworks_tier%] [%hiveworks_mode%] %hiveworks_HIVE_COUNT% %hiveworks_nope%";

    @Test
    void placeholdersReportTheOwnersHivesAtlasAndNearestHive() throws Exception {
        startEn();
        run("join Alex op", "join Bob");
        // Before any hive, 12 is the species total and the nearest-hive fields print empty.
        assertPrinted(run(ALL), "papi: 0 0.0 0 0 12 0 [] [] 0 %hiveworks_nope%");

        run("setblock world 3 65 3 BEEHIVE", "use Alex world 3 65 3", "close Alex",
                "setblock world 40 65 40 BEE_NEST", "tp Alex world 40 65 40", "use Alex world 40 65 40", "close Alex",
                "tp Alex world 0 65 0", "Alex: hive admin give queen meadow", "use Alex world 3 65 3");
        // Honey of 2.2 and 1.5 sums to the 3.7 reported; only the hive at x 3 becomes tier III in
        // POLLINATION mode.
        server.call(() -> {
            for (HiveData hive : plugin().hives().all()) {
                hive.setHoney(hive.pos().x() == 3 ? 2.2 : 1.5);
                if (hive.pos().x() == 3) {
                    hive.setTier(HiveTier.III);
                    hive.setMode(HiveMode.POLLINATION);
                }
            }
        });
        // The nearest own hive (within 32 blocks) gives the queen's cycles, tier and mode.
        assertPrinted(run(ALL), "papi: 2 3.7 1 1 12 40 [III] [pollination] 2 %hiveworks_nope%");
        // At 100 65 100 no own hive is within 32 blocks, so queen cycles read 0 and tier and mode
        // print empty while the totals stay.
        run("tp Alex world 100 65 100");
        assertPrinted(run(ALL), "papi: 2 3.7 1 1 12 0 [] [] 2 %hiveworks_nope%");
        // Bob owns nothing, so his counters are all zero.
        assertPrinted(run("papi Bob %hiveworks_hives% %hiveworks_honey% %hiveworks_atlas%"), "papi: 0 0.0 0");
    }
}

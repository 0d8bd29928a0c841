/*
 * Builds hive, apiary, atlas and player stats state, stops the server and checks that a fresh
 * start loads the same values from SQLite. It also writes an older schema by hand through JDBC and
 * checks that startup adds the absent columns and keeps the old rows. The describe helper flattens
 * one hive into a string, so whole states compare with a single assertEquals before and after a
 * restart.
 */
package com.sysadex.hiveworks;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.Test;

import com.sysadex.hiveworks.hive.HiveData;
import com.sysadex.hiveworks.hive.HiveTier;

/** Hives, apiaries, atlas and harvest stats survive a restart in SQLite; old databases migrate. */
class PersistenceTest extends ServerTestBase {

    /**
     * Offline-mode UUID for the name Alex, derived as Bukkit does from "OfflinePlayer:" plus the
     * name, so hand-written rows and expected owners match the player who joins.
     */
    private static final UUID ALEX = UUID.nameUUIDFromBytes("OfflinePlayer:Alex".getBytes(StandardCharsets.UTF_8));
    /**
     * Apiary thresholds met by the two hives, one poppy and four oak fences placed in the first
     * test.
     */
    private static final String APIARY = "apiary:\n  min-hives: 2\n  min-flowers: 1\n  min-fences: 4";

    /**
     * Takes the first hive whose x equals the argument and formats its owner, tier, mode, honey,
     * queen, pollen bonus, breeding, bees and frames; Locale.ROOT keeps the decimal point a dot,
     * so strings compare equal on any machine.
     */
    private String describe(int x) {
        return server.call(() -> {
            HiveData h = plugin().hives().all().stream().filter(d -> d.pos().x() == x).findFirst().orElseThrow();
            return String.format(Locale.ROOT, "%s %s %s %.1f queen=%d/%d pollen=%.2f breed=%d,%d@%d bees=%s frames=%s",
                    h.owner(), h.tier(), h.mode(), h.honey(), h.queenSlot(), h.queenCycles(), h.pollenBonus(),
                    h.breedSlotA(), h.breedSlotB(), h.breedReadyAt(), Arrays.toString(h.bees()), Arrays.toString(h.frames()));
        });
    }

    @Test
    void hivesApiariesAtlasAndStatsSurviveARestart() throws Exception {
        startEn(APIARY);
        run("join Alex op", "setblock world 3 65 3 BEEHIVE", "use Alex world 3 65 3", "close Alex",
                "setblock world 5 65 5 BEEHIVE", "use Alex world 5 65 5", "close Alex", "setblock world 1 65 1 POPPY",
                "setblock world -1 65 0 OAK_FENCE", "setblock world -1 65 1 OAK_FENCE",
                "setblock world -1 65 2 OAK_FENCE", "setblock world -1 65 3 OAK_FENCE");
        assertPrinted(run("Alex: hive apiary create Sunny"), "[Alex] Apiary Sunny created with 2 hive(s).");
        // Two bees (the first becomes queen), a frame and COLLECTION mode through the hive view.
        run("Alex: hive admin give bee meadow 2", "Alex: hive admin give frame honey", "hold Alex 8",
                "use Alex world 3 65 3", "click Alex 45", "click Alex 9", "click Alex 46", "click Alex 10",
                "click Alex 47", "click Alex 18", "click Alex 29", "close Alex");
        // Breeding ends an hour ahead, so it is still pending across the restart and its timestamp
        // must come back unchanged.
        long readyAt = System.currentTimeMillis() + 3_600_000L;
        server.call(() -> {
            for (HiveData h : plugin().hives().all()) {
                h.setHoney(h.pos().x() == 3 ? 2.7 : 2.0);
                if (h.pos().x() == 3) {
                    h.setTier(HiveTier.II);
                    h.setPollenBonus(0.1);
                    h.startBreeding(0, 1, readyAt);
                }
            }
            // Claims atlas entry 1 for the only online player, Alex; it later reads back as the
            // list [1] and the atlas placeholder value 1.
            plugin().atlas().claim(Bukkit.getOnlinePlayers().iterator().next(), 1);
        });
        run("give Alex GLASS_BOTTLE 1", "hold Alex 1", "use Alex world 5 65 5");
        String before = describe(3);
        // Queen in slot 0 with 40 cycles, pollen bonus 0.10, and breeding between slots 0 and 1
        // ready at readyAt.
        assertPrinted(List.of(before), " II COLLECTION 2.7 queen=0/40 pollen=0.10 breed=0,1@" + readyAt);
        assertPrinted(List.of(before), "speciesId=meadow");
        assertPrinted(List.of(before), "FrameSlot[type=HONEY, usesLeft=64]");
        server.stop();

        start(null);
        assertPrinted(server.output(), "Loaded 2 hives.");
        assertPrinted(server.output(), "Loaded 1 apiaries.");
        // The whole string is compared, so any field lost or altered by save and load fails here.
        assertEquals(before, describe(3));
        // The harvested hive reads back with empty values: no queen (-1), no breeding pair, six
        // empty bee slots and four empty frame slots.
        assertEquals(ALEX + " I APIARY 0.0 queen=-1/0 pollen=0.00 breed=-1,-1@0 bees=[null, null, null, null, null, null] "
                + "frames=[null, null, null, null]", describe(5));
        run("join Alex op");
        assertPrinted(run("Alex: hive apiary info"), "[Alex] Apiary Sunny: 2 hive(s)");
        assertPrinted(run("papi Alex %hiveworks_atlas%"), "papi: 1");
        assertEquals(List.of(1), server.call(() -> List.copyOf(plugin().atlas().claimed(ALEX))));
        assertPrinted(run("/hive top"), "1. Alex - 2 honey, 1 harvests, 0 legendary");
    }

    @Test
    void anOlderDatabaseGainsTheMissingColumns() throws Exception {
        Path db = dir.resolve("plugins/HiveWorks/data/hiveworks.db");
        Files.createDirectories(db.getParent());
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + db); Statement st = c.createStatement()) {
            // These hives and players tables have no queen, breeding or atlas columns, so startup
            // must add them before loading.
            st.executeUpdate("CREATE TABLE hives (id INTEGER PRIMARY KEY AUTOINCREMENT, world TEXT NOT NULL,"
                    + " x INTEGER NOT NULL, y INTEGER NOT NULL, z INTEGER NOT NULL, owner_uuid TEXT NOT NULL,"
                    + " tier INTEGER NOT NULL, mode TEXT NOT NULL, honey REAL NOT NULL, last_tick INTEGER NOT NULL,"
                    + " created_at INTEGER NOT NULL, UNIQUE(world, x, y, z))");
            st.executeUpdate("CREATE TABLE players (uuid TEXT PRIMARY KEY, name TEXT NOT NULL,"
                    + " discovered TEXT NOT NULL DEFAULT '', total_harvests INTEGER NOT NULL DEFAULT 0,"
                    + " total_honey INTEGER NOT NULL DEFAULT 0, legend_harvests INTEGER NOT NULL DEFAULT 0)");
            // last_tick is set to the current time so no elapsed time is credited before the
            // check; the stored tier 2 is read back as III.
            st.executeUpdate("INSERT INTO hives (world, x, y, z, owner_uuid, tier, mode, honey, last_tick, created_at)"
                    + " VALUES ('world', 3, 65, 3, '" + ALEX + "', 2, 'GUARD', 3.0, " + System.currentTimeMillis() + ", 0)");
            // Two discovered species, 2 harvests and 7 honey; legend_harvests takes its default of
            // 0.
            st.executeUpdate("INSERT INTO players (uuid, name, discovered, total_harvests, total_honey)"
                    + " VALUES ('" + ALEX + "', 'Alex', 'meadow,forest', 2, 7)");
        }
        startEn();
        assertPrinted(server.output(), "SQLite migration: added hives.queen_slot");
        assertPrinted(server.output(), "SQLite migration: added hives.breed_ready");
        assertPrinted(server.output(), "SQLite migration: added players.atlas_claimed");
        assertPrinted(server.output(), "Loaded 1 hives.");
        assertEquals(ALEX + " III GUARD 3.0 queen=-1/0 pollen=0.00 breed=-1,-1@0 bees=[null, null, null, null, null, null] "
                + "frames=[null, null, null, null]", describe(3));
        run("join Alex op");
        assertPrinted(run("papi Alex %hiveworks_atlas%"), "papi: 2");
        assertPrinted(run("/hive top"), "1. Alex - 7 honey, 2 harvests, 0 legendary");
        // Saving and restarting shows the added columns now exist, since no migration message
        // repeats, and the row reads back the same.
        assertPrinted(run("/hive admin save"), "All hives saved.");
        server.stop();

        startEn();
        assertNotPrinted(server.output(), "SQLite migration");
        assertEquals(ALEX + " III GUARD 3.0 queen=-1/0 pollen=0.00 breed=-1,-1@0 bees=[null, null, null, null, null, null] "
                + "frames=[null, null, null, null]", describe(3));
    }
}

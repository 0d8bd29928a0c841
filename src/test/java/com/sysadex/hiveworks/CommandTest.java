/*
 * Sends /hive commands from the console and from players to the test server and checks the
 * replies. It covers the top list (header and at most ten entries), help and unknown-subcommand
 * answers, and player-only parts refused to the console. It also covers admin permission and usage
 * errors, a save verified directly in the SQLite file, debug, flowers, boss and reload. Admin give
 * is checked with its modes and amount clamping, and tab completion at each word position.
 */
package com.sysadex.hiveworks;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import com.sysadex.hiveworks.production.Quality;

/** /hive top, help and command errors, /hive admin and tab completion. */
class CommandTest extends ServerTestBase {

    /**
     * Places a beehive at y 65, has the player use it, and closes the view that the use opens,
     * leaving the hive tied to that player.
     */
    private void claim(String player, int x, int z) {
        run("setblock world " + x + " 65 " + z + " BEEHIVE", "use " + player + " world " + x + " 65 " + z,
                "close " + player);
    }

    @Test
    void topShowsHeaderThenUpToTenHarvestersByHoneyOrTopEmpty() throws Exception {
        startEn();
        List<String> empty = run("/hive top");
        assertPrinted(empty, "[console] Top beekeepers");
        assertPrinted(empty, "[console] Nobody has harvested honey yet.");

        run("join Alex op");
        claim("Alex", 3, 3);
        // The hive holds 3.4 honey; the bottle harvest shows up as 3 honey for Alex in the top
        // list.
        server.call(() -> plugin().hives().all().iterator().next().setHoney(3.4));
        run("give Alex GLASS_BOTTLE 1", "hold Alex 0", "use Alex world 3 65 3");
        // Bob plus nine one-honey players plus Alex make eleven harvesters, so a limit of ten must
        // leave exactly one of them out.
        server.call(() -> {
            plugin().storage().recordHarvest(UUID.randomUUID(), "Bob", 5, Quality.LEGENDARY);
            for (int i = 0; i < 9; i++) {
                plugin().storage().recordHarvest(UUID.randomUUID(), "P" + i, 1, Quality.ORDINARY);
            }
        });
        List<String> out = run("Alex: hive top");
        assertEquals("[Alex] Top beekeepers", out.get(0));
        assertEquals("[Alex] 1. Bob - 5 honey, 1 harvests, 1 legendary", out.get(1));
        assertEquals("[Alex] 2. Alex - 3 honey, 1 harvests, 0 legendary", out.get(2));
        assertEquals(10, count(out, " harvests, "));
        assertNotPrinted(out, "Nobody has harvested");
    }

    @Test
    void helpUnknownSubcommandAndPlayerOnlyParts() throws Exception {
        startEn();
        run("join Alex");
        assertPrinted(run("Alex: hive guide"), "[Alex] /hive top - the best beekeepers");
        assertPrinted(run("/hive help"), "[console] /hive guide - this help");
        assertPrinted(run("/hive"), "[console] HiveWorks - beekeeping");
        // A player with no hive near gets hive-not-found and the help.
        List<String> bare = run("Alex: hive");
        assertPrinted(bare, "[Alex] No hive found nearby.");
        assertPrinted(bare, "[Alex] /hive guide - this help");
        assertPrinted(run("/hive foo"), "[console] Unknown subcommand. Type /hive guide for help.");
        assertPrinted(run("Alex: hive FOO"), "[Alex] Unknown subcommand.");
        // Each of these subcommands needs a player sender, even with valid arguments.
        for (String sub : List.of("atlas", "ritual", "pack", "apiary info", "admin give bee meadow",
                "admin flowers", "admin boss")) {
            assertPrinted(run("/hive " + sub), "[console] Only a player can do that.");
        }
    }

    @Test
    void adminRefusalsAndTheServerSubcommands() throws Exception {
        startEn();
        run("join Alex op", "join Bob");
        // Bob joined without op, so admin subcommands are refused, including a bare admin with no
        // subcommand.
        assertPrinted(run("Bob: hive admin stats"), "[Bob] You don't have permission to do that.");
        assertPrinted(run("Bob: hive admin"), "[Bob] You don't have permission to do that.");
        assertPrinted(run("/hive admin"), "[console] Usage: /hive admin reload | save | stats | give");
        assertPrinted(run("Alex: hive admin nope"), "[Alex] Usage: /hive admin reload | save | stats | give");
        // With no hives loaded, debug says so instead of printing an empty list.
        assertPrinted(run("/hive admin debug"), "[console] [HiveWorks] no hives loaded");
        assertPrinted(run("/hive admin give"), "[console] Usage: /hive admin give bee|queen <species> [amount]");

        claim("Alex", 3, 3);
        assertPrinted(run("/hive admin stats"), "[console] HiveWorks: 1 hives, 12 bee species.");
        server.call(() -> plugin().hives().all().iterator().next().setHoney(2.5));
        assertPrinted(run("/hive admin save"), "[console] All hives saved.");
        // The SQLite file is read directly over JDBC, so the assertion proves that save wrote 2.5
        // honey to disk and not only to memory.
        try (Connection db = DriverManager.getConnection("jdbc:sqlite:" + dir.resolve("plugins/HiveWorks/data/hiveworks.db"));
             ResultSet rs = db.createStatement().executeQuery("SELECT honey FROM hives")) {
            rs.next();
            assertEquals(2.5, rs.getDouble(1));
        }
        // Debug answers the console with every hive and a player with the nearest one.
        assertPrinted(run("/hive admin debug"), "[console] [HiveWorks] world 3,65,3 | honey=2.500/5 | bees=0/3");
        // The format shows honey to three decimals out of a capacity of 5, and occupied bees out
        // of the tier's 3 slots.
        assertPrinted(run("Alex: hive admin debug"), "[Alex] [HiveWorks] world 3,65,3 | honey=2.500/5");
        // Three flower blocks but only two species, because POPPY appears twice; species are
        // listed in alphabetical order.
        run("setblock world 4 65 3 POPPY", "setblock world 4 65 4 DANDELION", "setblock world 2 65 3 POPPY");
        assertPrinted(run("Alex: hive admin flowers"), "[Alex] Flowers near the hive: 3 blocks, 2 species: DANDELION, POPPY");
        // At 100,100 the player is far from the hive at 3,3, so flowers, debug and boss all find
        // nothing; boss reports its 16-block search radius.
        run("tp Alex world 100 65 100");
        assertPrinted(run("Alex: hive admin flowers"), "[Alex] No hive found nearby.");
        assertPrinted(run("Alex: hive admin debug"), "[Alex] No hive found nearby.");
        assertPrinted(run("Alex: hive admin boss"), "[Alex] No hive within 16 blocks.");
        run("tp Alex world 1 65 1", "Alex: hive admin boss");
        // Thirty ticks give the summoned boss time to appear before the boss bars are listed.
        server.waitTicks(30);
        assertPrinted(run("bossbars"), "bossbar \"Queen of the Swarm\"");

        // Reload rereads config.yml: the locale switches to Russian.
        java.nio.file.Files.writeString(dir.resolve("plugins/HiveWorks/config.yml"), "locale: ru\n");
        assertPrinted(run("/hive admin reload"), "[console] Конфигурация HiveWorks перезагружена.");
    }

    @Test
    void adminGiveModesRefusalsAndClampedAmounts() throws Exception {
        startEn();
        run("join Alex op");
        // Give takes bee, frame or queen as a mode, and a bare species name falls back to giving
        // bee jars.
        assertPrinted(run("Alex: hive admin give bee meadow 3"), "[Alex] Given 3 bee jar(s): Meadow Bee.");
        // An amount of 0 is raised to 1, and a non-numeric amount such as x also gives 1.
        assertPrinted(run("Alex: hive admin give frame royal 0"), "[Alex] Given 1 frame(s): Royal frame.");
        assertPrinted(run("Alex: hive admin give taiga x"), "[Alex] Given 1 bee jar(s): Taiga Bee.");
        List<String> inv = run("inv Alex");
        assertEquals(3, count(inv, "\"Meadow Bee (jar)\""));
        assertEquals(1, count(inv, "HONEYCOMB x1 \"Royal frame\" [Uses: "));
        assertEquals(1, count(inv, "\"Taiga Bee (jar)\""));
        // 100 is clamped to 64: what does not fit in the inventory is dropped at the player.
        List<String> queens = run("Alex: hive admin give queen forest 100");
        assertPrinted(queens, "[Alex] Given 64 queen(s): Forest Bee.");
        // The dropped stacks plus the queens in the inventory must add up to the clamped 64, so
        // nothing is lost.
        assertEquals(64, count(queens, "drop ") + count(run("inv Alex"), "\"Queen: Forest Bee\""));

        assertPrinted(run("Alex: hive admin give"), "[Alex] Usage: /hive admin give bee|queen <species> [amount]");
        assertPrinted(run("Alex: hive admin give queen"), "[Alex] Usage: /hive admin give bee|queen");
        assertPrinted(run("Alex: hive admin give frame"), "[Alex] Usage: /hive admin give frame wax|honey");
        assertPrinted(run("Alex: hive admin give frame nope"), "[Alex] Unknown frame type: nope.");
        assertPrinted(run("Alex: hive admin give bee Nope"), "[Alex] Unknown bee species: Nope.");
        // A word that is not a mode is taken as a species name, so nope is reported as an unknown
        // species.
        assertPrinted(run("Alex: hive admin give nope 2"), "[Alex] Unknown bee species: nope.");
    }

    @Test
    void tabCompletesWordsSpeciesFramesAndAmounts() throws Exception {
        startEn();
        run("join Alex op", "join Bob");
        // Bob lacks admin permission, so admin is missing from his list.
        assertPrinted(run("tab Alex hive "), "tab: admin, apiary, atlas, guide, pack, ritual, top");
        assertPrinted(run("tab Bob hive "), "tab: apiary, atlas, guide, pack, ritual, top");
        // Prefix matching ignores case: A matches admin, apiary and atlas.
        assertPrinted(run("tab Alex hive A"), "tab: admin, apiary, atlas");
        assertPrinted(run("tab Alex hive admin "), "tab: boss, debug, flowers, give, reload, save, stats");
        assertPrinted(run("tab Alex hive apiary "), "tab: create, disband, info");
        // The third word offers the give modes mixed with every loaded species id, sorted
        // together.
        assertPrinted(run("tab Alex hive admin give "),
                "tab: bee, blossom, cherry, desert, forest, frame, frost, jungle, lush, meadow, nether, queen, savanna, swamp, taiga");
        assertPrinted(run("tab Alex hive admin give fr"), "tab: frame, frost");
        assertPrinted(run("tab Alex hive admin give frame "), "tab: amethyst, honey, propolis, royal, wax");
        assertPrinted(run("tab Alex hive admin give queen s"), "tab: savanna, swamp");
        // Amount suggestions are sorted as strings, so 16 comes before 4.
        assertPrinted(run("tab Alex hive admin give bee meadow "), "tab: 1, 16, 4, 8");
    }
}

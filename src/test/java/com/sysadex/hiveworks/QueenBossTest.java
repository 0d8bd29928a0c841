/*
 * Walks the queen ritual through each refusal until it is allowed, then fights the summoned boss
 * through its phases to the rewards. It then checks the resting period and the config switch. A
 * second test forces the boss with the admin command, sees guard bees target it, and removes it by
 * backdating the last time a player was seen near it. bossId and awaitBoss find the boss in the
 * entity list, so both tests depend on its display name.
 */
package com.sysadex.hiveworks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sysadex.hiveworks.hive.HiveData;
import com.sysadex.hiveworks.hive.HiveTier;
import com.sysadex.hiveworks.product.ProductType;

import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** The queen ritual summons the queen boss; its phases, leaving and rewards. */
class QueenBossTest extends JobTestSupport {

    /**
     * Boss health 30 and a 3 second countdown; %s is filled with true or false to switch the boss
     * on or off, and wild swarms and fox raiders are turned off.
     */
    private static final String CONFIG = "boss:\n  enabled: %s\n  ritual:\n    countdown-seconds: 3\n  health: 30\n"
            + "features:\n  wild-swarm: false\n  fox-raider: false";

    /**
     * Takes the first space-separated token of the entity line naming the boss as its id; null
     * when no such entity exists.
     */
    private String bossId() {
        return run("entities world").stream().filter(l -> l.contains("Bee \"Queen of the Swarm\"")).findFirst()
                .map(l -> l.split(" ")[0]).orElse(null);
    }

    /**
     * Polls every 5 ticks up to 25 times (125 ticks), which covers the 3 second countdown, then
     * returns the whole output so the awakening message can be checked.
     */
    private List<String> awaitBoss() {
        for (int i = 0; i < 25 && bossId() == null; i++) {
            server.waitTicks(5);
        }
        return server.output();
    }

    @Test
    void ritualRefusesUntilReadyThenTheBossFightsInPhasesAndPaysOut() throws Exception {
        startEn(CONFIG.formatted(true));
        run("join Alex op", "join Bob");
        // The refusals come in this order: no hive, tier below IV, no queen, daytime, too few
        // candles, no offering; each step below clears exactly one of them.
        assertPrinted(run("Alex: hive ritual"), "[Alex] No hive found nearby.");
        hiveWithQueen("Alex", 3, 3);
        HiveData hive = hive(3, 3);
        assertPrinted(run("Alex: hive ritual"), "[Alex] The ritual needs a tier IV hive.");
        // Tier is raised on the main thread and saved so the ritual check sees tier IV.
        server.call(() -> { hive.setTier(HiveTier.IV); plugin().hives().save(hive); });
        // The queen taken out (the view reopens, so she lands in slot 0) and put back through the queen slot.
        assertPrinted(run("Alex: hive", "click Alex 15"), "[Alex] You took the queen out of the hive.");
        assertPrinted(run("Alex: hive ritual"), "[Alex] The ritual needs a queen in the hive.");
        assertPrinted(run("click Alex 45", "click Alex 15"), "[Alex] Queen installed: Meadow Bee.");
        run("close Alex");
        assertPrinted(run("Alex: hive ritual"), "[Alex] The ritual can only be held at night.");
        // Time 14000 puts the world at night.
        run("time world 14000");
        assertPrinted(run("Alex: hive ritual"), "[Alex] Not enough candles around the hive: 0/4.");
        // Four candles of different colours, two blocks out on each side and one a block higher,
        // meet the 4 required.
        run("setblock world 5 65 3 CANDLE", "setblock world 1 65 3 RED_CANDLE", "setblock world 3 65 5 BLUE_CANDLE",
                "setblock world 3 66 1 YELLOW_CANDLE");
        assertPrinted(run("Alex: hive ritual"), "[Alex] The ritual needs 4 royal jelly and 2 royal cell(s).");
        give("Alex", plugin().itemFactory().product(ProductType.ROYAL_JELLY, 4));
        give("Alex", plugin().itemFactory().product(ProductType.ROYAL_CELL, 2));
        // Ready: the view's ritual slot starts it.
        assertPrinted(run("Alex: hive", "view Alex"), "24: NETHER_STAR x1 \"Queen's ritual\" [Candles: 4 |");
        assertPrinted(run("click Alex 24"), "[Alex] The ritual has begun! The queen awakens in 3 s.");
        run("close Alex");
        // The countdown runs as a boss bar; the offering is taken from the inventory as the ritual
        // starts, and a second ritual at the same hive is refused.
        assertPrinted(run("bossbars"), "bossbar \"The queen awakens in");
        assertTrue(run("inv Alex").stream().noneMatch(l -> l.contains("Royal")), "the offering is taken");
        assertPrinted(run("Alex: hive ritual"), "[Alex] A ritual or boss fight is already under way at this hive.");
        assertPrinted(run("Bob: hive ritual"), "[Bob] No hive found nearby.");

        assertPrinted(awaitBoss(), "[Alex] The Queen of the Swarm has awoken!");
        String boss = bossId();
        // Both Alex and Bob are listed as viewers of the red bar at full progress.
        assertPrinted(run("bossbars"), "bossbar \"Queen of the Swarm\" progress=1.00 color=RED viewers=Alex,Bob");
        // 11 damage leaves 19 of 30 health: the boss calls two guards and the bar turns yellow.
        run("attack Alex " + boss + " 11");
        server.waitTicks(25);
        assertPrinted(server.output(), "[Alex] The Queen calls her guards!");
        assertPrinted(run("bossbars"), "color=YELLOW");
        assertEquals(2, count(run("entities world"), "Bee \"Queen's guard\""));
        // Another 10 leaves 9 health: the boss is enraged, gets SPEED with amplifier 1, and the
        // bar turns red again.
        run("attack Alex " + boss + " 10");
        server.waitTicks(25);
        assertPrinted(server.output(), "[Alex] The Queen is enraged!");
        assertPrinted(server.output(), "effect Queen of the Swarm SPEED 1200 1");
        assertPrinted(run("bossbars"), "color=RED");

        // The last 10 kills it: the drops include the queen item, 8 royal jelly, 4 royal cells and
        // 16 amethyst shards, and Bob also gets the defeat message.
        List<String> out = run("attack Alex " + boss + " 10");
        assertPrinted(out, "GLASS_BOTTLE x1 Queen: Meadow Bee");
        assertPrinted(out, "HONEY_BOTTLE x8 Royal jelly");
        assertPrinted(out, "HONEYCOMB x4 Royal cell");
        assertPrinted(out, "AMETHYST_SHARD x16");
        assertPrinted(out, "[Bob] The Queen of the Swarm has been defeated!");
        // The hive's queen ends the fight with 80 cycles.
        assertEquals(80, hive.queenCycles());
        server.waitTicks(2);
        // Two ticks later no named bee is left, guards included, and the bar is gone; the hive
        // then refuses a new ritual while resting.
        assertEquals(0, count(run("entities world"), " Bee \""));
        assertPrinted(run("bossbars"), "no boss bars");
        assertPrinted(run("Alex: hive ritual"), "[Alex] The hive is still resting after the last ritual.");

        // Rewriting the config with the boss off and reloading makes the ritual command report it
        // as disabled.
        Files.writeString(dir.resolve("plugins/HiveWorks/config.yml"), "locale: en\n" + CONFIG.formatted(false));
        run("/hive admin reload");
        assertPrinted(run("Alex: hive ritual"), "[Alex] The queen's ritual is disabled.");
    }

    @Test
    void adminBossIsForcedAndLeavesWhenNoPlayerIsNear() throws Exception {
        startEn(CONFIG.formatted(true));
        run("join Alex op", "join Bob");
        // The admin command needs a player sender with permission, and a hive within 16 blocks.
        assertPrinted(run("/hive admin boss"), "[console] Only a player can do that.");
        assertPrinted(run("Bob: hive admin boss"), "[Bob] You don't have permission to do that.");
        // Bob leaves, so once Alex teleports away no player remains near the hive.
        run("quit Bob");
        assertPrinted(run("Alex: hive admin boss"), "[Alex] No hive within 16 blocks.");
        hiveWithQueen("Alex", 3, 3);
        // Slot 30 puts the hive in GUARD mode, so guard bees are spawned and can attack the boss.
        run("Alex: hive", "click Alex 30", "close Alex");
        // By day, at a tier I hive, with nothing offered.
        run("Alex: hive admin boss");
        assertPrinted(awaitBoss(), "[Alex] The Queen of the Swarm has awoken!");
        // The boss is fair game for the hive's guards.
        server.waitTicks(45);
        // After 45 ticks guard bees exist, and every one of them targets the boss's id.
        assertPrinted(run("entities world"), "Bee \"Пчела-страж\"");
        assertTrue(run("entities world").stream().filter(l -> l.contains("Пчела-страж"))
                .allMatch(l -> l.endsWith("target=" + bossId())));
        // A second forced boss at the same hive is refused while the first is active.
        assertPrinted(run("Alex: hive admin boss"), "[Alex] A ritual or boss is already active at this hive.");

        run("tp Alex world 200 65 200");
        // Pretend the last player was seen long ago (the grace period is a minute).
        for (Object state : ((Map<?, ?>) field(plugin().queenBoss(), "bosses")).values()) {
            setField(state, "lastPlayerSeen", 0L);
        }
        // Within 25 ticks the boss and its bar are removed.
        server.waitTicks(25);
        assertEquals(null, bossId());
        assertPrinted(run("bossbars"), "no boss bars");
    }
}

package com.sysadex.hiveworks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sysadex.hiveworks.hive.HiveData;

import java.util.List;

import org.junit.jupiter.api.Test;

/** Night raiders steal honey from hives, flee and despawn. */
class RaidTest extends JobTestSupport {

    private static final String CONFIG = "raid:\n  interval-seconds: 15\n  chance: 1.0\n  bear-chance: %s\n"
            + "  lifetime-seconds: 10\n  max-active: 1\nfeatures:\n  wild-swarm: false";

    private List<String> raiders() {
        return run("entities world").stream().filter(l -> l.contains(" Fox ") || l.contains(" PolarBear ")).toList();
    }

    /** Lets the raid timer try again on its next one-second run instead of after the interval. */
    private void attemptNow() {
        setField(plugin().raids(), "nextAttemptAt", 0L);
        server.waitTicks(25);
    }

    /** Waits up to three seconds for the n-th line with the fragment; returns the count. */
    private long awaitPrinted(String fragment, int n) {
        long out = 0;
        for (int i = 0; i < 12 && out < n; i++) {
            server.waitTicks(5);
            out = count(server.output(), fragment);
        }
        return out;
    }

    private void setHoney(HiveData hive, double honey) {
        server.call(() -> hive.setHoney(honey));
    }

    @Test
    void foxStealsAtNightFleesAndDespawns_capAndCooldownHold() throws Exception {
        startEn(CONFIG.formatted("0.0"));
        run("join Alex op");
        hiveWithQueen("Alex", 3, 3);
        hiveWithQueen("Alex", 3, -20);
        HiveData first = hive(3, 3);
        HiveData second = hive(3, -20);
        setHoney(first, 3);
        attemptNow();
        assertEquals(0, raiders().size(), "no raids by day");

        run("time world 14000");
        attemptNow();
        assertEquals(1, awaitPrinted("[Alex] A fox stole 1 level(s) of honey from your hive!", 1));
        assertEquals(2, (int) first.honey());
        String fox = raiders().get(0);
        assertTrue(fox.contains("Fox \"Лиса-сладкоежка\""), fox);

        // One raid at most is active: the second hive waits.
        setHoney(second, 3);
        attemptNow();
        assertEquals(1, raiders().size());
        for (int i = 0; i < 50 && !raiders().isEmpty(); i++) {
            server.waitTicks(5);
        }
        assertEquals(0, raiders().size(), "the raider flees and despawns");

        // The raided hive is on cooldown, so the next raid goes to the other one.
        attemptNow();
        assertEquals(2, awaitPrinted("A fox stole 1 level(s)", 2));
        assertEquals(2, (int) first.honey());
        assertEquals(2, (int) second.honey());
    }

    @Test
    void bearStealsMoreAndMayBreakAFrame() throws Exception {
        startEn(CONFIG.formatted("0.2"));
        // Every roll comes out lowest: a bear, and the frame breaks.
        setField(plugin().raids(), "random", zeroDoubles());
        run("join Alex op");
        hiveWithQueen("Alex", 3, 3);
        run("Alex: hive admin give frame wax", "Alex: hive", "click Alex 45", "click Alex 18", "close Alex");
        HiveData hive = hive(3, 3);
        assertEquals(1, hive.framesUsed());
        setHoney(hive, 5.5);
        run("time world 14000");
        attemptNow();
        assertEquals(1, awaitPrinted("[Alex] A polar bear stole 3 level(s) of honey from your hive!", 1));
        assertPrinted(server.output(), "[Alex] The bear broke a frame in your hive: Wax frame.");
        assertEquals(2.5, hive.honey(), 0.05);
        assertEquals(0, hive.framesUsed());
        assertPrinted(raiders(), "PolarBear \"Медведь-разоритель\"");
    }
}

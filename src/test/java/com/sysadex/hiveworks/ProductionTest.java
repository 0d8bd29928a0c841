/*
 * Tests the production ticker from three sides. Whole hives with backdated last ticks check the
 * credited honey, the offline cap, the level cap and the block's honey_level. The speed helper
 * checks how bees, queen, flowers, night, cold and guard mode multiply together. Tight scan and
 * save budgets show flower scans being rationed and cached, and storage catching up one batch at a
 * time.
 */
package com.sysadex.hiveworks;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.sysadex.hiveworks.bee.Genes;
import com.sysadex.hiveworks.hive.HiveData;
import com.sysadex.hiveworks.hive.HiveMode;

/** The ticker's honey production, flower scans and batched saves. */
class ProductionTest extends HiveTestSupport {

    @Test
    void tickerCreditsElapsedTimeTimesSpeedCappedOfflineAndAtMaxAndSetsHoneyLevel() throws Exception {
        // Ticks every 5 seconds, 60 minutes per honey level at base speed, and at most one hour of
        // offline time credited.
        startEn("production:\n  tick-interval-seconds: 5\n  base-minutes-per-level: 60\n  offline-cap-hours: 1");
        claim();
        claimAt("world", 20, 65, 3);
        claimAt("world", 40, 65, 3);
        // The nether hive is given night and a snowy biome to check both penalties together.
        claimAt("world_nether", 3, 41, 3);
        run("time world_nether night", "biome world_nether SNOWY_PLAINS");
        long now = System.currentTimeMillis();
        // Three meadow bees (queen productivity 55) without flowers: x1.01 x0.5 = 0.505 levels an hour.
        setUp("world:3:65:3", 2.0, now - 30 * 60_000L);
        // Hive 20 was last ticked three hours ago with no honey; hive 40 starts 0.1 below the cap
        // of 5.
        setUp("world:20:65:3", 0.0, now - 3 * 3_600_000L);
        setUp("world:40:65:3", 4.9, now - 30 * 60_000L);
        setUp("world_nether:3:41:3", 0.0, now - 60 * 60_000L);
        // Waits until the first hive has been ticked after the setup time.
        await(8, () -> plugin().hives().byKey(HIVE).lastTick() > now);
        // Half an hour at 0.505 levels an hour adds 0.2525 to the 2.0 already held.
        assertEquals(2.2525, hive().honey(), 0.002);
        // Three hours away count as the one-hour cap.
        assertEquals(0.505, hive("world:20:65:3").honey(), 0.002);
        // 4.9 plus 0.2525 would pass 5, so honey stops at the maximum of 5.0.
        assertEquals(5.0, hive("world:40:65:3").honey(), 1e-9);
        // Night halves it; snow with cold 40 leaves 0.5 + 0.5 x 0.40 of it.
        assertEquals(0.505 * 0.5 * 0.7, hive("world_nether:3:41:3").honey(), 0.002);
        List<String> out = run("block world 3 65 3", "block world 40 65 3");
        // The block's honey_level follows the hive: 2 for 2.2525 honey and 5 at the cap.
        assertPrinted(out, "BEEHIVE honey_level=2");
        assertPrinted(out, "BEEHIVE honey_level=5");
    }

    @Test
    void speedComesFromBeesQueenFlowersWeatherColdAndGuard() throws Exception {
        startEn();
        claim();
        addBee(HIVE, 0, "meadow", new Genes(100, 50, 0, 50), 60);
        // One bee 0.6, a queen of productivity 100 x1.1, no flowers x0.5.
        assertEquals(0.33, speed(0, false, false), 1e-9);
        for (int slot = 1; slot < 3; slot++) {
            addBee(HIVE, slot, "meadow", new Genes(50, 50, 0, 50), 60);
        }
        // With two more bees of productivity 50 the expectations share a base of 1.1; the flower
        // count passed to speed then gives x0.85 for 2 flowers and x1.15 for 5.
        assertEquals(1.1 * 0.85, speed(2, false, false), 1e-9);
        assertEquals(1.1 * 1.15, speed(5, false, false), 1e-9);
        // The first flag, night, halves the speed.
        assertEquals(1.1 * 1.15 * 0.5, speed(5, true, false), 1e-9);
        // Snow with cold genes of 0 halves it.
        assertEquals(1.1 * 1.15 * 0.5, speed(5, false, true), 1e-9);
        edit(hive -> hive.setMode(HiveMode.GUARD));
        // GUARD mode also halves the speed.
        assertEquals(1.1 * 1.15 * 0.5, speed(5, false, false), 1e-9);
        // No queen, no honey.
        edit(hive -> hive.setQueenSlot(-1));
        assertEquals(0.0, speed(5, false, false), 1e-9);
    }

    @Test
    void flowerScansKeepToTheBudgetAreCachedAndHivesAreSavedInBatches() throws Exception {
        // One flower scan per tick and one hive per save batch let the two hives' progress be seen
        // one at a time.
        startEn(FAST, "  flower-scans-per-tick: 1\n  save-batch-size: 1");
        claim();
        claimAt("world", 20, 65, 3);
        run("setblock world 4 65 4 DANDELION", "setblock world 21 65 4 POPPY");
        for (String key : List.of(HIVE, "world:20:65:3")) {
            server.call(() -> plugin().hives().byKey(key).setHoney(3.0));
        }
        // After the first scan exactly one hive is scanned and exactly one stored row has the 3.0
        // set in memory, so storage trails memory by a batch.
        await(8, () -> plugin().hives().all().stream().anyMatch(hive -> hive.flowerScannedAt() > 0));
        assertEquals(1L, server.call(() -> plugin().hives().all().stream().filter(hive -> hive.flowerScannedAt() > 0).count()));
        assertEquals(1L, storedHoney().values().stream().filter(honey -> honey == 3.0).count());
        HiveData first = server.call(() -> plugin().hives().all().stream().filter(hive -> hive.flowerScannedAt() > 0).findFirst().orElseThrow());
        long scannedAt = first.flowerScannedAt();
        await(8, () -> plugin().hives().all().stream().allMatch(hive -> hive.flowerScannedAt() > 0));
        // Once both hives are scanned, the first hive's scan time is unchanged, so its result was
        // kept; it found one flower species, and every stored row now has 3.0.
        assertEquals(scannedAt, first.flowerScannedAt());
        assertEquals(1, first.cachedFlowerSpecies());
        assertTrue(storedHoney().values().stream().allMatch(honey -> honey == 3.0));
    }

    /**
     * Adds three bees, then sets honey and the last tick so the ticker credits the gap from
     * lastTick to now.
     */
    private void setUp(String key, double honey, long lastTick) {
        addBees(key, 3);
        server.call(() -> {
            HiveData hive = plugin().hives().byKey(key);
            hive.setHoney(honey);
            hive.setLastTick(lastTick);
        });
    }

    /**
     * Reads rows straight from storage keyed by position, not from the in-memory hives, to show
     * what has been saved.
     */
    private Map<String, Double> storedHoney() {
        return server.call(() -> plugin().storage().loadAll().stream()
                .collect(Collectors.toMap(hive -> hive.pos().key(), HiveData::honey)));
    }
}

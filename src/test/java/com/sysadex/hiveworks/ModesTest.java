/*
 * Drives the hive view's mode slots and checks that the stored mode follows, that only GUARD keeps
 * guard bees in the world, and that disabled modes are ignored. A third test checks pollination,
 * first through the running ticker on three crops at different distances. It then calls
 * PollinationService directly with a seeded Random on wheat squares to isolate the candle bonus.
 */
package com.sysadex.hiveworks;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.data.Ageable;
import org.junit.jupiter.api.Test;

import com.sysadex.hiveworks.hive.HiveData;
import com.sysadex.hiveworks.hive.HiveMode;
import com.sysadex.hiveworks.production.PollinationService;

/** Modes in the view (guard bees follow GUARD) and pollination of nearby crops. */
class ModesTest extends HiveTestSupport {

    @Test
    void viewSwitchesModesAndOnlyGuardKeepsGuardBees() throws Exception {
        startEn("guard:\n  interval-seconds: 1");
        claim();
        addBees(HIVE, 1);
        // Slots 27 to 30 of the hive view select Apiary, Pollination, Collection and Guard, as the
        // printed messages show.
        assertPrinted(run("click Alex 28"), "[Alex] Hive mode: Pollination.");
        assertPrinted(run("click Alex 29"), "[Alex] Hive mode: Collection.");
        assertEquals(HiveMode.COLLECTION, hive().mode());
        // With a monster summoned nearby and the guard interval at one second, 25 ticks give the
        // guard timer time to run, after which two bee entities exist; switching to Apiary removes
        // both.
        assertPrinted(run("summon Monster world 6 65 6", "click Alex 30"), "[Alex] Hive mode: Guard.");
        server.waitTicks(25);
        assertEquals(2L, count(run("entities"), " Bee "));
        assertPrinted(run("click Alex 27"), "[Alex] Hive mode: Apiary.");
        assertEquals(0L, count(run("entities"), " Bee "));
        assertEquals(HiveMode.APIARY, hive().mode());
    }

    @Test
    void disabledModesAreIgnored() throws Exception {
        startEn("features:\n  pollination: false\n  guard: false");
        claim();
        List<String> out = run("view Alex", "click Alex 28", "click Alex 30");
        // A disabled mode's slot shows a gray pane, and clicking it prints no mode message and
        // leaves the mode at APIARY.
        assertPrinted(out, "30: GRAY_STAINED_GLASS_PANE");
        assertNotPrinted(out, "Hive mode");
        assertEquals(HiveMode.APIARY, hive().mode());
    }

    @Test
    void pollinationAgesCropsNearTheHiveAndCandlesHelp() throws Exception {
        startEn(FAST, "pollination:\n  chance-per-bee: 1.0\n  max-chance: 1.0");
        // This hive's key puts its pollination in the ticker's first pass.
        run("join Alex op", "setblock world 6 65 3 BEEHIVE", "hold Alex 8", "use Alex world 6 65 3",
                "setblock world 7 65 3 WHEAT", "setblock world 6 66 8 CARROTS", "setblock world 12 65 3 WHEAT");
        addBees("world:6:65:3", 1);
        run("click Alex 28", "close Alex");
        // Crops 1 block away and 5 blocks away (one level up) grow one stage, while wheat 6 blocks
        // away along x stays at age 0.
        await(8, () -> plugin().hives().byKey("world:6:65:3").lastTick() > 0 && age(6, 66, 8) > 0);
        assertEquals(1, age(7, 65, 3));
        assertEquals(1, age(6, 66, 8));
        assertEquals(0, age(12, 65, 3));
        // With no chance per bee left, only the candle bonus (two columns: 10%) grows crops.
        java.nio.file.Files.writeString(dir.resolve("plugins/HiveWorks/config.yml"),
                "pollination:\n  chance-per-bee: 1.0\n  max-chance: 0.0\n");
        server.call(() -> plugin().configManager().reload());
        // Hives at x 40 and 60 sit 20 blocks apart, so their wheat squares do not overlap each
        // other or the first hive's crops; without candles nothing grows, and with them some but
        // not all crops do.
        assertEquals(0, pollinateAround(40, false));
        int grown = pollinateAround(60, true);
        assertTrue(grown > 0 && grown < 60, "grown " + grown);
    }

    private int age(int x, int y, int z) {
        return server.call(() -> ((Ageable) world().getBlockAt(x, y, z).getBlockData()).getAge());
    }

    private World world() {
        return server.server().getWorld("world");
    }

    /** A POLLINATION hive at x 65 3 surrounded by wheat (and two candles), pollinated once; returns the crops grown. */
    private int pollinateAround(int x, boolean candles) {
        claimAt("world", x, 65, 3);
        addBees("world:" + x + ":65:3", 1);
        return server.call(() -> {
            HiveData hive = plugin().hives().byKey("world:" + x + ":65:3");
            hive.setMode(HiveMode.POLLINATION);
            List<Block> crops = new ArrayList<>();
            // The square spans dx and dz from -5 to 5: 121 blocks less the hive's own gives 120
            // crops, or 118 when the two candles at dx ±2 on the hive's row replace wheat.
            for (int dx = -5; dx <= 5; dx++) {
                for (int dz = -5; dz <= 5; dz++) {
                    Block block = world().getBlockAt(x + dx, 65, 3 + dz);
                    if (candles && dz == 0 && Math.abs(dx) == 2) {
                        block.setType(Material.CANDLE);
                    } else if (dx != 0 || dz != 0) {
                        block.setType(Material.WHEAT);
                        crops.add(block);
                    }
                }
            }
            // A fresh PollinationService ticks the hive once with a Random seeded 7, so the rolls
            // and the count are the same every run; only crops aged above 0 are counted.
            new PollinationService(plugin()).tick(hive, world(), new Random(7));
            return (int) crops.stream().filter(block -> ((Ageable) block.getBlockData()).getAge() > 0).count();
        });
    }
}

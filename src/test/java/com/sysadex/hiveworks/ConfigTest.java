/*
 * Checks that ConfigManager reads config.yml, forcing out-of-range values into bounds. It also
 * checks that the frame, product, species and atlas files load at start and again on /hive admin
 * reload. Species are gated by minimum server version, bad entries are skipped with a message, and
 * a rare species takes a biome from a common one.
 */
package com.sysadex.hiveworks;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.sysadex.hiveworks.bee.Species;
import com.sysadex.hiveworks.config.ConfigManager;

/** config.yml values read and clamped; frames, products, species and atlas files load at start and on reload. */
class ConfigTest extends ServerTestBase {

    @Test
    void configValuesAreReadAndClamped() throws Exception {
        startEn("production:", "  tick-interval-seconds: 1", "  base-minutes-per-level: 0", "  night-rain-multiplier: 1.5",
                "resource-pack:", "  mode: no", "  embedded-port: 80", "guard:", "  bees: 99", "  radius: 1",
                "raid:", "  chance: -1", "queen:", "  max-cycles: 100", "  max-cycles-cap: 80",
                "apiary:", "  speed-bonus: 0.5", "  min-fences: 1", "boss:", "  ritual:", "    countdown-seconds: 500",
                "breeding:", "  royal-jelly-cost: 5", "limits:", "  hives-per-player: 7",
                "worlds:", "  blacklist: [World, world, Nether]");
        String values = server.call(() -> {
            ConfigManager c = plugin().configManager();
            // Worked values: an interval of 1 becomes 5, base minutes 0 becomes 0.1, night-rain
            // 1.5 becomes 1.0, mode no becomes OFF, port 80 becomes 1024, 99 guard bees become 6,
            // radius 1 becomes 3.0, chance -1 becomes 0.0, min-fences 1 becomes 4, and the 500 s
            // countdown becomes 120. The blacklist matches WORLD regardless of case, but not
            // world_nether.
            return c.tickIntervalSeconds() + " " + c.baseMinutesPerLevel() + " " + c.nightRainMultiplier() + " "
                    + c.resourcePackMode() + " " + c.resourcePackPort() + " " + c.guardBees() + " " + c.guardRadius() + " "
                    + c.raidChance() + " " + c.queenMaxCyclesCap() + " " + c.apiarySpeedBonus() + " " + c.apiaryMinFences()
                    + " " + c.ritualCountdownSeconds() + " " + c.breedingRoyalCellCost() + " " + c.hivesPerPlayer() + " "
                    + c.isWorldBlacklisted("WORLD") + "," + c.isWorldBlacklisted("world_nether") + " " + c.offlineCapHours();
        });
        // Unset keys keep the bundled defaults (offline-cap-hours 8).
        assertEquals("5 0.1 1.0 OFF 1024 6 3.0 0.0 100 1.0 4 120 5 7 true,false 8", values);
    }

    private Path data(String name) {
        return dir.resolve("plugins/HiveWorks/" + name);
    }

    /**
     * Returns "-" when no species is registered for the biome.
     */
    private String biomeSpecies(String biome) {
        return server.call(() -> plugin().speciesRegistry().byBiome(biome).map(Species::id).orElse("-"));
    }

    @Test
    void contentFilesLoadAtStartAndOnReload() throws Exception {
        startEn();
        List<String> start = server.output();
        assertPrinted(start, "Loaded 5 frame definitions.");
        assertPrinted(start, "Loaded 6 product definitions.");
        // The test server runs 1.21.4, so pale, which needs 1.22, is skipped; its pale_garden
        // biome then has no species.
        assertPrinted(start, "Skipping species 'pale' (requires 1.22).");
        assertPrinted(start, "Loaded 12 bee species for 1.21.4.");
        assertPrinted(start, "Loaded 4 atlas rewards.");
        assertEquals("meadow", biomeSpecies("PLAINS"));
        assertEquals("-", biomeSpecies("pale_garden"));
        run("join Alex op");
        assertPrinted(run("Alex: hive admin give frame honey"), "[Alex] Given 1 frame(s): Honey frame.");
        assertPrinted(run("inv Alex"), "\"Honey frame\" [Uses: 64/64");

        // Edited files are read again by /hive admin reload.
        Files.writeString(data("species.yml"), Files.readString(data("species.yml"), StandardCharsets.UTF_8)
                + "  dew:\n    name-en: \"Dew Bee\"\n    biomes: [PLAINS]\n    rarity: rare\n    min-version: \"1.21\"\n"
                + "  odd:\n    biomes: [plains]\n    rarity: weird\n    min-version: \"1.21.5\"\n", StandardCharsets.UTF_8);
        // After this rewrite, frames.yml defines only honey with 10 uses; reload replaces the
        // bundled 64-use definition.
        Files.writeString(data("frames.yml"), "frames:\n  honey:\n    max-uses: 10\n");
        Files.writeString(data("products.yml"), "other: {}\n");
        Files.writeString(data("atlas.yml"), "atlas:\n  rewards:\n    2:\n      item: \"diamond x2\"\n"
                + "    3:\n      item: \"nope x1\"\n    x:\n      item: \"wax\"\n");
        // On reload, dew loads because it needs 1.21 while odd is skipped for needing 1.21.5,
        // giving 13 species. The atlas file keeps only the diamond reward: the nope material is
        // rejected, and x loads nothing either.
        List<String> out = run("/hive admin reload");
        assertPrinted(out, "Skipping species 'odd' (requires 1.21.5).");
        assertPrinted(out, "Loaded 13 bee species for 1.21.4.");
        assertPrinted(out, "products.yml has no 'products' section.");
        assertPrinted(out, "Unknown atlas reward material: NOPE");
        assertPrinted(out, "Loaded 1 atlas rewards.");
        assertPrinted(run("/hive admin stats"), "13 bee species.");
        // A rare species wins its biome over a common one.
        assertEquals("dew", biomeSpecies("plains"));
        assertPrinted(run("Alex: hive admin give bee dew"), "[Alex] Given 1 bee jar(s): Dew Bee.");
        run("Alex: hive admin give frame honey");
        // The honey frame given after reload uses the new maximum of 10.
        assertPrinted(run("inv Alex"), "\"Honey frame\" [Uses: 10/10");
    }
}

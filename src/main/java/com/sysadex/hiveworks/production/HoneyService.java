/*
 * Computes a honey speed multiplier for a hive by multiplying bee, flower, frame, upgrade-tier,
 * environment and apiary factors together. It takes flower data from a FlowerScanner result and
 * reads config switches through ConfigManager. Zero means the hive makes no honey this cycle.
 */
package com.sysadex.hiveworks.production;

import com.sysadex.hiveworks.HiveWorksPlugin;
import com.sysadex.hiveworks.config.ConfigManager;
import com.sysadex.hiveworks.hive.BeeSlot;
import com.sysadex.hiveworks.hive.FrameSlot;
import com.sysadex.hiveworks.hive.HiveData;
import com.sysadex.hiveworks.hive.HiveMode;

/** Computes honey production speed from a hive state and ambient context. */
public final class HoneyService {

    private final HiveWorksPlugin plugin;
    private final ConfigManager config;

    public HoneyService(HiveWorksPlugin plugin) {
        this.plugin = plugin;
        this.config = plugin.configManager();
    }

    /**
     * Returns the honey speed multiplier (0 means no honey is produced this cycle).
     *
     * <p>factors: bees, mode, queen, flowers, frames, tier, night/rain, optional snow.</p>
     */
    public double speed(HiveData hive, FlowerScanner.Result flowers, boolean nightOrRain, boolean snowy) {
        int bees = hive.occupiedBees();
        // An empty hive, or a hive with no queen while the config requires one, stops production
        // before any other factor is computed.
        if (bees == 0) return 0;
        if (config.queenRequired() && !hive.hasQueen()) return 0;

        // Each bee adds 0.2 on top of 0.4, so 3 bees give 1.0 and 5 give 1.4. Six bees would give
        // 1.6, which the cap holds to 1.5.
        double beeFactor = Math.min(1.5, 0.4 + 0.2 * bees);
        if (hive.mode() == HiveMode.GUARD) beeFactor *= 0.5;

        BeeSlot queen = hive.queen();
        if (queen != null) {
            // Productivity 50 is neutral. A productivity of 100 multiplies by 1.1 and 0 multiplies
            // by 0.9.
            beeFactor *= 1.0 + (queen.genes().productivity() - 50) / 500.0;
        }

        double flowerFactor = flowersFactor(flowers.species());

        double frameMod = 1.0;
        // Every frame slot up to MAX_FRAMES is checked, and each filled slot adds its type's bonus
        // on top of the base 1.0.
        for (int i = 0; i < HiveData.MAX_FRAMES; i++) {
            FrameSlot frame = hive.frame(i);
            if (frame != null) frameMod += frame.type().speedBonus();
        }

        double upgradeMod = 1.0 + hive.tier().speedBonus();
        double environment = 1.0;
        if (nightOrRain) environment *= config.nightRainMultiplier();
        // In snow, an average cold of 0 halves the speed and 100 keeps it whole. For example, 40
        // gives a multiplier of 0.7.
        if (snowy) environment *= 0.5 + 0.5 * (hive.averageCold() / 100.0);

        // Math.max clamps a negative product from the config or bonus values to zero.
        return Math.max(0, beeFactor * flowerFactor * frameMod * upgradeMod * environment * plugin.apiaries().speedBonus(hive));
    }

    /**
     * Zero species gives 0.5, one or two give 0.85, three or four give 1.0, and five or more give
     * 1.15.
     */
    private double flowersFactor(int species) {
        if (species <= 0) return 0.5;
        if (species <= 2) return 0.85;
        if (species <= 4) return 1.0;
        return 1.15;               // a very varied meadow
    }
}

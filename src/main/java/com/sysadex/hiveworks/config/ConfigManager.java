/*
 * Reads the plugin's config.yml into typed fields and exposes each one through a getter of the
 * same name. reload() re-reads the file from disk. For each setting it takes the configured value,
 * or a built-in default when the key is absent. Most numbers are then forced into a fixed range
 * with Math.max, Math.min or clamp, so callers can use those getters without range checks of their
 * own. The constructor runs reload() once, and later calls overwrite the fields in place. World
 * names in the blacklist are lowercased both when loaded and when looked up, so matching ignores
 * case.
 */
package com.sysadex.hiveworks.config;

import com.sysadex.hiveworks.HiveWorksPlugin;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

import org.bukkit.configuration.file.FileConfiguration;

/**
 * Simple, strongly-typed wrapper over config.yml. Values are read and clamped on reload.
 */
public final class ConfigManager {

    /**
     * Holds the YAML configuration; reload() asks it to re-read the file before any key is read.
     */
    private final HiveWorksPlugin plugin;

    // storage
    private StorageType storageType;
    private String sqliteFile;

    // production
    private double baseMinutesPerLevel;
    private int offlineCapHours;
    private double nightRainMultiplier;
    private int tickIntervalSeconds;
    private int saveIntervalSeconds;

    // quality weights
    private double weightFlowers;
    private double weightFrames;
    private double weightPurity;
    private double goodThreshold;
    private double eliteThreshold;
    private double legendaryThreshold;

    // limits
    private int hivesPerChunk;
    private int hivesPerPlayer;

    // resource pack
    private String resourcePackMode;
    private String resourcePackUrl;
    private int resourcePackPort;
    private String resourcePackPublicUrl;
    private String resourcePackPrompt;
    private boolean resourcePackRequired;

    private boolean customHiveModel;
    private boolean pollination;
    private boolean meadBuffs;
    private boolean foxRaider;

    private boolean wildSwarm;
    private int wildSwarmCheckSeconds;
    private int wildSwarmCooldownMinutes;
    private int wildSwarmLifetimeMinutes;
    private int wildSwarmMaxBees;

    // queen
    private boolean queenRequired;
    private int queenMaxCycles;
    private int queenRoyalJellyCycles;
    private int queenMaxCyclesCap;

    // guard
    private boolean guardEnabled;
    private int guardBees;
    private double guardRadius;
    private int guardCooldownSeconds;
    private int guardLifetimeSeconds;
    private boolean guardAttackCreepers;
    private int guardIntervalSeconds;

    // raider
    private int raidIntervalSeconds;
    private double raidChance;
    private double raidBearChance;
    private int raidCooldownMinutes;
    private int raidLifetimeSeconds;
    private int raidMaxActive;
    private double raidDistance;
    private int raidFoxSteal;
    private int raidBearSteal;

    // apiary
    private double apiaryRadius;
    private int apiaryMinHives;
    private int apiaryMinFlowers;
    private int apiaryMinFences;
    private double apiarySpeedBonus;
    private double apiaryQualityBonus;

    private boolean dropContentsOnBreak;

    // performance
    private int flowerCacheSeconds;
    private int flowerScansPerTick;
    private int saveBatchSize;

    // breeding
    private boolean breedingEnabled;
    private int breedingMinutes;
    private int breedingRoyalCellCost;

    // pollination
    private int pollinationRadius;
    private double pollinationChancePerBee;
    private double pollinationMaxChance;
    private double pollenBonus;

    // sting
    private boolean stingEnabled;
    private double stingBaseChance;
    private double stingDamage;

    private boolean upgradeEnabled;

    // boss
    private boolean bossEnabled;
    private int ritualCountdownSeconds;
    private int ritualCooldownMinutes;
    private int ritualCandles;
    private int ritualRoyalJelly;
    private int ritualRoyalCells;
    private double bossHealth;
    private int bossMinions;
    private int bossMinionIntervalSeconds;
    private int bossMinionCap;
    private double bossArenaRadius;

    // worlds
    private Set<String> worldBlacklist = Collections.emptySet();

    /**
     * Loads the values at once, so the getters return configured values as soon as construction
     * finishes.
     */
    public ConfigManager(HiveWorksPlugin plugin) {
        this.plugin = plugin;
        reload();
    }

    public void reload() {
        // Re-reading from disk first makes edits to config.yml take effect; getConfig() alone
        // returns the copy already held in memory.
        plugin.reloadConfig();
        FileConfiguration c = plugin.getConfig();

        // The raw string, or SQLITE when the key is absent, goes to StorageType.parse; no range
        // rule is applied here.
        storageType = StorageType.parse(c.getString("storage.type", "SQLITE"));
        sqliteFile = c.getString("storage.sqlite-file", "data/hiveworks.db");

        // Lower bounds keep time values positive: a configured 0 minutes per level becomes 0.1, a
        // tick interval of 2 seconds becomes 5, and a save interval of 10 becomes 30.
        baseMinutesPerLevel = Math.max(0.1, c.getDouble("production.base-minutes-per-level", 4.0));
        offlineCapHours = Math.max(1, c.getInt("production.offline-cap-hours", 8));
        // clamp keeps the multiplier in 0..1, so 1.5 is read as 1.0 and -0.2 as 0.0.
        nightRainMultiplier = clamp(c.getDouble("production.night-rain-multiplier", 0.5), 0.0, 1.0);
        tickIntervalSeconds = Math.max(5, c.getInt("production.tick-interval-seconds", 20));
        saveIntervalSeconds = Math.max(30, c.getInt("production.save-interval-seconds", 300));

        // The weights only have negatives raised to 0 and are not rescaled to sum to 1; the three
        // tier thresholds below are read as given, with no bounds or ordering applied.
        weightFlowers = Math.max(0.0, c.getDouble("quality.weights.flowers", 0.60));
        weightFrames = Math.max(0.0, c.getDouble("quality.weights.frames", 0.25));
        weightPurity = Math.max(0.0, c.getDouble("quality.weights.purity", 0.15));
        goodThreshold = c.getDouble("quality.good-threshold", 0.35);
        eliteThreshold = c.getDouble("quality.elite-threshold", 0.60);
        legendaryThreshold = c.getDouble("quality.legendary-threshold", 0.85);

        // Both limits are at least 1, so a configured 0 or negative still allows one hive.
        hivesPerChunk = Math.max(1, c.getInt("limits.hives-per-chunk", 4));
        hivesPerPlayer = Math.max(1, c.getInt("limits.hives-per-player", 32));

        // The raw object is read instead of a string because YAML may yield a boolean here;
        // normalizePackMode turns either form into a mode name.
        resourcePackMode = normalizePackMode(c.get("resource-pack.mode"));
        resourcePackUrl = c.getString("resource-pack.url", "");
        // The port is held to 1024..65535: 80 becomes 1024 and 70000 becomes 65535.
        resourcePackPort = Math.max(1024, Math.min(65535, c.getInt("resource-pack.embedded-port", 8123)));
        resourcePackPublicUrl = c.getString("resource-pack.public-url", "");
        resourcePackPrompt = c.getString("resource-pack.prompt", "HiveWorks");
        resourcePackRequired = c.getBoolean("resource-pack.require", false);
        customHiveModel = c.getBoolean("visuals.custom-hive-model", false);
        pollination = c.getBoolean("features.pollination", true);
        meadBuffs = c.getBoolean("features.mead-buffs", true);
        foxRaider = c.getBoolean("features.fox-raider", true);

        wildSwarm = c.getBoolean("features.wild-swarm", true);
        wildSwarmCheckSeconds = Math.max(15, c.getInt("wild-swarm.check-seconds", 60));
        wildSwarmCooldownMinutes = Math.max(1, c.getInt("wild-swarm.cooldown-minutes", 10));
        wildSwarmLifetimeMinutes = Math.max(1, c.getInt("wild-swarm.lifetime-minutes", 10));
        // Nested max and min act as a clamp: a max-bees of 1 becomes 2, and 12 becomes 10.
        wildSwarmMaxBees = Math.max(2, Math.min(10, c.getInt("wild-swarm.max-bees", 6)));

        queenRequired = c.getBoolean("queen.required", true);
        queenMaxCycles = Math.max(1, c.getInt("queen.max-cycles", 40));
        queenRoyalJellyCycles = Math.max(1, c.getInt("queen.royal-jelly-cycles", 20));
        // The cap is raised to at least queenMaxCycles. With max-cycles 100 and max-cycles-cap 80,
        // both end up 100. This line depends on queenMaxCycles already being set above.
        queenMaxCyclesCap = Math.max(queenMaxCycles, c.getInt("queen.max-cycles-cap", 80));

        guardEnabled = c.getBoolean("features.guard", true);
        // Guard bee count is held to 1..6 and radius to 3.0..32.0, so a radius of 50 is read as
        // 32.0.
        guardBees = Math.max(1, Math.min(6, c.getInt("guard.bees", 2)));
        guardRadius = Math.max(3.0, Math.min(32.0, c.getDouble("guard.radius", 8.0)));
        guardCooldownSeconds = Math.max(5, c.getInt("guard.cooldown-seconds", 30));
        guardLifetimeSeconds = Math.max(10, c.getInt("guard.lifetime-seconds", 60));
        guardAttackCreepers = c.getBoolean("guard.attack-creepers", false);
        guardIntervalSeconds = Math.max(1, c.getInt("guard.interval-seconds", 2));

        raidIntervalSeconds = Math.max(15, c.getInt("raid.interval-seconds", 60));
        // Both raid chances are probabilities clamped to 0..1.
        raidChance = clamp(c.getDouble("raid.chance", 0.25), 0.0, 1.0);
        raidBearChance = clamp(c.getDouble("raid.bear-chance", 0.20), 0.0, 1.0);
        raidCooldownMinutes = Math.max(1, c.getInt("raid.cooldown-minutes", 15));
        raidLifetimeSeconds = Math.max(10, c.getInt("raid.lifetime-seconds", 60));
        // At most 10 raids may be active and at least 1; the raid distance is held to 3.0..24.0.
        raidMaxActive = Math.max(1, Math.min(10, c.getInt("raid.max-active", 3)));
        raidDistance = Math.max(3.0, Math.min(24.0, c.getDouble("raid.distance", 8.0)));
        raidFoxSteal = Math.max(1, c.getInt("raid.fox-steal", 1));
        raidBearSteal = Math.max(1, c.getInt("raid.bear-steal", 3));

        // The radius is clamped to 3.0..32.0. The minimum counts only have lower bounds, for
        // example a min-fences of 2 becomes 4.
        apiaryRadius = clamp(c.getDouble("apiary.radius", 10.0), 3.0, 32.0);
        apiaryMinHives = Math.max(2, c.getInt("apiary.min-hives", 3));
        apiaryMinFlowers = Math.max(1, c.getInt("apiary.min-flowers", 3));
        apiaryMinFences = Math.max(4, c.getInt("apiary.min-fences", 8));
        // The speed bonus is at least 1.0, so a configured 0.9 is read as 1.0.
        apiarySpeedBonus = Math.max(1.0, c.getDouble("apiary.speed-bonus", 1.15));
        apiaryQualityBonus = Math.max(0.0, c.getDouble("apiary.quality-bonus", 0.05));

        dropContentsOnBreak = c.getBoolean("hive.drop-contents-on-break", true);

        flowerCacheSeconds = Math.max(30, c.getInt("production.flower-cache-seconds", 300));
        // Per-tick scan count is held to 1..256 and save batch size to 1..512.
        flowerScansPerTick = Math.max(1, Math.min(256, c.getInt("production.flower-scans-per-tick", 8)));
        saveBatchSize = Math.max(1, Math.min(512, c.getInt("production.save-batch-size", 20)));

        breedingEnabled = c.getBoolean("breeding.enabled", true);
        breedingMinutes = Math.max(1, c.getInt("breeding.minutes", 30));
        // The royal-cell-cost key is used when present. Otherwise royal-jelly-cost is used, and
        // then 1. The result is held to 0..16.
        breedingRoyalCellCost = Math.max(0, Math.min(16,
                c.getInt("breeding.royal-cell-cost", c.getInt("breeding.royal-jelly-cost", 1))));

        // The radius is held to 1..16. The chance values are clamped to 0..1 independently, so a
        // per-bee chance may exceed max-chance.
        pollinationRadius = Math.max(1, Math.min(16, c.getInt("pollination.radius", 5)));
        pollinationChancePerBee = clamp(c.getDouble("pollination.chance-per-bee", 0.05), 0.0, 1.0);
        pollinationMaxChance = clamp(c.getDouble("pollination.max-chance", 0.15), 0.0, 1.0);
        pollenBonus = clamp(c.getDouble("pollen.bonus", 0.10), 0.0, 1.0);

        stingEnabled = c.getBoolean("sting.enabled", true);
        stingBaseChance = clamp(c.getDouble("sting.base-chance", 0.15), 0.0, 1.0);
        // Sting damage is held to 0.0..20.0.
        stingDamage = Math.max(0.0, Math.min(20.0, c.getDouble("sting.damage", 2.0)));

        upgradeEnabled = c.getBoolean("upgrade.enabled", true);

        bossEnabled = c.getBoolean("boss.enabled", true);
        // Ritual costs may be 0 but are capped, at 16 candles and at 64 for royal jelly and royal
        // cells; the countdown is held to 3..120 seconds.
        ritualCountdownSeconds = Math.max(3, Math.min(120, c.getInt("boss.ritual.countdown-seconds", 15)));
        ritualCooldownMinutes = Math.max(1, c.getInt("boss.ritual.cooldown-minutes", 60));
        ritualCandles = Math.max(0, Math.min(16, c.getInt("boss.ritual.candles", 4)));
        ritualRoyalJelly = Math.max(0, Math.min(64, c.getInt("boss.ritual.royal-jelly", 4)));
        ritualRoyalCells = Math.max(0, Math.min(64, c.getInt("boss.ritual.royal-cells", 2)));
        // Boss health is held to 20..2000, so 5000 is read as 2000.0. The arena radius below is
        // held to 8..64.
        bossHealth = Math.max(20.0, Math.min(2000.0, c.getDouble("boss.health", 300.0)));
        bossMinions = Math.max(0, Math.min(16, c.getInt("boss.minions", 2)));
        bossMinionIntervalSeconds = Math.max(3, c.getInt("boss.minion-interval-seconds", 10));
        bossMinionCap = Math.max(1, Math.min(32, c.getInt("boss.minion-cap", 8)));
        bossArenaRadius = Math.max(8.0, Math.min(64.0, c.getDouble("boss.arena-radius", 32.0)));

        // Names go into a fresh ordered set, lowercased with Locale.ROOT so the result does not
        // depend on the server's default locale. Entries differing only in case collapse to one.
        Set<String> blacklist = new LinkedHashSet<>();
        for (String w : c.getStringList("worlds.blacklist")) {
            blacklist.add(w.toLowerCase(Locale.ROOT));
        }
        // The field is replaced only once the new set is complete, and the unmodifiable wrapper
        // rejects changes made through it.
        worldBlacklist = Collections.unmodifiableSet(blacklist);
    }

    /**
     * Returns v limited to min..max, for example clamp(1.5, 0.0, 1.0) is 1.0. If min exceeds max,
     * min wins because Math.max is applied last.
     */
    private static double clamp(double v, double min, double max) {
        return Math.max(min, Math.min(max, v));
    }

    /** Maps boolean-like values to mode names; anything else is returned upper-cased. */
    private static String normalizePackMode(Object raw) {
        // A missing key turns the resource pack mode off.
        if (raw == null) {
            return "OFF";
        }
        // String.valueOf turns a boolean true into "true", which upper-cases to TRUE and maps to
        // EMBEDDED. Any other text, such as "url", comes back as "URL" without being checked
        // against known modes.
        String s = String.valueOf(raw).toUpperCase(Locale.ROOT);
        return switch (s) {
            case "FALSE", "NO", "DISABLED" -> "OFF";
            case "TRUE", "YES" -> "EMBEDDED";
            default -> s;
        };
    }

    public StorageType storageType() {
        return storageType;
    }

    public String sqliteFile() {
        return sqliteFile;
    }

    public double baseMinutesPerLevel() {
        return baseMinutesPerLevel;
    }

    public int offlineCapHours() {
        return offlineCapHours;
    }

    public double nightRainMultiplier() {
        return nightRainMultiplier;
    }

    public int tickIntervalSeconds() {
        return tickIntervalSeconds;
    }

    public int saveIntervalSeconds() {
        return saveIntervalSeconds;
    }

    public double weightFlowers() {
        return weightFlowers;
    }

    public double weightFrames() {
        return weightFrames;
    }

    public double weightPurity() {
        return weightPurity;
    }

    public double goodThreshold() {
        return goodThreshold;
    }

    public double eliteThreshold() {
        return eliteThreshold;
    }

    public double legendaryThreshold() {
        return legendaryThreshold;
    }

    public int hivesPerChunk() {
        return hivesPerChunk;
    }

    public int hivesPerPlayer() {
        return hivesPerPlayer;
    }

    public String resourcePackMode() {
        return resourcePackMode;
    }

    public String resourcePackUrl() {
        return resourcePackUrl;
    }

    public int resourcePackPort() {
        return resourcePackPort;
    }

    public String resourcePackPublicUrl() {
        return resourcePackPublicUrl;
    }

    public String resourcePackPrompt() {
        return resourcePackPrompt;
    }

    public boolean resourcePackRequired() {
        return resourcePackRequired;
    }

    public boolean customHiveModel() {
        return customHiveModel;
    }

    public boolean pollination() {
        return pollination;
    }

    public boolean meadBuffs() {
        return meadBuffs;
    }

    public boolean foxRaider() {
        return foxRaider;
    }

    public boolean wildSwarm() {
        return wildSwarm;
    }

    public int wildSwarmCheckSeconds() {
        return wildSwarmCheckSeconds;
    }

    public int wildSwarmCooldownMinutes() {
        return wildSwarmCooldownMinutes;
    }

    public int wildSwarmLifetimeMinutes() {
        return wildSwarmLifetimeMinutes;
    }

    public int wildSwarmMaxBees() {
        return wildSwarmMaxBees;
    }

    public boolean queenRequired() {
        return queenRequired;
    }

    public int queenMaxCycles() {
        return queenMaxCycles;
    }

    public int queenRoyalJellyCycles() {
        return queenRoyalJellyCycles;
    }

    /**
     * Never below queenMaxCycles(), since reload raises it to that value.
     */
    public int queenMaxCyclesCap() {
        return queenMaxCyclesCap;
    }

    public boolean guardEnabled() {
        return guardEnabled;
    }

    public int guardBees() {
        return guardBees;
    }

    public double guardRadius() {
        return guardRadius;
    }

    public int guardCooldownSeconds() {
        return guardCooldownSeconds;
    }

    public int guardLifetimeSeconds() {
        return guardLifetimeSeconds;
    }

    public boolean guardAttackCreepers() {
        return guardAttackCreepers;
    }

    public int guardIntervalSeconds() {
        return guardIntervalSeconds;
    }

    public int raidIntervalSeconds() {
        return raidIntervalSeconds;
    }

    public double raidChance() {
        return raidChance;
    }

    public double raidBearChance() {
        return raidBearChance;
    }

    public int raidCooldownMinutes() {
        return raidCooldownMinutes;
    }

    public int raidLifetimeSeconds() {
        return raidLifetimeSeconds;
    }

    public int raidMaxActive() {
        return raidMaxActive;
    }

    public double raidDistance() {
        return raidDistance;
    }

    public int raidFoxSteal() {
        return raidFoxSteal;
    }

    public int raidBearSteal() {
        return raidBearSteal;
    }

    public double apiaryRadius() {
        return apiaryRadius;
    }

    public int apiaryMinHives() {
        return apiaryMinHives;
    }

    public int apiaryMinFlowers() {
        return apiaryMinFlowers;
    }

    public int apiaryMinFences() {
        return apiaryMinFences;
    }

    public double apiarySpeedBonus() {
        return apiarySpeedBonus;
    }

    public double apiaryQualityBonus() {
        return apiaryQualityBonus;
    }

    public boolean dropContentsOnBreak() {
        return dropContentsOnBreak;
    }

    public int flowerCacheSeconds() {
        return flowerCacheSeconds;
    }

    public int flowerScansPerTick() {
        return flowerScansPerTick;
    }

    public int saveBatchSize() {
        return saveBatchSize;
    }

    public boolean breedingEnabled() {
        return breedingEnabled;
    }

    public int breedingMinutes() {
        return breedingMinutes;
    }

    public int breedingRoyalCellCost() {
        return breedingRoyalCellCost;
    }

    public int pollinationRadius() {
        return pollinationRadius;
    }

    public double pollinationChancePerBee() {
        return pollinationChancePerBee;
    }

    public double pollinationMaxChance() {
        return pollinationMaxChance;
    }

    public double pollenBonus() {
        return pollenBonus;
    }

    public boolean stingEnabled() {
        return stingEnabled;
    }

    public double stingBaseChance() {
        return stingBaseChance;
    }

    public double stingDamage() {
        return stingDamage;
    }

    public boolean upgradeEnabled() {
        return upgradeEnabled;
    }

    public boolean bossEnabled() {
        return bossEnabled;
    }

    public int ritualCountdownSeconds() {
        return ritualCountdownSeconds;
    }

    public int ritualCooldownMinutes() {
        return ritualCooldownMinutes;
    }

    public int ritualCandles() {
        return ritualCandles;
    }

    public int ritualRoyalJelly() {
        return ritualRoyalJelly;
    }

    public int ritualRoyalCells() {
        return ritualRoyalCells;
    }

    public double bossHealth() {
        return bossHealth;
    }

    public int bossMinions() {
        return bossMinions;
    }

    public int bossMinionIntervalSeconds() {
        return bossMinionIntervalSeconds;
    }

    public int bossMinionCap() {
        return bossMinionCap;
    }

    public double bossArenaRadius() {
        return bossArenaRadius;
    }

    /**
     * Lowercases the argument the same way as the stored names, so "World_Nether" matches a
     * blacklist entry of "world_nether". The name must not be null.
     */
    public boolean isWorldBlacklisted(String worldName) {
        return worldBlacklist.contains(worldName.toLowerCase(Locale.ROOT));
    }
}

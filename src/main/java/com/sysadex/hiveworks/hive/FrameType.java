/*
 * Defines the five frame kinds and their tunable numbers: model data, use count, honey-cap bonus,
 * speed, quality weight, quality bonus and sting reduction. Constructor values are defaults;
 * applyConfig overwrites them in place, and since each enum constant is a single shared instance,
 * every frame of a type sees new values at once.
 */
package com.sysadex.hiveworks.hive;

public enum FrameType {
    WAX("Восковая рамка", 1101, 32, 1, 0.0, 0.10, 0.0, 0.0),
    HONEY("Медовая рамка", 1102, 64, 0, 0.25, 0.10, 0.0, 0.0),
    ROYAL("Маточная рамка", 1103, 16, 0, 0.0, 0.30, 0.0, 0.0),
    PROPOLIS("Прополисная рамка", 1104, 48, 0, 0.0, 0.10, 0.0, 0.50),
    AMETHYST("Аметистовая рамка", 1105, 128, 0, 0.10, 0.40, 0.08, 0.0);

    /**
     * Fields are mutable so config reloads can retune the constants at runtime.
     */
    private String displayName;
    private int customModelData;
    private int maxUses;
    private int maxHoneyBonus;
    private double speedBonus;
    private double qualityWeight;
    private double qualityBonus;
    private double stingReduction;

    FrameType(String displayName, int customModelData, int maxUses, int maxHoneyBonus,
              double speedBonus, double qualityWeight, double qualityBonus, double stingReduction) {
        this.displayName = displayName;
        this.customModelData = customModelData;
        this.maxUses = maxUses;
        this.maxHoneyBonus = maxHoneyBonus;
        this.speedBonus = speedBonus;
        this.qualityWeight = qualityWeight;
        this.qualityBonus = qualityBonus;
        this.stingReduction = stingReduction;
    }

    public void applyConfig(String displayName, int customModelData, int maxUses, int maxHoneyBonus,
                            double speedBonus, double qualityWeight, double qualityBonus, double stingReduction) {
        // A null or blank name keeps the current one and model data is taken as given; the rest is
        // clamped: uses to at least 1, honey, speed and quality bonus to at least 0, quality
        // weight and sting reduction to 0..1, so a configured weight of 1.5 becomes 1.
        if (displayName != null && !displayName.isBlank()) this.displayName = displayName;
        this.customModelData = customModelData;
        this.maxUses = Math.max(1, maxUses);
        this.maxHoneyBonus = Math.max(0, maxHoneyBonus);
        this.speedBonus = Math.max(0, speedBonus);
        this.qualityWeight = Math.max(0, Math.min(1, qualityWeight));
        this.qualityBonus = Math.max(0, qualityBonus);
        this.stingReduction = Math.max(0, Math.min(1, stingReduction));
    }

    public String displayName() { return displayName; }
    public int customModelData() { return customModelData; }
    public int maxUses() { return maxUses; }
    public int maxHoneyBonus() { return maxHoneyBonus; }
    public double speedBonus() { return speedBonus; }
    public double qualityWeight() { return qualityWeight; }
    public double qualityBonus() { return qualityBonus; }
    public double stingReduction() { return stingReduction; }

    /**
     * Reports only the first non-zero effect, checked as honey cap, speed, quality bonus, sting
     * reduction, else quality weight; with defaults AMETHYST shows its 10% speed and ROYAL its 30%
     * weight.
     */
    public String effectDescription() {
        if (maxHoneyBonus > 0) return "+" + maxHoneyBonus + " к максимуму мёда";
        if (speedBonus > 0) return "+" + Math.round(speedBonus * 100) + "% скорость";
        if (qualityBonus > 0) return "+" + Math.round(qualityBonus * 100) + "% качество";
        if (stingReduction > 0) return "-" + Math.round(stingReduction * 100) + "% укусы";
        return "+" + Math.round(qualityWeight * 100) + "% качество";
    }
}

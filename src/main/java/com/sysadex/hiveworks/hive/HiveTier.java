/*
 * Holds the four hive tiers in upgrade order, each with its bee and frame slot counts, its speed
 * and quality bonuses, its rare chance, its custom model data and its material name. The model
 * name and the next tier are both derived from the constant's ordinal, so reordering the constants
 * changes both.
 */
package com.sysadex.hiveworks.hive;

/** Уровни улья. */
public enum HiveTier {
  /**
   * Arguments in order: bee slots, frame slots, speed bonus, quality bonus, rare chance, custom
   * model data, material name.
   */
  I(3, 1, 0.00D, 0.00D, 0.00D, 1201, "Дубовый"),
  II(4, 2, 0.10D, 0.00D, 0.00D, 1202, "Еловый"),
  III(5, 3, 0.10D, 0.10D, 0.00D, 1203, "Тёмный дуб"),
  IV(6, 4, 0.10D, 0.10D, 0.15D, 1204, "Аметистовый");

  private final int beeSlots;
  private final int frameSlots;
  private final double speedBonus;
  private final double qualityBonus;
  private final double rareChance;
  private final int customModelData;
  private final String materialName;

  HiveTier(int beeSlots, int frameSlots, double speedBonus, double qualityBonus,
           double rareChance, int customModelData, String materialName) {
    this.beeSlots = beeSlots;
    this.frameSlots = frameSlots;
    this.speedBonus = speedBonus;
    this.qualityBonus = qualityBonus;
    this.rareChance = rareChance;
    this.customModelData = customModelData;
    this.materialName = materialName;
  }

  public int beeSlots() {
    return this.beeSlots;
  }

  public int frameSlots() {
    return this.frameSlots;
  }

  public double speedBonus() {
    return this.speedBonus;
  }

  public double qualityBonus() {
    return this.qualityBonus;
  }

  public double rareChance() {
    return this.rareChance;
  }

  public int customModelData() {
    return this.customModelData;
  }

  public String modelName() {
    // Ordinal plus one, so III gives "hive_t3".
    return "hive_t" + (this.ordinal() + 1);
  }

  public String display() {
    // For example, II gives "Еловый улей (II)".
    return this.materialName + " улей (" + this.name() + ")";
  }

  public HiveTier next() {
    HiveTier[] values = HiveTier.values();
    int next = this.ordinal() + 1;
    // Returns null for IV, the last tier, so callers must handle a tier that cannot be upgraded.
    return next < values.length ? values[next] : null;
  }
}

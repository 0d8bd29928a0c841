/*
 * Ranks honey quality from lowest to highest, each with a colour-tagged label and a model-data
 * number. QualityCalculator.qualityOf picks a rank by comparing a score against its thresholds.
 */
package com.sysadex.hiveworks.production;

/** Honey quality produced from hive conditions. */
public enum Quality {
    /**
     * Constants run from lowest to highest rank, the reverse of the order qualityOf checks its
     * thresholds.
     */
    ORDINARY ("<gray>Обычный</gray>",       2000),
    GOOD     ("<green>Хороший</green>",     2001),
    ELITE    ("<aqua>Элитный</aqua>",       2002),
    LEGENDARY("<gold>Легендарный</gold>",   2003);

    private final String displayName;
    private final int customModelData;

    Quality(String displayName, int customModelData) {
        this.displayName = displayName;
        this.customModelData = customModelData;
    }

    public String displayName() { return displayName; }
    public int customModelData() { return customModelData; }
}

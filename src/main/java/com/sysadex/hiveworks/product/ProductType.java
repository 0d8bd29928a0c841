/*
 * Lists the honey products, each with a colour-tagged display label, an item material and a
 * model-data number. The label and model data are mutable and are overwritten through applyConfig
 * when ProductRegistry loads products.yml. Because constants are shared, such a change affects
 * every use of the product.
 */
package com.sysadex.hiveworks.product;

import org.bukkit.Material;

/** All honey products Hive Works can produce. */
public enum ProductType {
    COMB         ("<yellow>Соты</yellow>",                     Material.HONEYCOMB,    2010),
    /**
     * Several products share HONEYCOMB, so their items are told apart only by model data and
     * label.
     */
    WAX          ("<gold>Воск</gold>",                         Material.HONEYCOMB,    2011),
    PROPOLIS     ("<dark_green>Прополис</dark_green>",         Material.GREEN_DYE,    2012),
    ROYAL_JELLY  ("<light_purple>Маточное молочко</light_purple>", Material.HONEY_BOTTLE, 2013),
    POLLEN       ("<yellow>Пыльца</yellow>",                   Material.YELLOW_DYE,   2014),
    ROYAL_CELL   ("<gold>Маточная ячейка</gold>",              Material.HONEYCOMB,    2015);

    private String displayName;
    private final Material material;
    private int customModelData;

    ProductType(String displayName, Material material, int customModelData) {
        this.displayName = displayName;
        this.material = material;
        this.customModelData = customModelData;
    }

    public void applyConfig(String name, int cmd) {
        // A null or blank name keeps the current label, but the model-data number is always
        // replaced.
        if (name != null && !name.isBlank()) this.displayName = name;
        this.customModelData = cmd;
    }

    public String displayName() { return displayName; }
    public Material material() { return material; }
    public int customModelData() { return customModelData; }
}

// Stand-in of Paper's org.bukkit.block.data.BlockData for the HiveWorks test host (stubs/); not the real server.
package org.bukkit.block.data;

import java.util.Locale;

import org.bukkit.Material;
import org.bukkit.block.data.type.Beehive;

/** The state of one block; subclasses carry the properties the plug-in reads (age, honey level). */
public class BlockData implements Cloneable {
    private final Material material;

    public BlockData(Material material) {
        this.material = material;
    }

    /** Stand-in factory: the default data of a material (a Beehive for hives, an Ageable for crops). */
    public static BlockData of(Material material) {
        switch (material.name()) {
            case "BEEHIVE", "BEE_NEST":
                return new Beehive(material);
            case "WHEAT", "CARROTS", "POTATOES":
                return new Ageable(material, 7);
            case "BEETROOTS", "NETHER_WART", "SWEET_BERRY_BUSH":
                return new Ageable(material, 3);
            case "COCOA":
                return new Ageable(material, 2);
            default:
                return new BlockData(material);
        }
    }

    public Material getMaterial() {
        return material;
    }

    /** E.g. {@code minecraft:beehive[honey_level=3]}. */
    public String getAsString() {
        String properties = properties();
        return "minecraft:" + material.name().toLowerCase(Locale.ROOT)
                + (properties.isEmpty() ? "" : "[" + properties + "]");
    }

    /** Comma-separated key=value pairs of the subclass's properties. */
    protected String properties() {
        return "";
    }

    @Override
    public BlockData clone() {
        try {
            return (BlockData) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && getAsString().equals(((BlockData) o).getAsString());
    }

    @Override
    public int hashCode() {
        return getAsString().hashCode();
    }

    @Override
    public String toString() {
        return getAsString();
    }
}

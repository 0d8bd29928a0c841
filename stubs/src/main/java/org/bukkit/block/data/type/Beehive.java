// Stand-in of Paper's org.bukkit.block.data.type.Beehive for the HiveWorks test host (stubs/); not the real server.
package org.bukkit.block.data.type;

import org.bukkit.Material;
import org.bukkit.block.data.BlockData;

/** Block data of a BEEHIVE or BEE_NEST: its honey level 0..5. */
public class Beehive extends BlockData {
    private int honeyLevel;

    public Beehive(Material material) {
        super(material);
    }

    public int getHoneyLevel() {
        return honeyLevel;
    }

    public void setHoneyLevel(int honeyLevel) {
        if (honeyLevel < 0 || honeyLevel > getMaximumHoneyLevel()) {
            throw new IllegalArgumentException("honey level " + honeyLevel + " is not in 0..5");
        }
        this.honeyLevel = honeyLevel;
    }

    public int getMaximumHoneyLevel() {
        return 5;
    }

    @Override
    protected String properties() {
        return "honey_level=" + honeyLevel;
    }
}

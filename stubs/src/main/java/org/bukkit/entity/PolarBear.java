// Stand-in of Paper's org.bukkit.entity.PolarBear for the HiveWorks test host (stubs/); not the real server.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.World;

public class PolarBear extends Animals {

    public PolarBear(World world, Location location) {
        super(world, location);
    }

    @Override
    protected double defaultMaxHealth() {
        return 30.0;
    }
}

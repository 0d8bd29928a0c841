// Stand-in of Paper's org.bukkit.entity.Creeper for the HiveWorks test host (stubs/); not the real server.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.World;

public class Creeper extends Monster {

    public Creeper(World world, Location location) {
        super(world, location);
    }

    @Override
    protected double defaultMaxHealth() {
        return 20.0;
    }
}

// Stand-in of Paper's org.bukkit.entity.EnderDragon for the HiveWorks test host (stubs/); not the real server.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.World;

public class EnderDragon extends Mob {

    public EnderDragon(World world, Location location) {
        super(world, location);
    }

    @Override
    protected double defaultMaxHealth() {
        return 200.0;
    }
}

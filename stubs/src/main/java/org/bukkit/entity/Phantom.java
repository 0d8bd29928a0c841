// Stand-in of Paper's org.bukkit.entity.Phantom for the HiveWorks test host (stubs/); not the real server.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.World;

public class Phantom extends Mob {

    public Phantom(World world, Location location) {
        super(world, location);
    }

    @Override
    protected double defaultMaxHealth() {
        return 20.0;
    }
}

// Stand-in of Paper's org.bukkit.entity.Wither for the HiveWorks test host (stubs/); not the real server.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.World;

public class Wither extends Monster {

    public Wither(World world, Location location) {
        super(world, location);
    }

    @Override
    protected double defaultMaxHealth() {
        return 300.0;
    }
}

// Stand-in of Paper's org.bukkit.entity.Slime for the HiveWorks test host (stubs/); not the real server.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.World;

public class Slime extends Mob {

    public Slime(World world, Location location) {
        super(world, location);
    }

    @Override
    protected double defaultMaxHealth() {
        return 4.0;
    }
}

// Stand-in of Paper's org.bukkit.entity.ArmorStand for the HiveWorks test host (stubs/); not the real server.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.World;

public class ArmorStand extends LivingEntity {

    public ArmorStand(World world, Location location) {
        super(world, location);
    }

    @Override
    protected double defaultMaxHealth() {
        return 20.0;
    }
}

// Stand-in of Paper's org.bukkit.entity.Warden for the HiveWorks test host (stubs/); not the real server.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.World;

public class Warden extends Monster {

    public Warden(World world, Location location) {
        super(world, location);
    }

    @Override
    protected double defaultMaxHealth() {
        return 500.0;
    }
}

// Stand-in of Paper's org.bukkit.entity.Animals for the HiveWorks test host (stubs/); not the real server.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.World;

/** Animals, with the adult flag Bukkit's Ageable gives them. */
public class Animals extends Mob {
    private volatile boolean adult = true;

    public Animals(World world, Location location) {
        super(world, location);
    }

    @Override
    protected double defaultMaxHealth() {
        return 10.0;
    }

    public void setAdult() {
        adult = true;
    }

    public void setBaby() {
        adult = false;
    }

    public boolean isAdult() {
        return adult;
    }
}

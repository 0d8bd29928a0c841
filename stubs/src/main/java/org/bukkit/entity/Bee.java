// Stand-in of Paper's org.bukkit.entity.Bee for the HiveWorks test host (stubs/); not the real server.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.World;

public class Bee extends Animals {
    private volatile int anger;

    public Bee(World world, Location location) {
        super(world, location);
    }

    @Override
    protected double defaultMaxHealth() {
        return 10.0;
    }

    public int getAnger() {
        return anger;
    }

    public void setAnger(int anger) {
        this.anger = anger;
    }
}

// Stand-in of Paper's com.destroystokyo.paper.entity.Pathfinder for the HiveWorks test host (stubs/); not the real server.
package com.destroystokyo.paper.entity;

import org.bukkit.Location;
import org.bukkit.entity.Mob;

/** A mob's pathfinder; moving puts the mob at the target at once (there is no walking). */
public class Pathfinder {
    private final Mob mob;

    public Pathfinder(Mob mob) {
        this.mob = mob;
    }

    public Mob getEntity() {
        return mob;
    }

    public boolean moveTo(Location location) {
        return moveTo(location, 1.0);
    }

    /** Puts the mob at the location; false for a location in another world, or a removed mob. */
    public boolean moveTo(Location location, double speed) {
        if (location == null || !mob.isValid()
                || (location.getWorld() != null && location.getWorld() != mob.getWorld())) {
            return false;
        }
        return mob.teleport(location);
    }
}

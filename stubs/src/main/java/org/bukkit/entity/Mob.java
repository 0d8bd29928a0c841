// Stand-in of Paper's org.bukkit.entity.Mob for the HiveWorks test host (stubs/); not the real server.
package org.bukkit.entity;

import com.destroystokyo.paper.entity.Pathfinder;

import org.bukkit.Location;
import org.bukkit.World;

/**
 * A mob with a target and a pathfinder. There is no AI: setTarget just stores the target (the
 * console's `target` line fires the event first), and the pathfinder moves the mob at once.
 */
public class Mob extends LivingEntity {
    private final Pathfinder pathfinder = new Pathfinder(this);
    private volatile LivingEntity target;

    public Mob(World world, Location location) {
        super(world, location);
    }

    public LivingEntity getTarget() {
        return target;
    }

    public void setTarget(LivingEntity target) {
        this.target = target;
    }

    public Pathfinder getPathfinder() {
        return pathfinder;
    }
}

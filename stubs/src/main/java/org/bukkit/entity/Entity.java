// Stand-in of Paper's org.bukkit.entity.Entity for the HiveWorks test host (stubs/); not the real server.
package org.bukkit.entity;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.persistence.PersistentDataContainer;

/**
 * Base of every stand-in entity: id from one global counter, random UUID, location, custom name,
 * persistent data, its own scheduler. It is valid from the moment a world adds it until remove().
 */
public class Entity {
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);

    private final int entityId = NEXT_ID.getAndIncrement();
    private final UUID uuid;
    private final PersistentDataContainer persistentData = new PersistentDataContainer();
    private final EntityScheduler scheduler = new EntityScheduler(this);
    private volatile World world;
    private volatile Location location;
    private volatile Component customName;
    private volatile boolean customNameVisible;
    private volatile boolean persistent = true;
    private volatile boolean gravity = true;
    private volatile boolean invulnerable;
    private volatile boolean silent;
    private volatile boolean removed;

    public Entity(World world, Location location) {
        this(world, location, UUID.randomUUID());
    }

    protected Entity(World world, Location location, UUID uuid) {
        this.world = world;
        Location at = location.clone();
        at.setWorld(world);
        this.location = at;
        this.uuid = uuid;
    }

    public int getEntityId() {
        return entityId;
    }

    public UUID getUniqueId() {
        return uuid;
    }

    public World getWorld() {
        return world;
    }

    /** A copy of the entity's position. */
    public Location getLocation() {
        return location.clone();
    }

    /** Moves the entity, into another world if the location names one. */
    public boolean teleport(Location target) {
        World targetWorld = target.getWorld() != null ? target.getWorld() : world;
        Location at = target.clone();
        at.setWorld(targetWorld);
        if (targetWorld != world) {
            boolean inWorld = world != null && world.hasEntity(this);
            if (inWorld) {
                world.removeEntity(this);
            }
            world = targetWorld;
            location = at;
            if (inWorld && !removed) {
                targetWorld.addEntity(this);
            }
        } else {
            location = at;
        }
        return true;
    }

    /** The custom name as plain text, or the type's name (the class's simple name). */
    public String getName() {
        Component name = customName;
        return name != null ? PlainTextComponentSerializer.plainText().serialize(name) : getClass().getSimpleName();
    }

    public Component customName() {
        return customName;
    }

    public void customName(Component customName) {
        this.customName = customName;
    }

    public void setCustomNameVisible(boolean visible) {
        this.customNameVisible = visible;
    }

    public boolean isCustomNameVisible() {
        return customNameVisible;
    }

    public PersistentDataContainer getPersistentDataContainer() {
        return persistentData;
    }

    /** The scheduler whose tasks follow this entity and end when it is removed. */
    public EntityScheduler getScheduler() {
        return scheduler;
    }

    public void setPersistent(boolean persistent) {
        this.persistent = persistent;
    }

    public boolean isPersistent() {
        return persistent;
    }

    public void setGravity(boolean gravity) {
        this.gravity = gravity;
    }

    public boolean hasGravity() {
        return gravity;
    }

    public void setInvulnerable(boolean invulnerable) {
        this.invulnerable = invulnerable;
    }

    public boolean isInvulnerable() {
        return invulnerable;
    }

    public void setSilent(boolean silent) {
        this.silent = silent;
    }

    public boolean isSilent() {
        return silent;
    }

    /** Other entities of this world within the box of half-sizes x, y, z around this one. */
    public List<Entity> getNearbyEntities(double x, double y, double z) {
        List<Entity> result = new ArrayList<>(world.getNearbyEntities(location, x, y, z));
        result.remove(this);
        return result;
    }

    /** In a world and neither removed nor dead. */
    public boolean isValid() {
        return !removed && world != null && world.hasEntity(this);
    }

    /** Removed (or, for living entities, dead). */
    public boolean isDead() {
        return removed;
    }

    /** Takes the entity out of its world; its scheduled tasks end (their retired callbacks run). */
    public void remove() {
        if (removed) {
            return;
        }
        removed = true;
        if (world != null) {
            world.removeEntity(this);
        }
        scheduler.retire();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{id=" + entityId + ",name=" + getName() + "}";
    }
}

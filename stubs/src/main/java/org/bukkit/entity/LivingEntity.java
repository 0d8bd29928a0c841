// Stand-in of Paper's org.bukkit.entity.LivingEntity for the HiveWorks test host (stubs/); not the real server.
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/**
 * An entity with health and potion effects. Health reaching 0 makes it dead at once (isDead true,
 * isValid false); the world's next tick removes a dead non-player entity, so a death event can
 * still read its world and location.
 */
public class LivingEntity extends Entity {
    private final Map<PotionEffectType, PotionEffect> effects = new LinkedHashMap<>();
    private volatile double maxHealth;
    private volatile double health;
    private volatile boolean dead;
    private volatile boolean removeWhenFarAway = true;

    public LivingEntity(World world, Location location) {
        super(world, location);
        this.maxHealth = defaultMaxHealth();
        this.health = maxHealth;
    }

    protected LivingEntity(World world, Location location, java.util.UUID uuid) {
        super(world, location, uuid);
        this.maxHealth = defaultMaxHealth();
        this.health = maxHealth;
    }

    /** The vanilla maximum health of this kind of entity. */
    protected double defaultMaxHealth() {
        return 20.0;
    }

    public double getHealth() {
        return health;
    }

    /** Sets the health (0..max); 0 kills the entity, a positive health brings a dead one back. */
    public void setHealth(double health) {
        if (health < 0.0 || health > maxHealth) {
            throw new IllegalArgumentException("Health must be between 0 and " + maxHealth + "(" + health + ")");
        }
        this.health = health;
        dead = health <= 0.0;
    }

    public double getMaxHealth() {
        return maxHealth;
    }

    public void setMaxHealth(double maxHealth) {
        if (maxHealth <= 0.0) {
            throw new IllegalArgumentException("Max health must be greater than 0");
        }
        this.maxHealth = maxHealth;
        if (health > maxHealth) {
            health = maxHealth;
        }
    }

    /** Lowers the health by the amount (not below 0); at 0 the entity dies. Fires no event. */
    public void damage(double amount) {
        if (dead || amount <= 0.0) {
            return;
        }
        setHealth(Math.max(0.0, health - amount));
    }

    public void damage(double amount, Entity source) {
        damage(amount);
    }

    /** Prints {@code effect <name> <TYPE> <duration> <amplifier>} and keeps the effect. */
    public boolean addPotionEffect(PotionEffect effect) {
        synchronized (effects) {
            effects.put(effect.getType(), effect);
        }
        standin.Out.println("effect " + getName() + " " + effect.getType().getName() + " " + effect.getDuration()
                + " " + effect.getAmplifier());
        return true;
    }

    public Collection<PotionEffect> getActivePotionEffects() {
        synchronized (effects) {
            return new ArrayList<>(effects.values());
        }
    }

    public boolean hasPotionEffect(PotionEffectType type) {
        synchronized (effects) {
            return effects.containsKey(type);
        }
    }

    public PotionEffect getPotionEffect(PotionEffectType type) {
        synchronized (effects) {
            return effects.get(type);
        }
    }

    public void removePotionEffect(PotionEffectType type) {
        synchronized (effects) {
            effects.remove(type);
        }
    }

    public void setRemoveWhenFarAway(boolean remove) {
        this.removeWhenFarAway = remove;
    }

    public boolean getRemoveWhenFarAway() {
        return removeWhenFarAway;
    }

    @Override
    public boolean isDead() {
        return dead || super.isDead();
    }

    @Override
    public boolean isValid() {
        return !dead && super.isValid();
    }
}

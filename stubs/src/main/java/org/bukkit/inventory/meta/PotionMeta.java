// Stand-in of Bukkit's org.bukkit.inventory.meta.PotionMeta for the HiveWorks test host (stubs/); not the real server.
package org.bukkit.inventory.meta;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.bukkit.potion.PotionEffect;

/** Meta of POTION, SPLASH_POTION and LINGERING_POTION. */
public class PotionMeta extends ItemMeta implements Damageable {
    private final List<PotionEffect> customEffects = new ArrayList<>();

    public PotionMeta() {
    }

    /** A copy of {@code other}: common fields, and custom effects when it is a PotionMeta. */
    public PotionMeta(ItemMeta other) {
        super(other);
        if (other instanceof PotionMeta potion) {
            customEffects.addAll(potion.customEffects);
        }
    }

    public boolean hasCustomEffects() {
        return !customEffects.isEmpty();
    }

    public List<PotionEffect> getCustomEffects() {
        return Collections.unmodifiableList(new ArrayList<>(customEffects));
    }

    /** Adds the effect; one of the same type is replaced only when {@code overwrite}. */
    public boolean addCustomEffect(PotionEffect effect, boolean overwrite) {
        if (effect == null) {
            throw new IllegalArgumentException("Potion effect cannot be null");
        }
        for (int i = 0; i < customEffects.size(); i++) {
            if (customEffects.get(i).getType() == effect.getType()) {
                if (!overwrite || customEffects.get(i).equals(effect)) {
                    return false;
                }
                customEffects.set(i, effect);
                return true;
            }
        }
        customEffects.add(effect);
        return true;
    }

    @Override
    public PotionMeta clone() {
        return new PotionMeta(this);
    }

    @Override
    public boolean equals(Object o) {
        return super.equals(o) && customEffects.equals(((PotionMeta) o).customEffects);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), customEffects);
    }
}

// Stand-in of Bukkit's org.bukkit.inventory.meta.Damageable for the HiveWorks test host (stubs/); not the real server.
package org.bukkit.inventory.meta;

/** Every stand-in item meta is Damageable, as on Paper. */
public interface Damageable {
    boolean hasDamage();

    int getDamage();

    void setDamage(int damage);
}

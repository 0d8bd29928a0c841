// Stand-in host's plain item meta (what Paper's server gives every non-potion item) for the HiveWorks test host (stubs/); not the real server.
package org.bukkit.inventory.meta;

/** The meta of every material except potions. */
public class BasicItemMeta extends ItemMeta implements Damageable {

    public BasicItemMeta() {
    }

    /** A copy of the common fields of {@code other}. */
    public BasicItemMeta(ItemMeta other) {
        super(other);
    }

    @Override
    public BasicItemMeta clone() {
        return new BasicItemMeta(this);
    }
}

// Stand-in of Paper's org.bukkit.entity.Item for the HiveWorks test host (stubs/); not the real server.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.inventory.ItemStack;

/** A dropped item. */
public class Item extends Entity {
    private volatile ItemStack itemStack;

    public Item(World world, Location location) {
        super(world, location);
    }

    public ItemStack getItemStack() {
        return itemStack;
    }

    public void setItemStack(ItemStack itemStack) {
        this.itemStack = itemStack;
    }
}

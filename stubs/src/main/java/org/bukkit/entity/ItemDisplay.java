// Stand-in of Paper's org.bukkit.entity.ItemDisplay for the HiveWorks test host (stubs/); not the real server.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.inventory.ItemStack;

/** A display showing an item. */
public class ItemDisplay extends Display {

    public enum ItemDisplayTransform {
        NONE,
        THIRDPERSON_LEFTHAND,
        THIRDPERSON_RIGHTHAND,
        FIRSTPERSON_LEFTHAND,
        FIRSTPERSON_RIGHTHAND,
        HEAD,
        GUI,
        GROUND,
        FIXED
    }

    private volatile ItemStack itemStack;
    private volatile ItemDisplayTransform itemDisplayTransform = ItemDisplayTransform.NONE;

    public ItemDisplay(World world, Location location) {
        super(world, location);
    }

    public ItemStack getItemStack() {
        // With no stack set, this stub returns null, while Paper gives an empty air stack.
        return itemStack == null ? null : itemStack.clone();
    }

    public void setItemStack(ItemStack item) {
        this.itemStack = item == null ? null : item.clone();
    }

    public ItemDisplayTransform getItemDisplayTransform() {
        return itemDisplayTransform;
    }

    public void setItemDisplayTransform(ItemDisplayTransform transform) {
        this.itemDisplayTransform = transform;
    }
}

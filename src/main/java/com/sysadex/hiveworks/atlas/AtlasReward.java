package com.sysadex.hiveworks.atlas;

import com.sysadex.hiveworks.item.ItemFactory;
import com.sysadex.hiveworks.product.ProductType;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;

/** One claimable reward, unlocked once the player has discovered {@link #threshold} distinct species. */
public record AtlasReward(
        int threshold,
        String name,
        Material material,
        int amount,
        ProductType product) {

    /** Item given to the player on claim; product rewards are built by the item factory. */
    public ItemStack create(ItemFactory items) {
        if (product != null) {
            // Product rewards pass the amount to the item factory as configured, without the 1..64
            // clamp used for plain items.
            return items.product(product, amount);
        }
        // Plain items become a single stack, so an amount of 0 gives 1 item and 200 gives 64.
        return new ItemStack(material, Math.max(1, Math.min(64, amount)));
    }
}

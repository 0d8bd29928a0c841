/*
 * Checks each HiveWorks crafting recipe by emptying the player's storage, handing over exactly the
 * listed ingredients and crafting by key. Vanilla items come through console "give" lines, plugin
 * items as ItemStacks built by the plugin's item factory. Each call to craft returns only that
 * craft's printed lines, so a result or "missing" message can be asserted on its own. The last
 * step stops the server and checks that the recipes are unregistered.
 */
package com.sysadex.hiveworks;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.sysadex.hiveworks.product.ProductType;
import com.sysadex.hiveworks.production.Quality;

import java.util.List;

import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

/** Every HiveWorks recipe crafts its item from its ingredients; the recipes go on disable. */
class RecipeTest extends JobTestSupport {

    private ItemStack product(ProductType type) {
        // One product item of the type, as made by the plugin, so it carries whatever marks the
        // recipes look for.
        return plugin().itemFactory().product(type, 1);
    }

    private ItemStack honey(Quality quality) {
        // Honey of a given quality; the mead recipes tell honey apart by this quality.
        return plugin().itemFactory().honey(quality, 1);
    }

    /** Crafts the recipe from an inventory holding just the given ingredients. */
    private List<String> craft(String key, List<ItemStack> products, String... vanilla) {
        // Clears the 36 storage slots on the server thread, so leftovers from the previous craft
        // cannot complete the next recipe.
        server.call(() -> {
            for (int slot = 0; slot < 36; slot++) {
                player("Alex").getInventory().setItem(slot, null);
            }
        });
        // Each vanilla string is "MATERIAL [count]", as taken by the console give command.
        for (String item : vanilla) {
            run("give Alex " + item);
        }
        products.forEach(item -> give("Alex", item));
        return run("craft Alex " + key);
    }

    @Test
    void everyRecipeCraftsItsItemAndIsRemovedOnDisable() throws Exception {
        startEn();
        run("join Alex");
        assertPrinted(craft("net", List.of(), "STICK", "STRING 3"), "crafted BRUSH x1 \"Bee net\"");
        assertPrinted(craft("smoker", List.of(), "IRON_INGOT 5", "TORCH", "LEATHER 3"), "crafted BLAZE_ROD x1 \"Bee smoker\"");
        assertPrinted(craft("wax_from_comb", List.of(product(ProductType.COMB))), "crafted HONEYCOMB x1 \"Wax\"");
        assertPrinted(craft("royal_cell", List.of(product(ProductType.WAX), product(ProductType.ROYAL_JELLY)), "HONEYCOMB"),
                "crafted HONEYCOMB x1 \"Royal cell\"");
        assertPrinted(craft("potion_regeneration", List.of(product(ProductType.ROYAL_JELLY)), "GLASS_BOTTLE"),
                "crafted POTION x1 \"Royal regeneration potion\" [Regeneration I for 20 seconds.]");
        // Frames differ only in their extra ingredient and their uses: wax 32, honey 64, royal 16,
        // propolis 48, amethyst 128.
        assertPrinted(craft("frame_wax", List.of(product(ProductType.WAX)), "STICK 8"), "crafted HONEYCOMB x1 \"Wax frame\" [Uses: 32/32");
        assertPrinted(craft("frame_honey", List.of(), "STICK 8", "HONEY_BOTTLE"), "crafted HONEYCOMB x1 \"Honey frame\" [Uses: 64/64");
        assertPrinted(craft("frame_royal", List.of(product(ProductType.ROYAL_JELLY)), "STICK 8"), "\"Royal frame\" [Uses: 16/16");
        assertPrinted(craft("frame_propolis", List.of(product(ProductType.PROPOLIS)), "STICK 8"), "\"Propolis frame\" [Uses: 48/48");
        assertPrinted(craft("frame_amethyst", List.of(), "STICK 8", "AMETHYST_SHARD"), "\"Amethyst frame\" [Uses: 128/128");
        assertPrinted(craft("mead_meadow", List.of(honey(Quality.ORDINARY)), "WHEAT", "GLASS_BOTTLE"), "crafted HONEY_BOTTLE x1 \"Meadow mead\"");
        assertPrinted(craft("mead_forest", List.of(honey(Quality.GOOD)), "WHEAT", "GLASS_BOTTLE"), "crafted HONEY_BOTTLE x1 \"Forest mead\"");
        assertPrinted(craft("mead_elite", List.of(honey(Quality.ELITE)), "WHEAT", "GLASS_BOTTLE"), "crafted HONEY_BOTTLE x1 \"Elite mead\"");
        // Candle recipes yield two candles for one wax.
        assertPrinted(craft("candle_candle", List.of(product(ProductType.WAX)), "STRING"), "crafted CANDLE x2");
        assertPrinted(craft("candle_red_candle", List.of(product(ProductType.WAX)), "STRING", "RED_DYE"), "crafted RED_CANDLE x2");
        assertPrinted(craft("candle_yellow_candle", List.of(product(ProductType.WAX)), "STRING", "YELLOW_DYE"), "crafted YELLOW_CANDLE x2");
        assertPrinted(craft("candle_blue_candle", List.of(product(ProductType.WAX)), "STRING", "BLUE_DYE"), "crafted BLUE_CANDLE x2");

        // The honey's quality picks the mead; plain honeycomb is no wax.
        assertPrinted(craft("mead_elite", List.of(honey(Quality.GOOD)), "WHEAT", "GLASS_BOTTLE"),
                "Alex cannot craft hiveworks:mead_elite: missing HONEY_BOTTLE x1 \"Elite honey\"");
        // A plain HONEYCOMB shares the Wax product's material but does not count as wax.
        assertPrinted(craft("candle_candle", List.of(), "HONEYCOMB", "STRING"), "missing HONEYCOMB x1 \"Wax\"");

        NamespacedKey net = NamespacedKey.fromString("hiveworks:net");
        // Registered while the plugin runs.
        assertNotNull(server.server().getRecipe(net));
        server.stop();
        // After stop, both the first and the last recipe are gone.
        assertNull(server.server().getRecipe(net));
        assertNull(server.server().getRecipe(NamespacedKey.fromString("hiveworks:candle_blue_candle")));
    }
}

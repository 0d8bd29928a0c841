// Stand-in of Bukkit's org.bukkit.inventory.ShapelessRecipe for the HiveWorks test host (stubs/); not the real server.
package org.bukkit.inventory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.bukkit.Keyed;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;

/** Up to nine ingredients in any arrangement; each entry of getChoiceList() takes one item. */
public class ShapelessRecipe implements Recipe, Keyed {
    /**
     * The fields of this class are the same as Bukkit's ShapelessRecipe; what differs is noted on
     * getChoiceList.
     */
    private final NamespacedKey key;
    private final ItemStack result;
    private final List<RecipeChoice> ingredients = new ArrayList<>();

    public ShapelessRecipe(NamespacedKey key, ItemStack result) {
        if (key == null || result == null || result.getType() == Material.AIR) {
            throw new IllegalArgumentException("Recipe needs a key and a non-air result");
        }
        this.key = key;
        this.result = result.clone();
    }

    public ShapelessRecipe addIngredient(Material ingredient) {
        return addIngredient(1, ingredient);
    }

    public ShapelessRecipe addIngredient(int count, Material ingredient) {
        if (ingredients.size() + count > 9) {
            throw new IllegalArgumentException("Shapeless recipes cannot have more than 9 ingredients");
        }
        for (int i = 0; i < count; i++) {
            ingredients.add(new RecipeChoice.MaterialChoice(ingredient));
        }
        return this;
    }

    public ShapelessRecipe addIngredient(RecipeChoice ingredient) {
        if (ingredients.size() + 1 > 9) {
            throw new IllegalArgumentException("Shapeless recipes cannot have more than 9 ingredients");
        }
        ingredients.add(ingredient);
        return this;
    }

    public List<RecipeChoice> getChoiceList() {
        // The list is unmodifiable and holds the stored choices themselves, whereas Bukkit returns
        // a modifiable list of cloned choices.
        return Collections.unmodifiableList(new ArrayList<>(ingredients));
    }

    @Override
    public ItemStack getResult() {
        return result.clone();
    }

    @Override
    public NamespacedKey getKey() {
        return key;
    }
}

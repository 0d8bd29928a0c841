// Stand-in of Bukkit's org.bukkit.inventory.ShapedRecipe for the HiveWorks test host (stubs/); not the real server.
package org.bukkit.inventory;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.Keyed;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;

/**
 * A grid recipe: getShape() rows of symbol characters (space = empty cell), getChoiceMap() what
 * each symbol accepts. Each occurrence of a symbol in the shape takes one item.
 */
public class ShapedRecipe implements Recipe, Keyed {
    private final NamespacedKey key;
    private final ItemStack result;
    private String[] rows;
    private final Map<Character, RecipeChoice> ingredients = new LinkedHashMap<>();

    public ShapedRecipe(NamespacedKey key, ItemStack result) {
        if (key == null || result == null || result.getType() == Material.AIR) {
            throw new IllegalArgumentException("Recipe needs a key and a non-air result");
        }
        this.key = key;
        this.result = result.clone();
    }

    /** One to three rows of one to three characters each, all the same length. */
    public ShapedRecipe shape(String... shape) {
        if (shape == null || shape.length < 1 || shape.length > 3) {
            throw new IllegalArgumentException("Crafting recipes should be 1, 2 or 3 rows");
        }
        int width = -1;
        for (String row : shape) {
            if (row == null || row.isEmpty() || row.length() > 3) {
                throw new IllegalArgumentException("Crafting rows should be 1, 2, or 3 characters");
            }
            if (width != -1 && width != row.length()) {
                throw new IllegalArgumentException("Crafting recipes must be rectangular");
            }
            width = row.length();
        }
        this.rows = shape.clone();
        Map<Character, RecipeChoice> kept = new LinkedHashMap<>();
        for (String row : rows) {
            for (char c : row.toCharArray()) {
                if (c != ' ') {
                    kept.put(c, ingredients.get(c));
                }
            }
        }
        ingredients.clear();
        ingredients.putAll(kept);
        return this;
    }

    public ShapedRecipe setIngredient(char key, Material ingredient) {
        return setIngredient(key, new RecipeChoice.MaterialChoice(ingredient));
    }

    public ShapedRecipe setIngredient(char key, RecipeChoice ingredient) {
        if (!ingredients.containsKey(key)) {
            throw new IllegalArgumentException("Symbol does not appear in the shape: " + key);
        }
        ingredients.put(key, ingredient);
        return this;
    }

    public String[] getShape() {
        return rows == null ? new String[0] : rows.clone();
    }

    /** Symbol to choice; a symbol of the shape without an ingredient maps to null. */
    public Map<Character, RecipeChoice> getChoiceMap() {
        return Collections.unmodifiableMap(new LinkedHashMap<>(ingredients));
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

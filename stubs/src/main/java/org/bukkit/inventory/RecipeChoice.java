// Stand-in of Bukkit's org.bukkit.inventory.RecipeChoice for the HiveWorks test host (stubs/); not the real server.
package org.bukkit.inventory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

import org.bukkit.Material;

/** What a recipe slot accepts; test(item) says whether one item fits. */
public interface RecipeChoice extends Predicate<ItemStack> {

    /**
     * Bukkit's RecipeChoice also declares getItemStack and clone, but this stub declares only
     * test.
     */
    @Override
    boolean test(ItemStack item);

    /** Any item of one of the materials. */
    final class MaterialChoice implements RecipeChoice {
        private final List<Material> choices;

        public MaterialChoice(Material... choices) {
            this(Arrays.asList(choices));
        }

        public MaterialChoice(List<Material> choices) {
            if (choices == null || choices.isEmpty()) {
                throw new IllegalArgumentException("Must have at least one choice");
            }
            for (Material material : choices) {
                // Only Material.AIR is rejected here, while Bukkit rejects every air material
                // through isAir.
                if (material == null || material == Material.AIR) {
                    throw new IllegalArgumentException("Cannot have null or empty choice");
                }
            }
            this.choices = new ArrayList<>(choices);
        }

        @Override
        public boolean test(ItemStack item) {
            return item != null && choices.contains(item.getType());
        }

        public List<Material> getChoices() {
            return Collections.unmodifiableList(choices);
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof MaterialChoice other && choices.equals(other.choices);
        }

        @Override
        public int hashCode() {
            return choices.hashCode();
        }

        @Override
        public String toString() {
            return "MaterialChoice{" + choices + "}";
        }
    }

    /** Items similar (ItemStack.isSimilar: same type, equal meta) to one of the stacks. */
    final class ExactChoice implements RecipeChoice {
        private final List<ItemStack> choices;

        public ExactChoice(ItemStack... stacks) {
            this(Arrays.asList(stacks));
        }

        public ExactChoice(List<ItemStack> stacks) {
            if (stacks == null || stacks.isEmpty()) {
                throw new IllegalArgumentException("Must have at least one choice");
            }
            this.choices = new ArrayList<>();
            for (ItemStack stack : stacks) {
                if (stack == null || stack.getType() == Material.AIR) {
                    throw new IllegalArgumentException("Cannot have null or empty choice");
                }
                this.choices.add(stack.clone());
            }
        }

        @Override
        public boolean test(ItemStack item) {
            for (ItemStack match : choices) {
                if (match.isSimilar(item)) {
                    return true;
                }
            }
            return false;
        }

        public List<ItemStack> getChoices() {
            List<ItemStack> copy = new ArrayList<>();
            for (ItemStack stack : choices) {
                copy.add(stack.clone());
            }
            return Collections.unmodifiableList(copy);
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof ExactChoice other && choices.equals(other.choices);
        }

        @Override
        public int hashCode() {
            return choices.hashCode();
        }

        @Override
        public String toString() {
            return "ExactChoice{" + choices + "}";
        }
    }
}

/*
 * Builds the plugin's custom crafting recipes, adds them to the server and remembers their keys so
 * they can be removed again. registerAll builds each recipe with a private builder and passes it
 * to register, which hands it to Bukkit and records its key. unregisterAll later removes every
 * recorded key. Results and plugin-made ingredients come from the plugin's item factory. Those
 * ingredients use exact-item choices, so an ordinary item of the same material does not match.
 */
package com.sysadex.hiveworks.craft;

import com.sysadex.hiveworks.HiveWorksPlugin;
import com.sysadex.hiveworks.hive.FrameType;
import com.sysadex.hiveworks.product.MeadType;
import com.sysadex.hiveworks.product.ProductType;
import com.sysadex.hiveworks.production.Quality;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.Keyed;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.Recipe;
import org.bukkit.inventory.RecipeChoice;
import org.bukkit.inventory.ShapedRecipe;
import org.bukkit.inventory.ShapelessRecipe;

public final class RecipeRegistrar {
   private final HiveWorksPlugin plugin;
   /**
    * Keys of the recipes added through register, in registration order; unregisterAll consumes and
    * clears it.
    */
   private final List<NamespacedKey> keys = new ArrayList<>();

   public RecipeRegistrar(final HiveWorksPlugin plugin) {
      this.plugin = plugin;
   }

   /**
    * Registers five standalone, five frame, three mead and four candle recipes, then logs the
    * count of recorded keys, which is 17 when every recipe is keyed.
    */
   public void registerAll() {
      this.register(this.netRecipe());
      this.register(this.smokerRecipe());
      this.register(this.waxRecipe());
      this.register(this.royalCellRecipe());
      this.register(this.regenerationPotionRecipe());
      this.register(this.frameRecipe(FrameType.WAX, new RecipeChoice.ExactChoice(this.plugin.itemFactory().product(ProductType.WAX, 1))));
      this.register(this.frameRecipe(FrameType.HONEY, new RecipeChoice.MaterialChoice(Material.HONEY_BOTTLE)));
      this.register(this.frameRecipe(FrameType.ROYAL, new RecipeChoice.ExactChoice(this.plugin.itemFactory().product(ProductType.ROYAL_JELLY, 1))));
      this.register(this.frameRecipe(FrameType.PROPOLIS, new RecipeChoice.ExactChoice(this.plugin.itemFactory().product(ProductType.PROPOLIS, 1))));
      this.register(this.frameRecipe(FrameType.AMETHYST, new RecipeChoice.MaterialChoice(Material.AMETHYST_SHARD)));
      this.register(this.meadRecipe(MeadType.MEADOW, Quality.ORDINARY));
      this.register(this.meadRecipe(MeadType.FOREST, Quality.GOOD));
      this.register(this.meadRecipe(MeadType.ELITE, Quality.ELITE));
      this.register(this.candleRecipe(Material.CANDLE, null));
      this.register(this.candleRecipe(Material.RED_CANDLE, Material.RED_DYE));
      this.register(this.candleRecipe(Material.YELLOW_CANDLE, Material.YELLOW_DYE));
      this.register(this.candleRecipe(Material.BLUE_CANDLE, Material.BLUE_DYE));
      plugin.getLogger().info("Registered " + this.keys.size() + " custom recipes.");
   }

   /**
    * Removes only the recipes this registrar recorded, then empties the list so a later
    * registerAll starts from nothing.
    */
   public void unregisterAll() {
      Iterator<NamespacedKey> iterator = this.keys.iterator();

      while(iterator.hasNext()) {
         NamespacedKey key = iterator.next();
         Bukkit.removeRecipe(key);
      }

      this.keys.clear();
   }

   /**
    * The recipe goes to the server first, and its key is kept only if the recipe is Keyed. The
    * shaped and shapeless recipes built here are Keyed, so unregisterAll can find them.
    */
   private void register(final Recipe recipe) {
      Bukkit.addRecipe(recipe);
      if (recipe instanceof Keyed keyed) {
         this.keys.add(keyed.getKey());
      }

   }

   private ShapelessRecipe netRecipe() {
      ShapelessRecipe recipe = new ShapelessRecipe(this.key("net"), this.plugin.itemFactory().net());
      recipe.addIngredient(Material.STICK);
      recipe.addIngredient(3, Material.STRING);
      return recipe;
   }

   private ShapedRecipe smokerRecipe() {
      ShapedRecipe recipe = new ShapedRecipe(this.key("smoker"), this.plugin.itemFactory().smoker());
      // Iron ingots across the top, iron-torch-iron in the middle and leather along the bottom.
      recipe.shape("III", "ITI", "LLL");
      recipe.setIngredient('I', Material.IRON_INGOT);
      recipe.setIngredient('T', Material.TORCH);
      recipe.setIngredient('L', Material.LEATHER);
      return recipe;
   }

   private Recipe waxRecipe() {
      // One comb product gives one wax product; the comb must match the factory's comb item
      // exactly, not just its material.
      ShapelessRecipe recipe = new ShapelessRecipe(this.key("wax_from_comb"), this.plugin.itemFactory().product(ProductType.WAX, 1));
      recipe.addIngredient(new RecipeChoice.ExactChoice(this.plugin.itemFactory().product(ProductType.COMB, 1)));
      return recipe;
   }

   private ShapelessRecipe candleRecipe(final Material output, final Material dye) {
      // The key comes from the output material name, so RED_CANDLE gives candle_red_candle; each
      // craft yields two candles.
      ShapelessRecipe recipe = new ShapelessRecipe(this.key("candle_" + output.name().toLowerCase(Locale.ROOT)), new ItemStack(output, 2));
      recipe.addIngredient(new RecipeChoice.ExactChoice(this.plugin.itemFactory().product(ProductType.WAX, 1)));
      recipe.addIngredient(Material.STRING);
      // A null dye gives the plain candle recipe from just wax and string.
      if (dye != null) {
         recipe.addIngredient(dye);
      }

      return recipe;
   }

   private ShapelessRecipe royalCellRecipe() {
      ShapelessRecipe recipe = new ShapelessRecipe(this.key("royal_cell"), this.plugin.itemFactory().product(ProductType.ROYAL_CELL, 1));
      recipe.addIngredient(new RecipeChoice.ExactChoice(this.plugin.itemFactory().product(ProductType.WAX, 1)));
      recipe.addIngredient(new RecipeChoice.ExactChoice(this.plugin.itemFactory().product(ProductType.ROYAL_JELLY, 1)));
      recipe.addIngredient(Material.HONEYCOMB);
      return recipe;
   }

   private ShapelessRecipe regenerationPotionRecipe() {
      ShapelessRecipe recipe = new ShapelessRecipe(this.key("potion_regeneration"), this.plugin.itemFactory().regenerationPotion());
      recipe.addIngredient(new RecipeChoice.ExactChoice(this.plugin.itemFactory().product(ProductType.ROYAL_JELLY, 1)));
      recipe.addIngredient(Material.GLASS_BOTTLE);
      return recipe;
   }

   /**
    * Eight sticks surround a centre ingredient. The result is a frame of the given type with its
    * full maxUses count, under a key like frame_wax.
    */
   private ShapedRecipe frameRecipe(final FrameType type, final RecipeChoice center) {
      ShapedRecipe recipe = new ShapedRecipe(this.key("frame_" + type.name().toLowerCase()), this.plugin.itemFactory().frame(type, type.maxUses()));
      recipe.shape("SSS", "SCS", "SSS");
      recipe.setIngredient('S', Material.STICK);
      recipe.setIngredient('C', center);
      return recipe;
   }

   private ShapelessRecipe meadRecipe(final MeadType type, final Quality quality) {
      // Honey is an exact choice, so only honey of the given quality matches. MEADOW takes
      // ORDINARY honey, FOREST takes GOOD and ELITE takes ELITE.
      ShapelessRecipe recipe = new ShapelessRecipe(this.key("mead_" + type.id()), this.plugin.itemFactory().mead(type));
      recipe.addIngredient(new RecipeChoice.ExactChoice(this.plugin.itemFactory().honey(quality, 1)));
      recipe.addIngredient(Material.WHEAT);
      recipe.addIngredient(Material.GLASS_BOTTLE);
      return recipe;
   }

   private NamespacedKey key(final String name) {
      return new NamespacedKey(this.plugin, name);
   }
}

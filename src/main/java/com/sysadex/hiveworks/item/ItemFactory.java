/*
 * Builds every HiveWorks item and GUI icon as an ItemStack whose display name and lore come from
 * message templates in plugin.messages(), parsed as MiniMessage. Each builder then calls
 * applyModel to attach a resource-pack model. Game items get a PdcKeys.KIND tag plus type-specific
 * values, and MeadItem, NetItem, ProductItem and QueenItem later read those tags back. The PdcKeys
 * fields stay null until PdcKeys.init has run, so init must come before any tagging builder is
 * called.
 */
package com.sysadex.hiveworks.item;

import com.sysadex.hiveworks.HiveWorksPlugin;
import com.sysadex.hiveworks.bee.Genes;
import com.sysadex.hiveworks.bee.Species;
import com.sysadex.hiveworks.hive.FrameType;
import com.sysadex.hiveworks.hive.HiveTier;
import com.sysadex.hiveworks.product.MeadType;
import com.sysadex.hiveworks.product.ProductType;
import com.sysadex.hiveworks.production.Quality;
import com.sysadex.hiveworks.util.Version;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.stream.Collectors;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.PotionMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/** Factory for the plugin's custom items and GUI icons. */
public final class ItemFactory {

    /**
     * Supplies the localized message lookups and the namespace for the model keys built in
     * applyModel.
     */
    private final HiveWorksPlugin plugin;
    /**
     * One parser instance turns every template and icon string into an Adventure Component.
     */
    private final MiniMessage mini = MiniMessage.miniMessage();

    public ItemFactory(HiveWorksPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * A fresh random UUID on each call means two jars built from identical arguments still carry
     * different bee identities.
     */
    public ItemStack beeJar(Species species, Genes genes, int purity) {
        return beeJar(UUID.randomUUID(), species, genes, purity);
    }

    public ItemStack beeJar(UUID id, Species species, Genes genes, int purity) {
        return beeJar(id, species, genes, purity, false);
    }

    /**
     * Purity is clamped to 0..100 before it is shown and again before it is stored, so both always
     * agree; for example 150 becomes 100 and -5 becomes 0.
     */
    public ItemStack beeJar(UUID id, Species species, Genes genes, int purity, boolean queen) {
        ItemStack item = new ItemStack(Material.GLASS_BOTTLE);
        ItemMeta meta = item.getItemMeta();
        String speciesName = plugin.messages().speciesName(species);
        meta.displayName(mini.deserialize(plugin.messages().formatted(
                "item-bee-jar-name", "species", speciesName)));
        // The lore is collected into a mutable ArrayList because the queen branch inserts a line
        // at index 0, and a list from Stream.toList is unmodifiable and would reject that insert.
        List<Component> lore = plugin.messages().formattedList("item-bee-jar-lore",
                        "species", speciesName, "productivity", genes.productivity(),
                        "speed", genes.speed(), "cold", genes.cold(), "temper", genes.temper(),
                        "purity", Math.max(0, Math.min(100, purity)))
                .stream().map(mini::deserialize).collect(Collectors.toCollection(ArrayList::new));
        // The queen flag only adds a leading lore line; the KIND tag below stays "bee", so
        // QueenItem.read, which requires "queen", does not accept this jar.
        if (queen) {
            lore.add(0, mini.deserialize(plugin.messages().formatted("item-bee-jar-queen")));
        }
        meta.lore(lore);
        // The model key is built from the species id, so for a species id "forest" the key is
        // "bee_jar_forest".
        applyModel(meta, "bee_jar_" + species.id(), species.customModelData());
        PersistentDataContainer pdc = meta.getPersistentDataContainer();
        // KIND is the tag the reader classes check first; the remaining tags hold the bee's
        // identity, species, serialized genes and purity.
        pdc.set(PdcKeys.KIND, PersistentDataType.STRING, "bee");
        pdc.set(PdcKeys.BEE_UUID, PersistentDataType.STRING, id.toString());
        pdc.set(PdcKeys.SPECIES, PersistentDataType.STRING, species.id());
        pdc.set(PdcKeys.GENES, PersistentDataType.STRING, genes.serialize());
        pdc.set(PdcKeys.PURITY, PersistentDataType.INTEGER, Math.max(0, Math.min(100, purity)));
        item.setItemMeta(meta);
        return item;
    }

    public ItemStack queenItem(Species species, Genes genes, int purity) {
        return queenItem(UUID.randomUUID(), species, genes, purity);
    }

    /**
     * Uses the same tag set as a bee jar, but with its own name and lore templates and KIND
     * "queen", and it shares the bee jar model.
     */
    public ItemStack queenItem(UUID id, Species species, Genes genes, int purity) {
        ItemStack item = new ItemStack(Material.GLASS_BOTTLE);
        ItemMeta meta = item.getItemMeta();
        String speciesName = plugin.messages().speciesName(species);
        meta.displayName(mini.deserialize(plugin.messages().formatted(
                "item-queen-name", "species", speciesName)));
        meta.lore(plugin.messages().formattedList("item-queen-lore",
                        "species", speciesName, "productivity", genes.productivity(),
                        "speed", genes.speed(), "cold", genes.cold(), "temper", genes.temper(),
                        "purity", Math.max(0, Math.min(100, purity)))
                .stream().map(mini::deserialize).toList());
        applyModel(meta, "bee_jar_" + species.id(), species.customModelData());
        PersistentDataContainer pdc = meta.getPersistentDataContainer();
        // QueenItem.read accepts a glass bottle only if it has this tag and all four of the tags
        // below.
        pdc.set(PdcKeys.KIND, PersistentDataType.STRING, "queen");
        pdc.set(PdcKeys.BEE_UUID, PersistentDataType.STRING, id.toString());
        pdc.set(PdcKeys.SPECIES, PersistentDataType.STRING, species.id());
        pdc.set(PdcKeys.GENES, PersistentDataType.STRING, genes.serialize());
        pdc.set(PdcKeys.PURITY, PersistentDataType.INTEGER, Math.max(0, Math.min(100, purity)));
        item.setItemMeta(meta);
        return item;
    }

    public ItemStack honey(Quality quality, int amount) {
        // The stack size is clamped to 1..64, so an amount of 0 yields one bottle and 100 yields
        // 64.
        ItemStack item = new ItemStack(Material.HONEY_BOTTLE, Math.max(1, Math.min(64, amount)));
        ItemMeta meta = item.getItemMeta();
        String qualityName = plugin.messages().qualityName(quality);
        meta.displayName(mini.deserialize(plugin.messages().formatted(
                "item-honey-name", "quality", qualityName)));
        meta.lore(plugin.messages().formattedList("item-honey-lore").stream().map(mini::deserialize).toList());
        // Locale.ROOT keeps the lower-casing independent of the server's default locale, so the
        // model key matches across systems.
        applyModel(meta, "honey_" + quality.name().toLowerCase(Locale.ROOT), quality.customModelData());
        PersistentDataContainer pdc = meta.getPersistentDataContainer();
        pdc.set(PdcKeys.KIND, PersistentDataType.STRING, "honey");
        // The enum constant name is stored rather than the localized name, so the tag does not
        // change when the messages change.
        pdc.set(PdcKeys.QUALITY, PersistentDataType.STRING, quality.name());
        item.setItemMeta(meta);
        return item;
    }

    public ItemStack frame(FrameType type, int usesLeft) {
        // Remaining uses are clamped to 1..maxUses; with maxUses 10, an input of 0 becomes 1 and
        // 15 becomes 10, so a built frame always shows at least one use.
        int remaining = Math.max(1, Math.min(type.maxUses(), usesLeft));
        ItemStack item = new ItemStack(Material.HONEYCOMB);
        ItemMeta meta = item.getItemMeta();
        meta.displayName(mini.deserialize(plugin.messages().formatted(
                "item-frame-name", "frame", plugin.messages().frameName(type))));
        meta.lore(plugin.messages().formattedList("item-frame-lore",
                        "uses", remaining, "max", type.maxUses(),
                        "effect", plugin.messages().frameEffect(type))
                .stream().map(mini::deserialize).toList());
        applyModel(meta, "frame_" + type.name().toLowerCase(Locale.ROOT), type.customModelData());
        PersistentDataContainer pdc = meta.getPersistentDataContainer();
        pdc.set(PdcKeys.KIND, PersistentDataType.STRING, "frame");
        pdc.set(PdcKeys.FRAME, PersistentDataType.STRING, type.name());
        // The stored count is the same clamped value printed in the lore.
        pdc.set(PdcKeys.USES, PersistentDataType.INTEGER, remaining);
        item.setItemMeta(meta);
        return item;
    }

    public ItemStack mead(MeadType type) {
        ItemStack item = new ItemStack(Material.HONEY_BOTTLE);
        ItemMeta meta = item.getItemMeta();
        meta.displayName(mini.deserialize(plugin.messages().formatted(
                "item-mead-name", "mead", plugin.messages().raw("mead." + type.id() + ".name"))));
        meta.lore(plugin.messages().formattedList("item-mead-lore").stream().map(mini::deserialize).toList());
        applyModel(meta, "mead_" + type.id(), type.customModelData());
        PersistentDataContainer pdc = meta.getPersistentDataContainer();
        pdc.set(PdcKeys.KIND, PersistentDataType.STRING, "mead");
        // The enum name goes under PRODUCT, but with KIND "mead", so MeadItem reads this item
        // while ProductItem.is rejects it.
        pdc.set(PdcKeys.PRODUCT, PersistentDataType.STRING, type.name());
        item.setItemMeta(meta);
        return item;
    }

    public ItemStack regenerationPotion() {
        ItemStack item = new ItemStack(Material.POTION);
        PotionMeta meta = (PotionMeta) item.getItemMeta();
        // 400 ticks is 20 seconds at the game's 20 ticks per second, and amplifier 0 is level I;
        // passing true overwrites any regeneration effect already on the meta.
        meta.addCustomEffect(new PotionEffect(PotionEffectType.REGENERATION, 400, 0), true);
        meta.displayName(mini.deserialize(plugin.messages().formatted("item-potion-name")));
        meta.lore(plugin.messages().formattedList("item-potion-lore").stream().map(mini::deserialize).toList());
        // A fixed legacy value is used here because there is no type object to supply one.
        applyModel(meta, "potion_regeneration", 2120);
        meta.getPersistentDataContainer().set(PdcKeys.KIND, PersistentDataType.STRING, "potion");
        item.setItemMeta(meta);
        return item;
    }

    public ItemStack product(ProductType type, int amount) {
        // The base material comes from the product type, and the amount is clamped to 1..64 as in
        // honey.
        ItemStack item = new ItemStack(type.material(), Math.max(1, Math.min(64, amount)));
        ItemMeta meta = item.getItemMeta();
        meta.displayName(mini.deserialize(plugin.messages().formatted(
                "item-product-name", "product", plugin.messages().productName(type))));
        meta.lore(plugin.messages().formattedList("item-product-lore").stream().map(mini::deserialize).toList());
        applyModel(meta, "product_" + type.name().toLowerCase(Locale.ROOT), type.customModelData());
        PersistentDataContainer pdc = meta.getPersistentDataContainer();
        pdc.set(PdcKeys.KIND, PersistentDataType.STRING, "product");
        pdc.set(PdcKeys.PRODUCT, PersistentDataType.STRING, type.name());
        item.setItemMeta(meta);
        return item;
    }

    public ItemStack net() {
        ItemStack item = new ItemStack(Material.BRUSH);
        ItemMeta meta = item.getItemMeta();
        meta.displayName(mini.deserialize(plugin.messages().formatted("item-net-name")));
        meta.lore(plugin.messages().formattedList("item-net-lore").stream().map(mini::deserialize).toList());
        applyModel(meta, "net", 2101);
        // Damage is reset to zero only when the meta supports damage; smoker repeats the same
        // step.
        if (meta instanceof Damageable damageable) {
            damageable.setDamage(0);
        }
        meta.getPersistentDataContainer().set(PdcKeys.KIND, PersistentDataType.STRING, "net");
        item.setItemMeta(meta);
        return item;
    }

    public ItemStack smoker() {
        ItemStack item = new ItemStack(Material.BLAZE_ROD);
        ItemMeta meta = item.getItemMeta();
        meta.displayName(mini.deserialize(plugin.messages().formatted("item-smoker-name")));
        meta.lore(plugin.messages().formattedList("item-smoker-lore").stream().map(mini::deserialize).toList());
        applyModel(meta, "smoker", 2102);
        if (meta instanceof Damageable damageable) {
            damageable.setDamage(0);
        }
        meta.getPersistentDataContainer().set(PdcKeys.KIND, PersistentDataType.STRING, "smoker");
        item.setItemMeta(meta);
        return item;
    }

    public ItemStack hiveDisplay(HiveTier tier) {
        ItemStack item = new ItemStack(Material.PAPER);
        ItemMeta meta = item.getItemMeta();
        meta.displayName(mini.deserialize(plugin.messages().formatted(
                "item-hive-display-name", "tier", plugin.messages().tierName(tier))));
        // The display item gets no PDC tag and no lore, so none of the reader classes in this
        // package recognise it.
        applyModel(meta, tier.modelName(), tier.customModelData());
        item.setItemMeta(meta);
        return item;
    }

    /** Decorative GUI icon with MiniMessage name and lore. */
    public ItemStack icon(Material material, String name, List<String> lore, int customModelData) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        meta.displayName(mini.deserialize(name));
        // A null or empty list leaves the item's default lore untouched instead of setting an
        // empty one.
        if (lore != null && !lore.isEmpty()) {
            meta.lore(lore.stream().map(mini::deserialize).collect(Collectors.toList()));
        }
        // Zero or a negative value means no custom model data, so pane passes 0.
        if (customModelData > 0) {
            meta.setCustomModelData(customModelData);
        }
        item.setItemMeta(meta);
        return item;
    }

    /** Blank filler tile for GUIs. */
    public ItemStack pane(Material material) {
        // A single space in dark gray gives the tile an effectively blank name, with no lore and
        // no model data.
        return icon(material, "<dark_gray> </dark_gray>", List.of(), 0);
    }

    public Component component(String miniMessage) {
        return mini.deserialize(miniMessage);
    }

    /**
     * Applies the resource-pack item model on 1.21.4+ through reflection; falls back to
     * CustomModelData when that is unavailable.
     */
    private void applyModel(ItemMeta meta, String model, int legacyCustomModelData) {
        // Because the checks short-circuit, reflection is only attempted on 1.21.4 or later; if
        // the server is older or setItemModel reports failure, the legacy number is applied
        // instead.
        if (Version.isAtLeast(Version.minecraftVersion(), "1.21.4")
                && ItemModels.setItemModel(meta, new NamespacedKey(plugin, model))) {
            return;
        }
        meta.setCustomModelData(legacyCustomModelData);
    }
}

// Stand-in of Bukkit's org.bukkit.Material for the HiveWorks test host (stubs/); not the real server.
package org.bukkit;

import java.util.Locale;

/** The materials the plug-in names plus those the stand-in worlds and console need. */
public enum Material implements Keyed {
    /**
     * Only a subset of Bukkit's materials exists here, so valueOf and matchMaterial fail for any
     * other name.
     */
    AIR('k'),
    GRASS_BLOCK('b'),
    DIRT('b'),
    NETHERRACK('b'),
    BEEHIVE('b'),
    BEE_NEST('b'),
    DANDELION('b'),
    POPPY('b'),
    BLUE_ORCHID('b'),
    ALLIUM('b'),
    AZURE_BLUET('b'),
    RED_TULIP('b'),
    ORANGE_TULIP('b'),
    WHITE_TULIP('b'),
    PINK_TULIP('b'),
    OXEYE_DAISY('b'),
    CORNFLOWER('b'),
    LILY_OF_THE_VALLEY('b'),
    WITHER_ROSE('b'),
    TORCHFLOWER('b'),
    OPEN_EYEBLOSSOM('b'),
    CLOSED_EYEBLOSSOM('b'),
    SUNFLOWER('b'),
    LILAC('b'),
    ROSE_BUSH('b'),
    PEONY('b'),
    PITCHER_PLANT('b'),
    FLOWERING_AZALEA('b'),
    FLOWERING_AZALEA_LEAVES('b'),
    MANGROVE_PROPAGULE('b'),
    CHERRY_LEAVES('b'),
    PINK_PETALS('b'),
    CHORUS_FLOWER('b'),
    SPORE_BLOSSOM('b'),
    CACTUS_FLOWER('b'),
    WILDFLOWERS('b'),
    WHEAT('b'),
    NETHER_WART('b'),
    CARROTS('k'),
    POTATOES('k'),
    BEETROOTS('k'),
    COCOA('k'),
    SWEET_BERRY_BUSH('k'),
    OAK_FENCE('b'),
    SPRUCE_FENCE('b'),
    BIRCH_FENCE('b'),
    JUNGLE_FENCE('b'),
    ACACIA_FENCE('b'),
    DARK_OAK_FENCE('b'),
    MANGROVE_FENCE('b'),
    CHERRY_FENCE('b'),
    PALE_OAK_FENCE('b'),
    BAMBOO_FENCE('b'),
    CRIMSON_FENCE('b'),
    WARPED_FENCE('b'),
    NETHER_BRICK_FENCE('b'),
    OAK_PLANKS('b'),
    SPRUCE_PLANKS('b'),
    BIRCH_PLANKS('b'),
    JUNGLE_PLANKS('b'),
    ACACIA_PLANKS('b'),
    DARK_OAK_PLANKS('b'),
    MANGROVE_PLANKS('b'),
    CHERRY_PLANKS('b'),
    PALE_OAK_PLANKS('b'),
    BAMBOO_PLANKS('b'),
    CRIMSON_PLANKS('b'),
    WARPED_PLANKS('b'),
    CANDLE('b'),
    WHITE_CANDLE('b'),
    ORANGE_CANDLE('b'),
    MAGENTA_CANDLE('b'),
    LIGHT_BLUE_CANDLE('b'),
    YELLOW_CANDLE('b'),
    LIME_CANDLE('b'),
    PINK_CANDLE('b'),
    GRAY_CANDLE('b'),
    LIGHT_GRAY_CANDLE('b'),
    CYAN_CANDLE('b'),
    PURPLE_CANDLE('b'),
    BLUE_CANDLE('b'),
    BROWN_CANDLE('b'),
    GREEN_CANDLE('b'),
    RED_CANDLE('b'),
    BLACK_CANDLE('b'),
    CANDLE_CAKE('k'),
    WHITE_CANDLE_CAKE('k'),
    ORANGE_CANDLE_CAKE('k'),
    MAGENTA_CANDLE_CAKE('k'),
    LIGHT_BLUE_CANDLE_CAKE('k'),
    YELLOW_CANDLE_CAKE('k'),
    LIME_CANDLE_CAKE('k'),
    PINK_CANDLE_CAKE('k'),
    GRAY_CANDLE_CAKE('k'),
    LIGHT_GRAY_CANDLE_CAKE('k'),
    CYAN_CANDLE_CAKE('k'),
    PURPLE_CANDLE_CAKE('k'),
    BLUE_CANDLE_CAKE('k'),
    BROWN_CANDLE_CAKE('k'),
    GREEN_CANDLE_CAKE('k'),
    RED_CANDLE_CAKE('k'),
    BLACK_CANDLE_CAKE('k'),
    WHITE_DYE('i'),
    ORANGE_DYE('i'),
    MAGENTA_DYE('i'),
    LIGHT_BLUE_DYE('i'),
    YELLOW_DYE('i'),
    LIME_DYE('i'),
    PINK_DYE('i'),
    GRAY_DYE('i'),
    LIGHT_GRAY_DYE('i'),
    CYAN_DYE('i'),
    PURPLE_DYE('i'),
    BLUE_DYE('i'),
    BROWN_DYE('i'),
    GREEN_DYE('i'),
    RED_DYE('i'),
    BLACK_DYE('i'),
    TORCH('b'),
    TURTLE_EGG('b'),
    CHEST('b'),
    ANVIL('b'),
    BARRIER('b'),
    GRAY_STAINED_GLASS_PANE('b'),
    GLASS_BOTTLE('i'),
    HONEYCOMB('i'),
    AMETHYST_SHARD('i'),
    STICK('i'),
    STRING('i'),
    IRON_INGOT('i'),
    LEATHER('i'),
    BLAZE_ROD('i'),
    PAPER('i'),
    BOOK('i'),
    CLOCK('i'),
    NETHER_STAR('i'),
    NETHERITE_INGOT('i'),
    DIAMOND('i'),
    HONEY_BOTTLE('i', 16),
    POTION('i', 1),
    SPLASH_POTION('i', 1),
    LINGERING_POTION('i', 1),
    SHEARS('i', 1, 238),
    BRUSH('i', 1, 64),
    IRON_SWORD('i', 1, 250);

    /** 'b' block and item, 'i' item only, 'k' block only. */
    private final char kind;
    private final int maxStackSize;
    private final short maxDurability;

    Material(char kind) {
        this(kind, 64, 0);
    }

    Material(char kind, int maxStackSize) {
        this(kind, maxStackSize, 0);
    }

    Material(char kind, int maxStackSize, int maxDurability) {
        this.kind = kind;
        this.maxStackSize = maxStackSize;
        this.maxDurability = (short) maxDurability;
    }

    public boolean isBlock() {
        return kind != 'i';
    }

    public boolean isItem() {
        return kind != 'k';
    }

    public boolean isAir() {
        return this == AIR;
    }

    /** Blocks with a full or partial collision box (what mobs can stand on); false for items and plants. */
    public boolean isSolid() {
        if (!isBlock()) {
            return false;
        }
        return switch (this) {
            case AIR, DANDELION, POPPY, BLUE_ORCHID, ALLIUM, AZURE_BLUET, RED_TULIP, ORANGE_TULIP, WHITE_TULIP,
                 PINK_TULIP, OXEYE_DAISY, CORNFLOWER, LILY_OF_THE_VALLEY, WITHER_ROSE, TORCHFLOWER, OPEN_EYEBLOSSOM,
                 CLOSED_EYEBLOSSOM, SUNFLOWER, LILAC, ROSE_BUSH, PEONY, PITCHER_PLANT, MANGROVE_PROPAGULE, PINK_PETALS,
                 SPORE_BLOSSOM, CACTUS_FLOWER, WILDFLOWERS, WHEAT, NETHER_WART, CARROTS, POTATOES, BEETROOTS,
                 SWEET_BERRY_BUSH, TORCH -> false;
            default -> !(this == CANDLE || name().endsWith("_CANDLE"));
        };
    }

    public int getMaxStackSize() {
        return maxStackSize;
    }

    public short getMaxDurability() {
        return maxDurability;
    }

    @Override
    public NamespacedKey getKey() {
        return NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT));
    }

    /** Name or "minecraft:key", any case, spaces as underscores; null when unknown. */
    public static Material matchMaterial(String name) {
        // A null name gives null here, unlike Bukkit, which throws IllegalArgumentException.
        if (name == null) {
            return null;
        }
        // Trimming and a case-insensitive prefix check go beyond Bukkit, which strips only a
        // lowercase "minecraft:" and keeps outer spaces: " oak_planks" matches OAK_PLANKS here,
        // but in Bukkit the leading space becomes "_" and the lookup gives null.
        String filtered = name.trim();
        if (filtered.toLowerCase(Locale.ROOT).startsWith(NamespacedKey.MINECRAFT + ":")) {
            filtered = filtered.substring(NamespacedKey.MINECRAFT.length() + 1);
        }
        filtered = filtered.toUpperCase(Locale.ROOT).replaceAll("\\s+", "_").replaceAll("\\W", "");
        try {
            return valueOf(filtered);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}

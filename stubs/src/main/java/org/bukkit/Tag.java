// Stand-in of Bukkit's org.bukkit.Tag for the HiveWorks test host (stubs/); not the real server.
package org.bukkit;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/** A fixed set of materials under a vanilla tag key. */
public final class Tag<T extends Keyed> implements Keyed {

    /** #minecraft:flowers: small flowers, tall flowers and the other flowering blocks. */
    public static final Tag<Material> FLOWERS = new Tag<>("flowers", Collections.unmodifiableSet(EnumSet.of(
            Material.DANDELION, Material.POPPY, Material.BLUE_ORCHID, Material.ALLIUM, Material.AZURE_BLUET,
            Material.RED_TULIP, Material.ORANGE_TULIP, Material.WHITE_TULIP, Material.PINK_TULIP,
            Material.OXEYE_DAISY, Material.CORNFLOWER, Material.LILY_OF_THE_VALLEY, Material.WITHER_ROSE,
            Material.TORCHFLOWER, Material.OPEN_EYEBLOSSOM, Material.CLOSED_EYEBLOSSOM,
            Material.SUNFLOWER, Material.LILAC, Material.ROSE_BUSH, Material.PEONY, Material.PITCHER_PLANT,
            Material.FLOWERING_AZALEA, Material.FLOWERING_AZALEA_LEAVES, Material.MANGROVE_PROPAGULE,
            Material.CHERRY_LEAVES, Material.PINK_PETALS, Material.CHORUS_FLOWER, Material.SPORE_BLOSSOM,
            Material.CACTUS_FLOWER, Material.WILDFLOWERS)));

    /** #minecraft:fences: every wooden fence and the nether brick fence. */
    public static final Tag<Material> FENCES = new Tag<>("fences", Collections.unmodifiableSet(EnumSet.of(
            Material.OAK_FENCE, Material.SPRUCE_FENCE, Material.BIRCH_FENCE, Material.JUNGLE_FENCE,
            Material.ACACIA_FENCE, Material.DARK_OAK_FENCE, Material.MANGROVE_FENCE, Material.CHERRY_FENCE,
            Material.PALE_OAK_FENCE, Material.BAMBOO_FENCE, Material.CRIMSON_FENCE, Material.WARPED_FENCE,
            Material.NETHER_BRICK_FENCE)));

    private final NamespacedKey key;
    private final Set<T> values;

    private Tag(String key, Set<T> values) {
        this.key = NamespacedKey.minecraft(key);
        this.values = values;
    }

    public boolean isTagged(T item) {
        return values.contains(item);
    }

    public Set<T> getValues() {
        return values;
    }

    @Override
    public NamespacedKey getKey() {
        return key;
    }
}

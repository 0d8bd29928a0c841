package com.sysadex.hiveworks.bee;

import java.util.UUID;

/** Data carried by a queen item; purity is clamped to 0..100. */
public record QueenItemData(UUID id, String speciesId, Genes genes, int purity) {

    /**
     * Clamps purity the same way BeeItem.read does, so asBee() always carries 0..100.
     */
    public QueenItemData {
        purity = Math.max(0, Math.min(100, purity));
    }

    /** The same data as bee item data. */
    public BeeItemData asBee() {
        return new BeeItemData(id, speciesId, genes, purity);
    }
}

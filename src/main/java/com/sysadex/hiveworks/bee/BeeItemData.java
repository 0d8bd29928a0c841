package com.sysadex.hiveworks.bee;

import java.util.UUID;

/** The bee data carried by a HiveWorks bee item. */
public record BeeItemData(UUID id, String speciesId, Genes genes, int purity) {
}

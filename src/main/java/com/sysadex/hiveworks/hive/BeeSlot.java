/*
 * Immutable bee record holding identity, species id, genes and purity.
 */
package com.sysadex.hiveworks.hive;

import com.sysadex.hiveworks.bee.Genes;

import java.util.UUID;

public record BeeSlot(UUID beeId, String speciesId, Genes genes, int purity) {
}

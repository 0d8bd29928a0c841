package com.sysadex.hiveworks.bee;

import com.sysadex.hiveworks.hive.BeeSlot;
import com.sysadex.hiveworks.hive.HiveData;

import java.util.Optional;
import java.util.Random;
import java.util.UUID;

/** Offspring genetics: heritable traits ({@link Genes}) and an optional rare species roll. */
public final class BreedingService {

    /** Convenience overload without the rare species roll. */
    public Optional<BeeSlot> breed(HiveData hive, int slotA, int slotB, Random random) {
        // A chance of 0.0 with no registry skips the rare roll, so no extra random number is
        // drawn.
        return breed(hive, slotA, slotB, random, 0.0, null);
    }

    /**
     * Breeds the bees in two slots into a new bee. The child takes the first parent's species,
     * unless the rare roll succeeds and a random rare species is available.
     */
    public Optional<BeeSlot> breed(HiveData hive, int slotA, int slotB, Random random,
                                   double rareChance, SpeciesRegistry registry) {
        BeeSlot a = hive.bee(slotA);
        BeeSlot b = hive.bee(slotB);
        if (a == null || b == null) {
            return Optional.empty();
        }
        Genes genes = a.genes().child(b.genes(), random);
        // Integer average that truncates: purities 55 and 60 give 57.
        int purity = (a.purity() + b.purity()) / 2;
        String speciesId = a.speciesId();
        // Only drawn when a registry is given and the chance is positive. If no rare species are
        // configured, the child keeps the first parent's species.
        if (registry != null && rareChance > 0.0 && random.nextDouble() < rareChance) {
            Optional<Species> rare = registry.rareRandom(random);
            if (rare.isPresent()) {
                speciesId = rare.get().id();
            }
        }
        return Optional.of(new BeeSlot(UUID.randomUUID(), speciesId, genes, purity));
    }
}

/*
 * Holds the mutable state of one placed hive: owner, tier, mode, stored honey, bee and frame
 * slots, queen and breeding selections, and timestamped caches of nearby flowers and environment.
 * Accessors for changeable state are synchronized on the instance, so callers on different threads
 * see consistent values. Setters clamp their input instead of rejecting it, and slot indexes use
 * -1 for none. Aggregates such as honeyMax and the averages are computed on demand from the
 * current slot arrays.
 */
package com.sysadex.hiveworks.hive;

import com.sysadex.hiveworks.bee.Genes;

import java.util.UUID;

public final class HiveData {
    public static final int MAX_BEES = 6;
    public static final int MAX_FRAMES = 4;

    private final HivePos pos;
    private final UUID owner;
    private HiveTier tier = HiveTier.I;
    private HiveMode mode = HiveMode.APIARY;
    private double honey;
    private long lastTick;
    /**
     * -1 means no queen; queen() looks the index up in bees, so hasQueen is also false when the
     * index points at an empty slot.
     */
    private int queenSlot = -1;
    private int queenCycles;
    private boolean queenBound;
    private double pollenBonus;
    /**
     * Both breeding slots at -1 with breedReadyAt 0 mean no breeding; clearBreeding restores
     * exactly that.
     */
    private int breedSlotA = -1;
    private int breedSlotB = -1;
    private long breedReadyAt;
    private int cachedFlowerSpecies;
    private boolean cachedFlowerRare;
    /**
     * Cached values are kept with the time they were taken, leaving callers to judge staleness;
     * environmentAt plays the same role below.
     */
    private long flowerScannedAt;
    /**
     * Arrays are sized for the largest tier; the tier's slot count limits where addBee and
     * firstFreeBeeSlot place bees, while setBee checks only array bounds.
     */
    private final BeeSlot[] bees = new BeeSlot[MAX_BEES];
    private final FrameSlot[] frames = new FrameSlot[MAX_FRAMES];
    private boolean cachedStorm;
    private boolean cachedNight;
    private boolean cachedSnowy;
    private long environmentAt;
    private int cachedCandles;

    public HiveData(HivePos pos, UUID owner) {
        this.pos = pos;
        this.owner = owner;
        // lastTick starts at creation time in epoch milliseconds.
        this.lastTick = System.currentTimeMillis();
    }

    public HivePos pos() { return pos; }
    public UUID owner() { return owner; }
    public synchronized HiveTier tier() { return tier; }
    public synchronized void setTier(HiveTier tier) { this.tier = tier == null ? HiveTier.I : tier; }
    public synchronized HiveMode mode() { return mode; }
    public synchronized void setMode(HiveMode mode) { this.mode = mode == null ? HiveMode.APIARY : mode; }
    public synchronized double honey() { return honey; }
    /**
     * Only floored at 0; this setter does not cap honey at honeyMax.
     */
    public synchronized void setHoney(double honey) { this.honey = Math.max(0, honey); }
    public synchronized long lastTick() { return lastTick; }
    public synchronized void setLastTick(long lastTick) { this.lastTick = lastTick; }
    public synchronized int queenSlot() { return queenSlot; }
    /**
     * Clamped to -1..5, so 9 becomes 5 and -3 becomes -1.
     */
    public synchronized void setQueenSlot(int queenSlot) { this.queenSlot = Math.max(-1, Math.min(MAX_BEES - 1, queenSlot)); }
    public synchronized int queenCycles() { return queenCycles; }
    public synchronized void setQueenCycles(int queenCycles) { this.queenCycles = Math.max(0, queenCycles); }
    public synchronized BeeSlot queen() { return queenSlot >= 0 ? bee(queenSlot) : null; }
    public synchronized boolean hasQueen() { return queen() != null; }
    public synchronized boolean queenBound() { return queenBound; }
    public synchronized void setQueenBound(boolean queenBound) { this.queenBound = queenBound; }
    public synchronized double pollenBonus() { return pollenBonus; }
    public synchronized void setPollenBonus(double pollenBonus) { this.pollenBonus = Math.max(0, Math.min(1, pollenBonus)); }
    public synchronized int breedSlotA() { return breedSlotA; }
    public synchronized int breedSlotB() { return breedSlotB; }
    public synchronized long breedReadyAt() { return breedReadyAt; }
    public synchronized void startBreeding(int slotA, int slotB, long readyAt) {
        this.breedSlotA = slotA;
        this.breedSlotB = slotB;
        // A readyAt of 0 or less is stored as 0, which breedingActive treats as no breeding.
        this.breedReadyAt = Math.max(0, readyAt);
    }
    public synchronized void clearBreeding() {
        this.breedSlotA = -1;
        this.breedSlotB = -1;
        this.breedReadyAt = 0L;
    }
    public synchronized boolean breedingActive(long now) { return breedReadyAt > 0 && breedSlotA >= 0 && breedSlotB >= 0; }
    /**
     * Ready once active and now has reached readyAt: with readyAt 1000, now 999 gives false and
     * 1000 gives true.
     */
    public synchronized boolean breedingReady(long now) { return breedingActive(now) && now >= breedReadyAt; }
    public synchronized int firstFreeBeeSlot() {
        for (int i = 0; i < tier.beeSlots() && i < MAX_BEES; i++) {
            if (bees[i] == null) return i;
        }
        return -1;
    }
    public synchronized int cachedFlowerSpecies() { return cachedFlowerSpecies; }
    public synchronized boolean cachedFlowerRare() { return cachedFlowerRare; }
    public synchronized long flowerScannedAt() { return flowerScannedAt; }
    public synchronized void setFlowerCache(int speciesHash, boolean rare, long at) {
        this.cachedFlowerSpecies = speciesHash;
        this.cachedFlowerRare = rare;
        this.flowerScannedAt = at;
    }
    public synchronized void setEnvironment(boolean storm, boolean night, boolean snowy, long at) {
        this.cachedStorm = storm;
        this.cachedNight = night;
        this.cachedSnowy = snowy;
        this.environmentAt = at;
    }
    public synchronized boolean cachedStorm() { return cachedStorm; }
    public synchronized boolean cachedNight() { return cachedNight; }
    public synchronized boolean cachedSnowy() { return cachedSnowy; }
    public synchronized long environmentAt() { return environmentAt; }
    public synchronized int cachedCandles() { return cachedCandles; }
    public synchronized void setCachedCandles(int cachedCandles) { this.cachedCandles = Math.max(0, cachedCandles); }

    public synchronized BeeSlot bee(int slot) { return slot >= 0 && slot < MAX_BEES ? bees[slot] : null; }
    public synchronized void setBee(int slot, BeeSlot bee) { if (slot >= 0 && slot < MAX_BEES) bees[slot] = bee; }
    public synchronized FrameSlot frame(int slot) { return slot >= 0 && slot < MAX_FRAMES ? frames[slot] : null; }
    public synchronized void setFrame(int slot, FrameSlot frame) { if (slot >= 0 && slot < MAX_FRAMES) frames[slot] = frame; }
    /**
     * Returns a copy of the array, so storing into the result does not change this hive's slots.
     */
    public synchronized BeeSlot[] bees() { return bees.clone(); }
    public synchronized FrameSlot[] frames() { return frames.clone(); }

    /**
     * Base 5 plus each frame's honey bonus, capped at 8: with default values two WAX frames give
     * 7, and four give 9, cut to 8.
     */
    public synchronized int honeyMax() {
        int base = 5;
        for (FrameSlot frame : frames) {
            if (frame != null) base += frame.type().maxHoneyBonus();
        }
        return Math.min(8, base);
    }

    public synchronized int occupiedBees() {
        int count = 0;
        for (BeeSlot bee : bees) if (bee != null) count++;
        return count;
    }

    public synchronized int framesUsed() {
        int count = 0;
        for (FrameSlot frame : frames) if (frame != null) count++;
        return count;
    }

    /**
     * Integer mean over occupied slots, truncated: purities 70 and 75 give 145 / 2 = 72, and an
     * empty hive gives 0. The cold and temper averages follow the same rule.
     */
    public synchronized int averagePurity() {
        int total = 0;
        int count = 0;
        for (BeeSlot bee : bees) {
            if (bee != null) {
                total += bee.purity();
                count++;
            }
        }
        return count == 0 ? 0 : total / count;
    }

    public synchronized int averageCold() {
        int total = 0;
        int count = 0;
        for (BeeSlot bee : bees) {
            if (bee != null) {
                total += bee.genes().cold();
                count++;
            }
        }
        return count == 0 ? 0 : total / count;
    }

    public synchronized int averageTemper() {
        int total = 0;
        int count = 0;
        for (BeeSlot bee : bees) {
            if (bee != null) {
                total += bee.genes().temper();
                count++;
            }
        }
        return count == 0 ? 0 : total / count;
    }

    public synchronized int frameCount(FrameType type) {
        int count = 0;
        for (FrameSlot frame : frames) if (frame != null && frame.type() == type) count++;
        return count;
    }

    /**
     * Frame weights summed and capped at 1.0: with defaults AMETHYST 0.40, ROYAL 0.30 and two WAX
     * at 0.10 give 0.90, while four AMETHYST give 1.60, cut to 1.0.
     */
    public synchronized double frameQualityWeight() {
        double total = 0;
        for (FrameSlot frame : frames) if (frame != null) total += frame.type().qualityWeight();
        return Math.min(1.0, total);
    }

    /**
     * Unlike the weight, this sum is not capped; four default AMETHYST frames give 0.32.
     */
    public synchronized double frameQualityBonus() {
        double total = 0;
        for (FrameSlot frame : frames) if (frame != null) total += frame.type().qualityBonus();
        return total;
    }

    public synchronized boolean addBee(BeeSlot bee) {
        // Fills the lowest empty slot within the tier's limit and returns false when none is free,
        // leaving the hive unchanged.
        for (int i = 0; i < tier.beeSlots() && i < MAX_BEES; i++) {
            if (bees[i] == null) {
                bees[i] = bee;
                return true;
            }
        }
        return false;
    }

    public synchronized void clearBees() {
        for (int i = 0; i < MAX_BEES; i++) bees[i] = null;
    }

    public synchronized void clearFrames() {
        for (int i = 0; i < MAX_FRAMES; i++) frames[i] = null;
    }

    public static BeeSlot beeSlot(UUID id, String speciesId, Genes genes, int purity) {
        return new BeeSlot(id, speciesId, genes, purity);
    }
}

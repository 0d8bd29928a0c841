package com.sysadex.hiveworks.bee;

import java.util.Random;

/** The four genetic traits of a bee, each in the range 0..100. */
public record Genes(int productivity, int speed, int cold, int temper) {

    public static final Genes DEFAULT = new Genes(50, 50, 50, 50);

    /**
     * Out-of-range values from config or parsing are pinned to 0 or 100 and never rejected.
     */
    public Genes {
        productivity = clamp(productivity);
        speed = clamp(speed);
        cold = clamp(cold);
        temper = clamp(temper);
    }

    /** Parses a comma separated string like "72,35,90,50". Falls back to {@link #DEFAULT}. */
    public static Genes parse(String raw) {
        if (raw == null || raw.isBlank()) {
            return DEFAULT;
        }
        String[] parts = raw.split(",");
        // Three values or five values both give DEFAULT, not a partial result.
        if (parts.length != 4) {
            return DEFAULT;
        }
        try {
            return new Genes(
                    Integer.parseInt(parts[0].trim()),
                    Integer.parseInt(parts[1].trim()),
                    Integer.parseInt(parts[2].trim()),
                    Integer.parseInt(parts[3].trim()));
        } catch (NumberFormatException exception) {
            return DEFAULT;
        }
    }

    public String serialize() {
        return productivity + "," + speed + "," + cold + "," + temper;
    }

    public int average() {
        // Truncating division: 72,35,90,50 sum to 247, which gives 61.
        return (productivity + speed + cold + temper) / 4;
    }

    /**
     * Crossbreeds two parents: each trait is inherited from one parent, nudged by a small random
     * shift, and has a 10% chance of a hybrid vigour bonus.
     */
    public Genes child(Genes other, Random random) {
        // Each trait draws three numbers in a fixed order: parent choice, drift, then vigour. A
        // seeded Random therefore reproduces the same child.
        int[] mine = {productivity, speed, cold, temper};
        int[] theirs = {other.productivity, other.speed, other.cold, other.temper};
        int[] result = new int[4];
        for (int i = 0; i < 4; i++) {
            int base = random.nextBoolean() ? mine[i] : theirs[i];
            int drift = random.nextInt(11) - 5;        // -5..+5
            // With vigour, drift reaches -5..+15 before clamping. For example, base 95 plus 12
            // gives 107, which is stored as 100.
            if (random.nextInt(100) < 10) {
                drift += 10;                           // hybrid vigour
            }
            result[i] = clamp(base + drift);
        }
        return new Genes(result[0], result[1], result[2], result[3]);
    }

    private static int clamp(int value) {
        return Math.max(0, Math.min(100, value));
    }
}

/*
 * Turns flower variety, a frame score, purity and an extra bonus into a weighted score clamped to
 * [0,1], then maps that score to a Quality using three thresholds. Weights and thresholds are
 * fixed per instance.
 */
package com.sysadex.hiveworks.production;

/** Calculates produced resource quality from hive conditions. */
public final class QualityCalculator {

    private final double flowerWeight;
    private final double frameWeight;
    private final double purityWeight;
    private final double goodThreshold;
    private final double eliteThreshold;
    private final double legendaryThreshold;

    public QualityCalculator(double flowerWeight, double frameWeight, double purityWeight,
                             double goodThreshold, double eliteThreshold, double legendaryThreshold) {
        this.flowerWeight = flowerWeight;
        this.frameWeight = frameWeight;
        this.purityWeight = purityWeight;
        this.goodThreshold = goodThreshold;
        this.eliteThreshold = eliteThreshold;
        this.legendaryThreshold = legendaryThreshold;
    }

    public static QualityCalculator defaults() {
        // The default weights sum to 1.0, so without a bonus the score reaches 1 only when all
        // three inputs are at their maximum.
        return new QualityCalculator(0.6, 0.25, 0.15, 0.35, 0.6, 0.85);
    }

    /**
     * Returns a quality score in [0,1].
     * flowerSpecies 0..5+, purity 0..100, rareFlowers bonus, frameScore 0..1.
     */
    public double score(int flowerSpecies, boolean rareFlowers, double frameScore, int purity, double bonus) {
        // A rare flower counts as half an extra species, and five species saturate the term. For
        // example, 3 species plus a rare flower give 3.5 / 5 = 0.7.
        double flower = clamp01((flowerSpecies + (rareFlowers ? 0.5 : 0)) / 5.0);
        double frame = clamp01(frameScore);
        double purityN = clamp01(purity / 100.0);
        // A negative bonus is ignored. With the defaults, flower 0.7, frame 0.5 and purity 80 give
        // 0.42 + 0.125 + 0.12 = 0.665.
        double score = flowerWeight * flower + frameWeight * frame + purityWeight * purityN + Math.max(0, bonus);
        return clamp01(score);
    }

    public Quality qualityOf(double score) {
        // Checks run from the highest threshold down, so a score meeting several thresholds gets
        // the best one. The 0.665 example reaches ELITE, since it is at least 0.6 but below 0.85.
        if (score >= legendaryThreshold) return Quality.LEGENDARY;
        if (score >= eliteThreshold) return Quality.ELITE;
        if (score >= goodThreshold) return Quality.GOOD;
        return Quality.ORDINARY;
    }

    private static double clamp01(double value) {
        return Math.max(0, Math.min(1, value));
    }
}

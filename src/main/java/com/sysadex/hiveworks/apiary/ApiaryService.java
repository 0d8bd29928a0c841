/*
 * Keeps all apiaries in memory, writes each creation and deletion straight to storage, and answers
 * which apiary a hive belongs to. Membership is computed from distance: a hive counts toward every
 * apiary of its owner whose center is within the configured radius, but belongs only to the
 * nearest one that also has at least the minimum hive count. Member counts and hive lookups are
 * memoised until invalidate, which load, create and disband call and which hive or configuration
 * changes need. Distances are compared squared against the radius squared, avoiding square roots.
 */
package com.sysadex.hiveworks.apiary;

import com.sysadex.hiveworks.HiveWorksPlugin;
import com.sysadex.hiveworks.hive.HiveData;
import com.sysadex.hiveworks.hive.HivePos;
import com.sysadex.hiveworks.production.FlowerScanner;
import com.sysadex.hiveworks.util.SchedulerAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.bukkit.Tag;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;

/**
 * Tracks player apiaries and the production bonuses they grant to nearby hives. Membership counts
 * and hive-to-apiary lookups are cached until {@link #invalidate()} is called.
 */
public final class ApiaryService {

    /** Outcome of a creation attempt, for a precise player-facing reason. */
    public enum CreateResult { CREATED, INVALID_NAME, NEED_HIVES, NEED_FLOWERS, NEED_FENCE, ALREADY }

    private final HiveWorksPlugin plugin;
    /**
     * Insertion-ordered, so when two apiaries are exactly equally close the one loaded or created
     * first wins, since the scans replace the best only on a strictly smaller distance.
     */
    private final Map<UUID, Apiary> apiaries = new LinkedHashMap<>();
    private final Map<UUID, Integer> memberCounts = new HashMap<>();
    /**
     * Keyed by the hive position key; an empty Optional is cached too, so a hive with no apiary is
     * not rescanned, and a null from get means not yet computed.
     */
    private final Map<String, Optional<Apiary>> hiveApiary = new HashMap<>();

    public ApiaryService(HiveWorksPlugin plugin) {
        this.plugin = plugin;
    }

    public void load() {
        for (Apiary apiary : plugin.storage().loadApiaries()) {
            apiaries.put(apiary.id(), apiary);
        }
        invalidate();
        plugin.getLogger().info("Loaded " + apiaries.size() + " apiaries.");
    }

    /** Drops cached membership after any hive or apiary change. */
    public void invalidate() {
        memberCounts.clear();
        hiveApiary.clear();
    }

    public int count() {
        return apiaries.size();
    }

    // ---------------- creation / disband ----------------

    public CreateResult create(Player player, String rawName) {
        // Sanitising runs before validation, so "<ab>" becomes "ab", two characters, and is
        // rejected as INVALID_NAME.
        String name = sanitizeName(rawName);
        if (!isValidName(name)) {
            return CreateResult.INVALID_NAME;
        }
        HivePos center = HivePos.from(player.getLocation().getBlock());
        // The checks run in this order and the first failure is returned; ALREADY means one of the
        // player's own apiaries has its center within radius of the block they stand on.
        if (findNear(player.getUniqueId(), center).isPresent()) {
            return CreateResult.ALREADY;
        }
        // Prerequisites: enough owned hives, flower species and fences nearby.
        if (ownedHives(player, center).size() < plugin.configManager().apiaryMinHives()) {
            return CreateResult.NEED_HIVES;
        }
        Block block = player.getLocation().getBlock();
        // Flowers are scanned 8 blocks around the player's block and fences counted 6 blocks
        // around the same center.
        if (FlowerScanner.scan(block, 8).species() < plugin.configManager().apiaryMinFlowers()) {
            return CreateResult.NEED_FLOWERS;
        }
        if (countFences(player.getWorld(), center, 6) < plugin.configManager().apiaryMinFences()) {
            return CreateResult.NEED_FENCE;
        }

        Apiary apiary = new Apiary(UUID.randomUUID(), player.getUniqueId(), name, center, System.currentTimeMillis());
        apiaries.put(apiary.id(), apiary);
        // Saved right after the in-memory add; the invalidate that follows matters because a new
        // apiary can take hives from an older, farther one.
        plugin.storage().saveApiary(apiary);
        invalidate();
        return CreateResult.CREATED;
    }

    public boolean disband(Player player) {
        // Only the player's nearest apiary within radius of where they stand is disbanded;
        // standing elsewhere returns false.
        Optional<Apiary> owned = findFor(player);
        if (owned.isEmpty()) {
            return false;
        }
        Apiary apiary = owned.get();
        apiaries.remove(apiary.id());
        plugin.storage().deleteApiary(apiary.id());
        invalidate();
        return true;
    }

    // ---------------- queries ----------------

    /** The player's apiary nearest to where they stand, if any. */
    public Optional<Apiary> findFor(Player player) {
        return findNear(player.getUniqueId(), HivePos.from(player.getLocation().getBlock()));
    }

    /** The apiary a hive belongs to: the nearest qualifying owner apiary within radius, or empty. */
    public Optional<Apiary> apiaryFor(HiveData hive) {
        String key = hive.pos().key();
        Optional<Apiary> cached = hiveApiary.get(key);
        if (cached != null) {
            return cached;
        }
        // With radius 16 the limit is 256; a hive offset by 10, 2 and 11 blocks has squared
        // distance 100 + 4 + 121 = 225 and is inside.
        double max = plugin.configManager().apiaryRadius();
        Apiary best = null;
        double bestDist = Double.MAX_VALUE;
        for (Apiary a : apiaries.values()) {
            if (!a.owner().equals(hive.owner())) continue;
            double d = distanceSquared(a.center(), hive.pos());
            // An apiary under the minimum hive count is skipped, so a closer under-filled apiary
            // lets the hive fall to a farther qualifying one.
            if (d <= max * max && memberCount(a) >= plugin.configManager().apiaryMinHives() && d < bestDist) {
                best = a;
                bestDist = d;
            }
        }
        Optional<Apiary> result = Optional.ofNullable(best);
        // The result, present or empty, stays cached until invalidate even if hives or config
        // change meanwhile.
        hiveApiary.put(key, result);
        return result;
    }

    public int memberCount(Apiary apiary) {
        Integer cached = memberCounts.get(apiary.id());
        if (cached != null) {
            return cached;
        }
        double max = plugin.configManager().apiaryRadius();
        int count = 0;
        // Counts every owner hive within radius, whether or not apiaryFor assigns it here, so one
        // hive can count toward two overlapping apiaries.
        for (HiveData hive : plugin.hives().all()) {
            if (!hive.owner().equals(apiary.owner())) continue;
            if (distanceSquared(apiary.center(), hive.pos()) <= max * max) count++;
        }
        memberCounts.put(apiary.id(), count);
        return count;
    }

    /** Configured speed factor for a hive inside a qualifying apiary, else 1.0. */
    public double speedBonus(HiveData hive) {
        // Both bonuses go through apiaryFor and so share its cache and qualification rule.
        return apiaryFor(hive).isPresent() ? plugin.configManager().apiarySpeedBonus() : 1.0;
    }

    /** Configured quality bonus for a hive inside a qualifying apiary, else 0.0. */
    public double qualityBonus(HiveData hive) {
        return apiaryFor(hive).isPresent() ? plugin.configManager().apiaryQualityBonus() : 0.0;
    }

    // ---------------- helpers ----------------

    /** Replaces angle brackets with spaces, trims and caps the name at 24 characters. */
    public static String sanitizeName(String raw) {
        // Null yields an empty string, which isValidName rejects.
        if (raw == null) {
            return "";
        }
        String s = raw.replace('<', ' ').replace('>', ' ').trim();
        // The cut to 24 happens after trimming, so a 30-character name keeps its first 24
        // characters.
        return s.length() > 24 ? s.substring(0, 24) : s;
    }

    public static boolean isValidName(String name) {
        return name != null && name.length() >= 3 && name.length() <= 24;
    }

    public static double distanceSquared(HivePos a, HivePos b) {
        // Different worlds give Double.MAX_VALUE, which fails the radius check for any ordinary
        // radius and never beats the starting best distance.
        if (!a.world().equals(b.world())) {
            return Double.MAX_VALUE;
        }
        double dx = a.x() - b.x();
        double dy = a.y() - b.y();
        double dz = a.z() - b.z();
        return dx * dx + dy * dy + dz * dz;
    }

    /**
     * Same nearest search as apiaryFor but uncached and without the minimum-hive rule, so even an
     * under-filled apiary blocks creating another nearby.
     */
    private Optional<Apiary> findNear(UUID owner, HivePos center) {
        double max = plugin.configManager().apiaryRadius();
        Apiary best = null;
        double bestDist = Double.MAX_VALUE;
        for (Apiary a : apiaries.values()) {
            if (!a.owner().equals(owner)) continue;
            double d = distanceSquared(a.center(), center);
            if (d <= max * max && d < bestDist) {
                best = a;
                bestDist = d;
            }
        }
        return Optional.ofNullable(best);
    }

    private List<HiveData> ownedHives(Player player, HivePos center) {
        List<HiveData> owned = new ArrayList<>();
        double max = plugin.configManager().apiaryRadius();
        for (HiveData hive : plugin.hives().all()) {
            if (hive.owner().equals(player.getUniqueId()) && distanceSquared(center, hive.pos()) <= max * max) {
                owned.add(hive);
            }
        }
        return owned;
    }

    /** Counts fence blocks within a horizontal radius and three blocks up and down, skipping chunks not owned now. */
    private int countFences(World world, HivePos center, int radius) {
        int count = 0;
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                int bx = center.x() + dx;
                int bz = center.z() + dz;
                // bx >> 4 is floor division by 16, so block -1 maps to chunk -1, not 0; columns in
                // chunks that ownedChunkNow rejects add nothing.
                if (!SchedulerAdapter.ownedChunkNow(world, bx >> 4, bz >> 4)) continue;
                // With radius 6 this checks 13 by 13 columns over 7 heights, up to 1,183 blocks.
                for (int dy = -3; dy <= 3; dy++) {
                    Block block = world.getBlockAt(bx, center.y() + dy, bz);
                    if (Tag.FENCES.isTagged(block.getType())) {
                        count++;
                    }
                }
            }
        }
        return count;
    }
}

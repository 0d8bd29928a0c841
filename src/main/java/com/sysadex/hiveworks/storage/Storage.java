package com.sysadex.hiveworks.storage;

import com.sysadex.hiveworks.apiary.Apiary;
import com.sysadex.hiveworks.hive.HiveData;
import com.sysadex.hiveworks.hive.HivePos;
import com.sysadex.hiveworks.production.Quality;

import java.util.List;
import java.util.Set;
import java.util.UUID;

/** Hive storage contract. */
public interface Storage {

    /** Initialization: connecting, creating tables. */
    void init() throws Exception;

    /** All hives at once. */
    List<HiveData> loadAll();

    /** Species discovered by a player (atlas). */
    Set<String> discoveredSpecies(UUID player);

    /** Atlas: record a new species. */
    void discoverSpecies(UUID player, String name, String speciesId);

    /** All apiaries. */
    List<Apiary> loadApiaries();

    /** Upsert of an apiary. */
    void saveApiary(Apiary apiary);

    /** Deleting an apiary. */
    void deleteApiary(UUID id);

    /** Upsert of a hive together with its bees and frames. */
    void save(HiveData hive);

    /** Deleting a hive. */
    void delete(HivePos pos);

    /** Closes the connection. */
    void close();

    /** Honey leaderboard after a harvest: {@code +honey, +harvests, +legendary}. */
    default void recordHarvest(UUID uuid, String playerName,
                               int honey,
                               Quality quality) {
        // no-op unless a backend keeps a leaderboard
    }

    /** Top harvesters by gathered honey, descending order. */
    default List<TopEntry> topHarvesters(int limit) {
        // Backends without a leaderboard report an empty, immutable list.
        return List.of();
    }

    /** Player leaderboard entry. */
    record TopEntry(UUID uuid, String name,
                    long honey, long harvests, long legendary) {
    }


    /**
     * The default set is immutable, while SqliteStorage returns a mutable one, so callers should
     * copy before changing it.
     */
    default Set<Integer> claimedAtlasRewards(UUID uuid) {
        return Set.of();
    }

    /**
     * The default ignores the claim, so claimedAtlasRewards keeps returning an empty set.
     */
    default void claimAtlasReward(UUID uuid, int threshold) {}
}

/*
 * Persists hives with their bee and frame slots, apiaries and per-player atlas and harvest stats
 * in one SQLite file, through a single JDBC connection shared by every method. init must run
 * first: it opens the connection, enables foreign keys and WAL, creates the tables and adds any
 * missing columns. Every other call then uses that connection in auto-commit mode, except save,
 * which wraps its hive upsert and slot rewrite in one transaction and restores auto-commit
 * afterwards. SQL failures are wrapped in StorageException, and unreadable enum values fall back
 * to defaults when loading.
 */
package com.sysadex.hiveworks.storage;

import com.sysadex.hiveworks.HiveWorksPlugin;
import com.sysadex.hiveworks.apiary.Apiary;
import com.sysadex.hiveworks.bee.Genes;
import com.sysadex.hiveworks.config.ConfigManager;
import com.sysadex.hiveworks.hive.BeeSlot;
import com.sysadex.hiveworks.hive.FrameSlot;
import com.sysadex.hiveworks.hive.FrameType;
import com.sysadex.hiveworks.hive.HiveData;
import com.sysadex.hiveworks.hive.HiveMode;
import com.sysadex.hiveworks.hive.HivePos;
import com.sysadex.hiveworks.hive.HiveTier;
import com.sysadex.hiveworks.production.Quality;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

/** SQLite backend for hives, their bees and frames, apiaries and player stats. Uses WAL journal mode. */
public final class SqliteStorage implements Storage {

    /**
     * Used only for its data folder and logger.
     */
    private final HiveWorksPlugin plugin;
    /**
     * Database path, resolved once in the constructor and never changed.
     */
    private final File file;
    /**
     * Shared by every query; it stays null until init connects, which is why close checks for
     * null.
     */
    private Connection connection;

    /**
     * Only computes the file path under the plugin data folder; no disk or database access happens
     * until init.
     */
    public SqliteStorage(HiveWorksPlugin plugin, ConfigManager config) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), config.sqliteFile());
    }

    @Override
    public void init() throws Exception {
        // The parent directory must exist before connecting, because SQLite creates the database
        // file but not missing folders.
        File parent = file.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            throw new IOException("Cannot create data directory: " + parent.getAbsolutePath());
        }
        // Loading the driver class registers it with DriverManager; a missing driver surfaces as
        // ClassNotFoundException through the throws clause.
        Class.forName("org.sqlite.JDBC");
        this.connection = DriverManager.getConnection("jdbc:sqlite:" + file.getAbsolutePath());
        try (Statement st = connection.createStatement()) {
            st.execute("PRAGMA foreign_keys = ON");
            st.execute("PRAGMA journal_mode = WAL");
            // UNIQUE(world, x, y, z) is the conflict target of the upsert in save and lets hiveId
            // find a hive by position, so each block position holds at most one hive row.
            st.executeUpdate("""
                CREATE TABLE IF NOT EXISTS hives (
                    id         INTEGER PRIMARY KEY AUTOINCREMENT,
                    world      TEXT NOT NULL,
                    x          INTEGER NOT NULL,
                    y          INTEGER NOT NULL,
                    z          INTEGER NOT NULL,
                    owner_uuid TEXT NOT NULL,
                    tier       INTEGER NOT NULL,
                    mode       TEXT NOT NULL,
                    honey      REAL NOT NULL,
                    last_tick  INTEGER NOT NULL,
                    created_at INTEGER NOT NULL,
                    UNIQUE(world, x, y, z)
                )
                """);
            // One row per occupied bee slot, keyed by hive and slot, removed with its hive through
            // ON DELETE CASCADE.
            st.executeUpdate("""
                CREATE TABLE IF NOT EXISTS hive_bees (
                    hive_id    INTEGER NOT NULL,
                    slot       INTEGER NOT NULL,
                    bee_uuid   TEXT NOT NULL,
                    species    TEXT NOT NULL,
                    gene_prod  INTEGER NOT NULL,
                    gene_speed INTEGER NOT NULL,
                    gene_cold  INTEGER NOT NULL,
                    gene_temper INTEGER NOT NULL,
                    purity     INTEGER NOT NULL,
                    PRIMARY KEY (hive_id, slot),
                    FOREIGN KEY (hive_id) REFERENCES hives(id) ON DELETE CASCADE
                )
                """);
            // Same layout and cascade as hive_bees, one row per occupied frame slot.
            st.executeUpdate("""
                CREATE TABLE IF NOT EXISTS hive_frames (
                    hive_id    INTEGER NOT NULL,
                    slot       INTEGER NOT NULL,
                    frame_type TEXT NOT NULL,
                    uses_left  INTEGER NOT NULL,
                    PRIMARY KEY (hive_id, slot),
                    FOREIGN KEY (hive_id) REFERENCES hives(id) ON DELETE CASCADE
                )
                """);
            // Column defaults let discoverSpecies, recordHarvest and claimAtlasReward each insert
            // a row that sets only their own columns.
            st.executeUpdate("""
                CREATE TABLE IF NOT EXISTS players (
                    uuid            TEXT PRIMARY KEY,
                    name            TEXT NOT NULL,
                    discovered      TEXT NOT NULL DEFAULT '',
                    total_harvests  INTEGER NOT NULL DEFAULT 0,
                    total_honey     INTEGER NOT NULL DEFAULT 0,
                    legend_harvests INTEGER NOT NULL DEFAULT 0
                )
                """);
            st.executeUpdate(
                "CREATE TABLE IF NOT EXISTS schema_version (version INTEGER NOT NULL)");
            // The id column holds a UUID in text form, parsed back with UUID.fromString in
            // loadApiaries.
            st.executeUpdate("""
                CREATE TABLE IF NOT EXISTS apiaries (
                    id         TEXT PRIMARY KEY,
                    owner_uuid TEXT NOT NULL,
                    name       TEXT NOT NULL,
                    world      TEXT NOT NULL,
                    x          INTEGER NOT NULL,
                    y          INTEGER NOT NULL,
                    z          INTEGER NOT NULL,
                    created_at INTEGER NOT NULL
                )
                """);
        }
        // Column migration: add missing columns one by one.
        ensureColumn("hives", "queen_slot", "INTEGER NOT NULL DEFAULT -1");
        // Columns added after the first schema need defaults so that rows already stored get
        // values; queen_slot defaults to -1 and queen_bound to 0, which loads as false.
        ensureColumn("hives", "queen_cycles", "INTEGER NOT NULL DEFAULT 0");
        ensureColumn("hives", "queen_bound", "INTEGER NOT NULL DEFAULT 0");

        ensureColumn("hives", "pollen_bonus", "REAL NOT NULL DEFAULT 0");
        // Defaults of -1 for both breed slots and 0 for the ready time make older rows load as not
        // breeding, since loadAll restarts breeding only when all three are set.
        ensureColumn("hives", "breed_a", "INTEGER NOT NULL DEFAULT -1");
        ensureColumn("hives", "breed_b", "INTEGER NOT NULL DEFAULT -1");
        ensureColumn("hives", "breed_ready", "INTEGER NOT NULL DEFAULT 0");
        // An empty default parses as an empty set in claimedAtlasRewards.
        ensureColumn("players", "atlas_claimed", "TEXT NOT NULL DEFAULT ''");
        plugin.getLogger().info("SQLite storage ready: " + file.getName());
    }

    private void ensureColumn(String table, String column, String definition) throws SQLException {
        boolean exists = false;
        try (Statement st = connection.createStatement();
             ResultSet rs = st.executeQuery("PRAGMA table_info(" + table + ")")) {
            while (rs.next()) {
                // SQLite treats identifiers case-insensitively, so the match ignores case too.
                if (column.equalsIgnoreCase(rs.getString("name"))) {
                    exists = true;
                    break;
                }
            }
        }
        // SQLite refuses ADD COLUMN with NOT NULL unless a non-null default is given, which is why
        // every definition passed in carries a DEFAULT.
        if (!exists) {
            try (Statement st = connection.createStatement()) {
                st.executeUpdate("ALTER TABLE " + table + " ADD COLUMN " + column + " " + definition);
            }
            plugin.getLogger().info("SQLite migration: added " + table + "." + column);
        }
    }

    /**
     * Loads in three passes: hive rows into a map keyed by row id, then bees and then frames, each
     * queried per hive with one reused prepared statement. That costs two extra queries per hive.
     * Any SQLException aborts the whole load as StorageException, and nothing partial is returned.
     */
    @Override
    public List<HiveData> loadAll() {
        // LinkedHashMap keeps the order in which rows arrive, and the result list keeps that
        // order.
        Map<Integer, HiveData> byId = new LinkedHashMap<>();
        try (Statement st = connection.createStatement();
             ResultSet rs = st.executeQuery("SELECT * FROM hives")) {
            while (rs.next()) {
                HivePos pos = new HivePos(rs.getString("world"),
                    rs.getInt("x"), rs.getInt("y"), rs.getInt("z"));
                // A malformed owner UUID throws IllegalArgumentException, which is not caught here
                // and ends the load.
                HiveData hive = new HiveData(pos, UUID.fromString(rs.getString("owner_uuid")));
                // Out-of-range tier ordinals are clamped and unknown mode names fall back to a
                // default, so a stale row still loads.
                hive.setTier(tierOf(rs.getInt("tier")));
                hive.setMode(modeOf(rs.getString("mode")));
                hive.setHoney(rs.getDouble("honey"));
                hive.setLastTick(rs.getLong("last_tick"));
                hive.setQueenSlot(rs.getInt("queen_slot"));
                hive.setQueenCycles(rs.getInt("queen_cycles"));
                hive.setQueenBound(rs.getInt("queen_bound") != 0);

                hive.setPollenBonus(rs.getDouble("pollen_bonus"));
                int breedSlotA = rs.getInt("breed_a");
                int breedSlotB = rs.getInt("breed_b");
                long breedReadyAt = rs.getLong("breed_ready");
                // Breeding resumes only when both slots are non-negative and the ready time is
                // positive; for example breed_a = 2, breed_b = -1 leaves the hive idle.
                if (breedSlotA >= 0 && breedSlotB >= 0 && breedReadyAt > 0) {
                    hive.startBreeding(breedSlotA, breedSlotB, breedReadyAt);
                }
                // The database id serves only as the key for the bee and frame queries below;
                // HiveData itself is built from the position.
                byId.put(rs.getInt("id"), hive);
            }
        } catch (SQLException e) {
            throw new StorageException("Failed to load hives", e);
        }

        try (PreparedStatement ps = connection.prepareStatement(
            "SELECT slot, bee_uuid, species, gene_prod, gene_speed, gene_cold, gene_temper, purity "
                + "FROM hive_bees WHERE hive_id = ?")) {
            // One statement is rebound per hive id instead of being prepared again for each hive.
            for (Map.Entry<Integer, HiveData> entry : byId.entrySet()) {
                ps.setInt(1, entry.getKey());
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        // Slots come straight from the stored row; empty slots have no row, so
                        // setBee is never called for them.
                        entry.getValue().setBee(rs.getInt("slot"), new BeeSlot(
                            UUID.fromString(rs.getString("bee_uuid")),
                            rs.getString("species"),
                            new Genes(
                                rs.getInt("gene_prod"),
                                rs.getInt("gene_speed"),
                                rs.getInt("gene_cold"),
                                rs.getInt("gene_temper")),
                            rs.getInt("purity")));
                    }
                }
            }
        } catch (SQLException e) {
            throw new StorageException("Failed to load hives", e);
        }

        try (PreparedStatement ps = connection.prepareStatement(
            "SELECT slot, frame_type, uses_left FROM hive_frames WHERE hive_id = ?")) {
            for (Map.Entry<Integer, HiveData> entry : byId.entrySet()) {
                ps.setInt(1, entry.getKey());
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        // An unknown frame type name loads as WAX rather than failing.
                        entry.getValue().setFrame(rs.getInt("slot"), new FrameSlot(
                            frameOf(rs.getString("frame_type")),
                            rs.getInt("uses_left")));
                    }
                }
            }
        } catch (SQLException e) {
            throw new StorageException("Failed to load hives", e);
        }

        return new ArrayList<>(byId.values());
    }


    /**
     * No ORDER BY is used, so apiaries come back in whatever order SQLite returns them.
     */
    @Override
    public List<Apiary> loadApiaries() {
        List<Apiary> out = new ArrayList<>();
        try (Statement st = connection.createStatement();
             ResultSet rs = st.executeQuery("SELECT * FROM apiaries")) {
            while (rs.next()) {
                out.add(new Apiary(
                    UUID.fromString(rs.getString("id")),
                    UUID.fromString(rs.getString("owner_uuid")),
                    rs.getString("name"),
                    new HivePos(rs.getString("world"), rs.getInt("x"),
                        rs.getInt("y"), rs.getInt("z")),
                    rs.getLong("created_at")));
            }
        } catch (SQLException e) {
            throw new StorageException("Failed to load apiaries", e);
        }
        return out;
    }

    @Override
    public void saveApiary(Apiary apiary) {
        // Upsert keyed on id; created_at is left out of the update list, so re-saving an apiary
        // keeps its first creation time.
        try (PreparedStatement ps = connection.prepareStatement("""
                INSERT INTO apiaries (id, owner_uuid, name, world, x, y, z, created_at)
                VALUES (?, ?, ?, ?, ?, ?, ?, ?)
                ON CONFLICT(id) DO UPDATE SET
                    owner_uuid = excluded.owner_uuid,
                    name = excluded.name,
                    world = excluded.world,
                    x = excluded.x,
                    y = excluded.y,
                    z = excluded.z
                """)) {
            ps.setString(1, apiary.id().toString());
            ps.setString(2, apiary.owner().toString());
            ps.setString(3, apiary.name());
            ps.setString(4, apiary.center().world());
            ps.setInt(5, apiary.center().x());
            ps.setInt(6, apiary.center().y());
            ps.setInt(7, apiary.center().z());
            ps.setLong(8, apiary.createdAt());
            ps.executeUpdate();
        } catch (SQLException e) {
            throw new StorageException("Failed to save apiary " + apiary.id(), e);
        }
    }

    /**
     * Deleting an id that is not stored changes nothing and raises no error.
     */
    @Override
    public void deleteApiary(UUID id) {
        try (PreparedStatement ps = connection.prepareStatement(
            "DELETE FROM apiaries WHERE id = ?")) {
            ps.setString(1, id.toString());
            ps.executeUpdate();
        } catch (SQLException e) {
            throw new StorageException("Failed to delete apiary " + id, e);
        }
    }

    /**
     * The discovered column is a comma-joined list, so a species id containing a comma would split
     * into two entries. A missing row, NULL or blank text yields an empty set. The returned set is
     * mutable and keeps stored order, which discoverSpecies relies on when it adds to it.
     */
    @Override
    public Set<String> discoveredSpecies(UUID player) {
        try (PreparedStatement ps = connection.prepareStatement(
            "SELECT discovered FROM players WHERE uuid = ?")) {
            ps.setString(1, player.toString());
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    String raw = rs.getString("discovered");
                    if (raw == null || raw.isBlank()) {
                        return new LinkedHashSet<>();
                    }
                    return new LinkedHashSet<>(Arrays.asList(raw.split(",")));
                }
            }
        } catch (SQLException e) {
            throw new StorageException("Failed to load atlas for " + player, e);
        }
        return new LinkedHashSet<>();
    }

    /**
     * Read-modify-write: the current list is read, the new id is added and the whole list is
     * written back. Adding an id that is already known rewrites the same string.
     */
    @Override
    public void discoverSpecies(UUID player, String name, String speciesId) {
        Set<String> known = discoveredSpecies(player);
        known.add(speciesId);
        // On an existing row an empty name keeps the stored name; a new row stores whatever name
        // is passed, including an empty one.
        try (PreparedStatement ps = connection.prepareStatement("""
            INSERT INTO players (uuid, name, discovered)
            VALUES (?, ?, ?)
            ON CONFLICT(uuid) DO UPDATE SET
                name = CASE WHEN excluded.name = '' THEN players.name ELSE excluded.name END,
                discovered = excluded.discovered
            """)) {
            ps.setString(1, player.toString());
            ps.setString(2, name);
            ps.setString(3, String.join(",", known));
            ps.executeUpdate();
        } catch (SQLException e) {
            throw new StorageException("Failed to save atlas for " + player, e);
        }
    }

    /** Honey leaderboard after a harvest: upsert of stats for a single player. */
    @Override
    public void recordHarvest(UUID player, String name, int honey,
                              Quality quality) {
        // Stored as 1 or 0 so the upsert can add it straight to legend_harvests.
        int legend = quality == Quality.LEGENDARY ? 1 : 0;
        // The insert value for total_harvests is the literal 1, while the update branch adds 1 to
        // the stored count. For example, a row with 120 honey and 3 harvests plus a non-legendary
        // harvest of 40 becomes 160 and 4. Unlike discoverSpecies, the name is always overwritten,
        // even with an empty one.
        try (PreparedStatement ps = connection.prepareStatement("""
            INSERT INTO players (uuid, name, total_harvests, total_honey, legend_harvests)
            VALUES (?, ?, 1, ?, ?)
            ON CONFLICT(uuid) DO UPDATE SET
                name = excluded.name,
                total_harvests = players.total_harvests + 1,
                total_honey = players.total_honey + excluded.total_honey,
                legend_harvests = players.legend_harvests + excluded.legend_harvests
            """)) {
            ps.setString(1, player.toString());
            ps.setString(2, name);
            // Negative amounts are clamped to 0, so a player's total never drops.
            ps.setInt(3, Math.max(0, honey));
            ps.setInt(4, legend);
            ps.executeUpdate();
        } catch (SQLException e) {
            throw new StorageException("Failed to record harvest for " + player, e);
        }
    }

    /** Top harvesters by honey, descending order; the limit is clamped to 1..100. */
    @Override
    public List<Storage.TopEntry> topHarvesters(int limit) {
        // Players with equal honey are ordered by harvest count. Rows created only by the atlas
        // methods have 0 honey and can still appear at the bottom.
        List<Storage.TopEntry> out = new ArrayList<>();
        try (PreparedStatement ps = connection.prepareStatement("""
            SELECT uuid, name, total_honey, total_harvests, legend_harvests
            FROM players
            ORDER BY total_honey DESC, total_harvests DESC
            LIMIT ?
            """)) {
            // For example a limit of 0 becomes 1 and 500 becomes 100.
            ps.setInt(1, Math.max(1, Math.min(100, limit)));
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    out.add(new Storage.TopEntry(
                        UUID.fromString(rs.getString("uuid")),
                        rs.getString("name"),
                        rs.getLong("total_honey"),
                        rs.getLong("total_harvests"),
                        rs.getLong("legend_harvests")));
                }
            }
        } catch (SQLException e) {
            throw new StorageException("Failed to load top harvesters", e);
        }
        return out;
    }


    @Override
    public Set<Integer> claimedAtlasRewards(UUID player) {
        // Parts that are not integers are skipped and whitespace is trimmed; for example "10,
        // x,25" yields {10, 25}. A missing row or blank text gives an empty set.
        Set<Integer> claimed = new LinkedHashSet<>();
        try (PreparedStatement ps = connection.prepareStatement(
            "SELECT atlas_claimed FROM players WHERE uuid = ?")) {
            ps.setString(1, player.toString());
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) return claimed;
                String raw = rs.getString("atlas_claimed");
                if (raw == null || raw.isBlank()) return claimed;
                for (String part : raw.split(",")) {
                    try { claimed.add(Integer.parseInt(part.trim())); }
                    catch (NumberFormatException ignored) {}
                }
            }
        } catch (SQLException e) {
            throw new StorageException("Failed to load atlas rewards for " + player, e);
        }
        return claimed;
    }

    @Override
    public void claimAtlasReward(UUID player, int threshold) {
        Set<Integer> claimed = claimedAtlasRewards(player);
        claimed.add(threshold);
        // Thresholds are sorted numerically before joining; for example stored {25, 10} plus 5 is
        // written as "5,10,25".
        String joined = claimed.stream().sorted()
            .map(String::valueOf).collect(Collectors.joining(","));
        // A new row gets an empty name to satisfy NOT NULL; recordHarvest later overwrites it,
        // while discoverSpecies with an empty name keeps it.
        try (PreparedStatement ps = connection.prepareStatement("""
            INSERT INTO players (uuid, name, atlas_claimed)
            VALUES (?, '', ?)
            ON CONFLICT(uuid) DO UPDATE SET atlas_claimed = excluded.atlas_claimed
            """)) {
            ps.setString(1, player.toString());
            ps.setString(2, joined);
            ps.executeUpdate();
        } catch (SQLException e) {
            throw new StorageException("Failed to claim atlas reward for " + player, e);
        }
    }

    /**
     * Auto-commit is switched off so the hive upsert and the bee and frame rewrites commit
     * together or not at all. Bee and frame rows are replaced wholesale: deleted, then re-inserted
     * from the current slots. The finally block switches auto-commit back on, which the other
     * methods rely on because they share this connection.
     */
    @Override
    public void save(HiveData hive) {
        try {
            connection.setAutoCommit(false);
            try (PreparedStatement ps = connection.prepareStatement("""
                INSERT INTO hives (world, x, y, z, owner_uuid, tier, mode, honey, last_tick, created_at,
                                   queen_slot, queen_cycles, queen_bound, pollen_bonus, breed_a, breed_b, breed_ready)
                VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
                ON CONFLICT(world, x, y, z) DO UPDATE SET
                    owner_uuid = excluded.owner_uuid,
                    tier = excluded.tier,
                    mode = excluded.mode,
                    honey = excluded.honey,
                    last_tick = excluded.last_tick,
                    queen_slot = excluded.queen_slot,
                    queen_cycles = excluded.queen_cycles,
                    queen_bound = excluded.queen_bound,
                    pollen_bonus = excluded.pollen_bonus,
                    breed_a = excluded.breed_a,
                    breed_b = excluded.breed_b,
                    breed_ready = excluded.breed_ready
                """)) {
                ps.setString(1, hive.pos().world());
                ps.setInt(2, hive.pos().x());
                ps.setInt(3, hive.pos().y());
                ps.setInt(4, hive.pos().z());
                ps.setString(5, hive.owner().toString());
                // Tier is stored by ordinal, so reordering HiveTier constants changes which tier a
                // saved hive loads as; mode is stored by name and read back through modeOf.
                ps.setInt(6, hive.tier().ordinal());
                ps.setString(7, hive.mode().name());
                ps.setDouble(8, hive.honey());
                ps.setLong(9, hive.lastTick());
                // Written on every save, but created_at is not in the update list, so only the
                // first insert's time sticks.
                ps.setLong(10, System.currentTimeMillis());
                ps.setInt(11, hive.queenSlot());
                ps.setInt(12, hive.queenCycles());
                ps.setInt(13, hive.queenBound() ? 1 : 0);
                ps.setDouble(14, hive.pollenBonus());
                ps.setInt(15, hive.breedSlotA());
                ps.setInt(16, hive.breedSlotB());
                ps.setLong(17, hive.breedReadyAt());
                ps.executeUpdate();
            }
            // The id is looked up by position because the upsert may have updated an existing row
            // rather than inserted one.
            int id = hiveId(hive.pos());

            try (PreparedStatement ps = connection.prepareStatement(
                "DELETE FROM hive_bees WHERE hive_id = ?")) {
                ps.setInt(1, id);
                ps.executeUpdate();
            }
            try (PreparedStatement ps = connection.prepareStatement("""
                INSERT INTO hive_bees (hive_id, slot, bee_uuid, species, gene_prod, gene_speed, gene_cold, gene_temper, purity)
                VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)
                """)) {
                // Only occupied slots from 0 to MAX_BEES - 1 get rows; a hive with no bees runs an
                // empty batch after the delete.
                for (int slot = 0; slot < HiveData.MAX_BEES; slot++) {
                    BeeSlot bee = hive.bee(slot);
                    if (bee != null) {
                        ps.setInt(1, id);
                        ps.setInt(2, slot);
                        ps.setString(3, bee.beeId().toString());
                        ps.setString(4, bee.speciesId());
                        ps.setInt(5, bee.genes().productivity());
                        ps.setInt(6, bee.genes().speed());
                        ps.setInt(7, bee.genes().cold());
                        ps.setInt(8, bee.genes().temper());
                        ps.setInt(9, bee.purity());
                        ps.addBatch();
                    }
                }
                ps.executeBatch();
            }
            try (PreparedStatement ps = connection.prepareStatement(
                "DELETE FROM hive_frames WHERE hive_id = ?")) {
                ps.setInt(1, id);
                ps.executeUpdate();
            }
            try (PreparedStatement ps = connection.prepareStatement(
                "INSERT INTO hive_frames (hive_id, slot, frame_type, uses_left) VALUES (?, ?, ?, ?)")) {
                for (int slot = 0; slot < HiveData.MAX_FRAMES; slot++) {
                    FrameSlot frame = hive.frame(slot);
                    if (frame != null) {
                        ps.setInt(1, id);
                        ps.setInt(2, slot);
                        ps.setString(3, frame.type().name());
                        ps.setInt(4, frame.usesLeft());
                        ps.addBatch();
                    }
                }
                ps.executeBatch();
            }
            // Until this commit, the deletes and inserts above are invisible to other connections
            // and can be undone.
            connection.commit();
        } catch (SQLException e) {
            // Rolling back ensures a failure after the deletes cannot leave a hive with its slots
            // wiped.
            rollbackQuietly();
            throw new StorageException("Failed to save hive " + hive.pos().key(), e);
        } finally {
            try {
                connection.setAutoCommit(true);
            } catch (SQLException ignored) {
                // nothing to report
            }
        }
    }

    /**
     * Bee and frame rows follow through ON DELETE CASCADE, which works only because init enabled
     * foreign keys. A position with no hive is a silent no-op.
     */
    @Override
    public void delete(HivePos pos) {
        try (PreparedStatement ps = connection.prepareStatement(
            "DELETE FROM hives WHERE world = ? AND x = ? AND y = ? AND z = ?")) {
            ps.setString(1, pos.world());
            ps.setInt(2, pos.x());
            ps.setInt(3, pos.y());
            ps.setInt(4, pos.z());
            ps.executeUpdate();
        } catch (SQLException e) {
            throw new StorageException("Failed to delete hive " + pos.key(), e);
        }
    }

    /**
     * Connection is null when init never reached DriverManager; close failures are logged rather
     * than thrown.
     */
    @Override
    public void close() {
        if (connection == null) {
            return;
        }
        try {
            connection.close();
        } catch (SQLException e) {
            plugin.getLogger().warning("Failed to close SQLite: " + e.getMessage());
        }
    }

    /**
     * Throws SQLException rather than returning a sentinel, so save's catch block rolls back when
     * the row cannot be found.
     */
    private int hiveId(HivePos pos) throws SQLException {
        try (PreparedStatement ps = connection.prepareStatement(
            "SELECT id FROM hives WHERE world = ? AND x = ? AND y = ? AND z = ?")) {
            ps.setString(1, pos.world());
            ps.setInt(2, pos.x());
            ps.setInt(3, pos.y());
            ps.setInt(4, pos.z());
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    return rs.getInt(1);
                }
            }
        }
        throw new SQLException("Hive row disappeared: " + pos.key());
    }

    /**
     * Swallows rollback errors so that the caller sees the original failure wrapped in
     * StorageException.
     */
    private void rollbackQuietly() {
        try {
            connection.rollback();
        } catch (SQLException ignored) {
            // nothing to report
        }
    }

    /**
     * Clamps into the valid index range: negative ordinals map to the first tier and anything past
     * the end maps to the last.
     */
    private static HiveTier tierOf(int ordinal) {
        HiveTier[] values = HiveTier.values();
        return values[Math.max(0, Math.min(values.length - 1, ordinal))];
    }

    /**
     * Unknown names fall back to APIARY, so a removed or renamed mode constant does not break
     * loading.
     */
    private static HiveMode modeOf(String name) {
        try {
            return HiveMode.valueOf(name);
        } catch (IllegalArgumentException e) {
            return HiveMode.APIARY;
        }
    }

    /**
     * Unknown names fall back to WAX, as in modeOf.
     */
    private static FrameType frameOf(String name) {
        try {
            return FrameType.valueOf(name);
        } catch (IllegalArgumentException e) {
            return FrameType.WAX;
        }
    }
}

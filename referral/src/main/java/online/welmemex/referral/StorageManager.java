/*
 * Keeps referral-plugin state in a SQLite file in the plugin data folder. A players table holds
 * per-player counters, and a referrals table holds one pending-or-verified referral per referred
 * player. init must run first, because every other method uses the connection it opens; close
 * releases it. All queries share that one connection, guarded by a read-write lock: lookups take
 * the read lock and changes take the write lock. A referral is stored as pending by
 * recordPendingReferral, and verifyReferral marks it verified once and credits the inviter's
 * profile row, which is keyed by inviterKey.
 */
package online.welmemex.referral;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.bukkit.plugin.java.JavaPlugin;

public final class StorageManager {
    private final JavaPlugin plugin;
    private Connection connection;
    /**
     * Guards the single shared connection. Being reentrant matters: verifyReferral already holds
     * the write lock when it calls creditInviter, which takes the write lock again on the same
     * thread.
     */
    private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

    public StorageManager(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    public void init() {
        try {
            // A missing driver is only logged here. The getConnection call below then fails with
            // an SQLException, which surfaces as the IllegalStateException.
            Class.forName("org.sqlite.JDBC");
        } catch (ClassNotFoundException e) {
            plugin.getLogger().severe("SQLite JDBC driver not found: " + e.getMessage());
        }

        File db = new File(plugin.getDataFolder(), "referrals.db");
        // SQLite creates the database file itself but not its parent folder, so the folder must
        // exist before connecting.
        if (!plugin.getDataFolder().exists()) plugin.getDataFolder().mkdirs();

        try {
            connection = DriverManager.getConnection("jdbc:sqlite:" + db.getAbsolutePath());
            try (Statement st = connection.createStatement()) {
                // In this table, verified counts verified referrals credited to the row rather
                // than acting as a flag. Both counters are raised together, and only by
                // creditInviter.
                st.executeUpdate("CREATE TABLE IF NOT EXISTS players (" +
                        "uuid TEXT PRIMARY KEY," +
                        "username TEXT NOT NULL," +
                        "total_referrals INTEGER NOT NULL DEFAULT 0," +
                        "verified INTEGER NOT NULL DEFAULT 0," +
                        "playtime_ms INTEGER NOT NULL DEFAULT 0);");
                // With referred_uuid as the primary key, each referred player can have at most one
                // inviter. created_at holds epoch milliseconds.
                st.executeUpdate("CREATE TABLE IF NOT EXISTS referrals (" +
                        "referred_uuid TEXT PRIMARY KEY," +
                        "inviter TEXT NOT NULL," +
                        "verified INTEGER NOT NULL DEFAULT 0," +
                        "created_at INTEGER NOT NULL DEFAULT 0);");
            }
            plugin.getLogger().info("StorageManager connected to SQLite (" + db.getName() + ").");
        } catch (SQLException e) {
            plugin.getLogger().severe("Failed to initialise SQLite storage: " + e.getMessage());
            e.printStackTrace();
            // Unlike every other method, init does not swallow the failure; it throws an unchecked
            // exception so the caller's startup stops.
            throw new IllegalStateException("SQLite storage unavailable", e);
        }
    }

    public void ensureProfile(UUID uuid, String username) {
        lock.writeLock().lock();
        try {
            // This is an upsert. A new player gets a row with zeroed counters, while an existing
            // row only has its username refreshed, so counters and playtime survive renames.
            try (PreparedStatement ps = connection.prepareStatement(
                    "INSERT INTO players (uuid, username, total_referrals, verified, playtime_ms) " +
                            "VALUES (?, ?, 0, 0, 0) " +
                            "ON CONFLICT(uuid) DO UPDATE SET username = excluded.username;")) {
                ps.setString(1, uuid.toString());
                ps.setString(2, username);
                ps.executeUpdate();
            }
        } catch (SQLException e) {
            plugin.getLogger().severe("ensureProfile failed: " + e.getMessage());
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Returns true only when a new row was inserted. A player who already has a referral, pending
     * or verified, keeps the first inviter and this returns false; SQL errors also give false.
     */
    public boolean recordPendingReferral(UUID referredUuid, String inviterName) {
        lock.writeLock().lock();
        try {
            try (PreparedStatement ps = connection.prepareStatement(
                    "INSERT INTO referrals (referred_uuid, inviter, verified, created_at) VALUES (?, ?, 0, ?) " +
                            "ON CONFLICT(referred_uuid) DO NOTHING;")) {
                ps.setString(1, referredUuid.toString());
                ps.setString(2, inviterName);
                ps.setLong(3, System.currentTimeMillis());
                return ps.executeUpdate() > 0;
            }
        } catch (SQLException e) {
            plugin.getLogger().severe("recordPendingReferral failed: " + e.getMessage());
            return false;
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * A missing row and a pending row both give false.
     */
    public boolean isReferralVerified(UUID referredUuid) {
        lock.readLock().lock();
        try {
            try (PreparedStatement ps = connection.prepareStatement(
                    "SELECT 1 FROM referrals WHERE referred_uuid = ? AND verified = 1;")) {
                ps.setString(1, referredUuid.toString());
                try (ResultSet rs = ps.executeQuery()) {
                    return rs.next();
                }
            }
        } catch (SQLException e) {
            plugin.getLogger().severe("isReferralVerified failed: " + e.getMessage());
            return false;
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * The "AND verified = 0" condition makes this a one-time transition. A second call for the
     * same player updates 0 rows and returns false without crediting anyone again. The inviter
     * credited is the name passed in, not the one stored in the row.
     */
    public boolean verifyReferral(UUID referredUuid, String inviterName) {
        lock.writeLock().lock();
        try {
            int updated;
            try (PreparedStatement ps = connection.prepareStatement(
                    "UPDATE referrals SET verified = 1 WHERE referred_uuid = ? AND verified = 0;")) {
                ps.setString(1, referredUuid.toString());
                updated = ps.executeUpdate();
            }
            if (updated == 0) return false;

            // Still under the write lock, so no other write can slip in between flipping the
            // referral and crediting the inviter.
            creditInviter(inviterKey(inviterName), inviterName);
            return true;
        } catch (SQLException e) {
            plugin.getLogger().severe("verifyReferral failed: " + e.getMessage());
            return false;
        } finally {
            lock.writeLock().unlock();
        }
    }

    /** Unverified referrals (referred UUID -> inviter), kept pending across restarts. */
    public Map<UUID, String> getPendingReferrals() {
        // Collects only rows with verified = 0. On an SQL error the map holds whatever rows were
        // read before the failure, possibly none.
        Map<UUID, String> out = new HashMap<>();
        lock.readLock().lock();
        try {
            try (PreparedStatement ps = connection.prepareStatement(
                    "SELECT referred_uuid, inviter FROM referrals WHERE verified = 0;");
                 ResultSet rs = ps.executeQuery()) {
                while (rs.next()) out.put(UUID.fromString(rs.getString("referred_uuid")), rs.getString("inviter"));
            }
        } catch (SQLException e) {
            plugin.getLogger().severe("getPendingReferrals failed: " + e.getMessage());
        } finally {
            lock.readLock().unlock();
        }
        return out;
    }

    /** Inviters are keyed by a UUID derived from their lower-cased name. */
    public static UUID inviterKey(String inviterName) {
        // nameUUIDFromBytes is deterministic, so the same name always yields the same key
        // regardless of case: "Steve" and "steve" map to one inviter row. A null name throws
        // NullPointerException.
        return UUID.nameUUIDFromBytes(("welmemex:inviter:" + inviterName.toLowerCase()).getBytes());
    }

    /**
     * True for any players row, including rows created only by creditInviter for an inviter.
     */
    public boolean hasPlayedBefore(UUID uuid) {
        lock.readLock().lock();
        try {
            try (PreparedStatement ps = connection.prepareStatement(
                    "SELECT 1 FROM players WHERE uuid = ?;")) {
                ps.setString(1, uuid.toString());
                try (ResultSet rs = ps.executeQuery()) {
                    return rs.next();
                }
            }
        } catch (SQLException e) {
            plugin.getLogger().severe("hasPlayedBefore failed: " + e.getMessage());
            return false;
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Only updates an existing row. For an unknown uuid nothing changes and the getPlaytime call
     * below returns 0.
     */
    public long addPlaytime(UUID uuid, long ms) {
        lock.writeLock().lock();
        try {
            try (PreparedStatement ps = connection.prepareStatement(
                    "UPDATE players SET playtime_ms = playtime_ms + ? WHERE uuid = ?;")) {
                ps.setLong(1, ms);
                ps.setString(2, uuid.toString());
                ps.executeUpdate();
            }
        } catch (SQLException e) {
            plugin.getLogger().severe("addPlaytime failed: " + e.getMessage());
            return 0L;
        } finally {
            lock.writeLock().unlock();
        }
        // Runs after the write lock is released, because getPlaytime takes the read lock
        // separately. Another writer can run in between, so the total returned may already include
        // its additions.
        return getPlaytime(uuid);
    }

    /**
     * Returns 0 both for an unknown player and on error, so callers cannot tell these apart.
     */
    public long getPlaytime(UUID uuid) {
        lock.readLock().lock();
        try {
            try (PreparedStatement ps = connection.prepareStatement(
                    "SELECT playtime_ms FROM players WHERE uuid = ?;")) {
                ps.setString(1, uuid.toString());
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) return rs.getLong("playtime_ms");
                }
            }
            return 0L;
        } catch (SQLException e) {
            plugin.getLogger().severe("getPlaytime failed: " + e.getMessage());
            return 0L;
        } finally {
            lock.readLock().unlock();
        }
    }

    public void creditInviter(UUID inviterUuid, String inviterName) {
        lock.writeLock().lock();
        try {
            // A first credit inserts a row with both counters at 1. Later credits raise both by
            // one and refresh the name, so an inviter at 2/2 becomes 3/3.
            try (PreparedStatement ps = connection.prepareStatement(
                    "INSERT INTO players (uuid, username, total_referrals, verified, playtime_ms) " +
                            "VALUES (?, ?, 1, 1, 0) " +
                            "ON CONFLICT(uuid) DO UPDATE SET " +
                            "username = excluded.username," +
                            "total_referrals = total_referrals + 1," +
                            "verified = verified + 1;")) {
                ps.setString(1, inviterUuid.toString());
                ps.setString(2, inviterName);
                ps.executeUpdate();
            }
        } catch (SQLException e) {
            plugin.getLogger().severe("creditInviter failed: " + e.getMessage());
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Returns null both for an unknown uuid and on error.
     */
    public Profile getProfile(UUID uuid) {
        lock.readLock().lock();
        try {
            try (PreparedStatement ps = connection.prepareStatement(
                    "SELECT * FROM players WHERE uuid = ?;")) {
                ps.setString(1, uuid.toString());
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) {
                        return mapProfile(rs);
                    }
                }
            }
            return null;
        } catch (SQLException e) {
            plugin.getLogger().severe("getProfile failed: " + e.getMessage());
            return null;
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Ranks by verified count first and breaks ties with total_referrals; rows tied on both come
     * back in no fixed order. The limit is bound as given, and SQLite treats a negative LIMIT as
     * no limit.
     */
    public List<Profile> getTopPlayers(int limit) {
        List<Profile> out = new ArrayList<>();
        lock.readLock().lock();
        try {
            try (PreparedStatement ps = connection.prepareStatement(
                    "SELECT * FROM players ORDER BY verified DESC, total_referrals DESC LIMIT ?;")) {
                ps.setInt(1, limit);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) out.add(mapProfile(rs));
                }
            }
        } catch (SQLException e) {
            plugin.getLogger().severe("getTopPlayers failed: " + e.getMessage());
        } finally {
            lock.readLock().unlock();
        }
        return out;
    }

    /**
     * The rank is 1 plus the number of players strictly ahead under the same ordering as
     * getTopPlayers, so tied players share a rank. For example, with verified counts 5, 3, 3 and 1
     * (equal totals), both 3s have one player ahead and get rank 2, and the 1 gets rank 4. A
     * result of 0 means no profile or an error.
     */
    public int getRank(UUID uuid) {
        Profile p = getProfile(uuid);
        if (p == null) return 0;
        // The profile is read under an earlier, separate lock hold, so a write between that read
        // and this count can shift the result.
        lock.readLock().lock();
        try {
            try (PreparedStatement ps = connection.prepareStatement(
                    "SELECT COUNT(*) AS rank FROM players WHERE verified > ? OR (verified = ? AND total_referrals > ?);")) {
                ps.setInt(1, p.verified);
                ps.setInt(2, p.verified);
                ps.setInt(3, p.totalReferrals);
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) return rs.getInt("rank") + 1;
                }
            }
            return 0;
        } catch (SQLException e) {
            plugin.getLogger().severe("getRank failed: " + e.getMessage());
            return 0;
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Expects the cursor to sit on a players row that has all five columns, which is why the
     * callers use SELECT *.
     */
    private Profile mapProfile(ResultSet rs) throws SQLException {
        return new Profile(
                UUID.fromString(rs.getString("uuid")),
                rs.getString("username"),
                rs.getInt("total_referrals"),
                rs.getInt("verified"),
                rs.getLong("playtime_ms")
        );
    }

    public void close() {
        try {
            // The null check lets close run even when init never opened a connection. No lock is
            // taken here.
            if (connection != null && !connection.isClosed()) connection.close();
        } catch (SQLException e) {
            plugin.getLogger().severe("Failed to close storage: " + e.getMessage());
        }
    }

    /**
     * An immutable snapshot of one players row, where verified is a count of verified referrals
     * and playtimeMs is accumulated milliseconds.
     */
    public static final class Profile {
        public final UUID uuid;
        public final String username;
        public final int totalReferrals;
        public final int verified;
        public final long playtimeMs;

        public Profile(UUID uuid, String username, int totalReferrals, int verified, long playtimeMs) {
            this.uuid = uuid;
            this.username = username;
            this.totalReferrals = totalReferrals;
            this.verified = verified;
            this.playtimeMs = playtimeMs;
        }
    }
}

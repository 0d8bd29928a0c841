// Stand-in of Paper's org.bukkit.OfflinePlayer for the HiveWorks test host (stubs/); not the real server.
package org.bukkit;

import java.util.UUID;

import org.bukkit.entity.Player;

/** Implemented by Player; {@link Stored} is the record the server hands out for Bukkit.getOfflinePlayer. */
public interface OfflinePlayer {

    UUID getUniqueId();

    String getName();

    boolean isOnline();

    Player getPlayer();

    /** Stand-in: an offline player known by UUID and last name (null if never seen). */
    final class Stored implements OfflinePlayer {
        private final UUID uuid;
        private final String name;

        public Stored(UUID uuid, String name) {
            this.uuid = uuid;
            this.name = name;
        }

        @Override
        public UUID getUniqueId() {
            return uuid;
        }

        @Override
        public String getName() {
            Player online = getPlayer();
            return online != null ? online.getName() : name;
        }

        @Override
        public boolean isOnline() {
            return getPlayer() != null;
        }

        @Override
        public Player getPlayer() {
            Player player = Bukkit.getPlayer(uuid);
            return player != null && player.isOnline() ? player : null;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof OfflinePlayer other && uuid.equals(other.getUniqueId());
        }

        @Override
        public int hashCode() {
            return uuid.hashCode();
        }
    }
}

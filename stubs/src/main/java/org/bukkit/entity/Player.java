// Stand-in of Paper's org.bukkit.entity.Player for the HiveWorks test host (stubs/); not the real server.
package org.bukkit.entity;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.permissions.Permission;
import org.bukkit.plugin.PluginManager;

/**
 * A connected player: name, op flag, permissions granted (or set false) with the console's `perm`, messages
 * printed as {@code [<name>] <plain text>}. The server creates it on join and calls
 * {@link #disconnect()} on quit.
 */
public class Player extends HumanEntity implements CommandSender, OfflinePlayer {
    private final String name;
    private final Set<String> granted = ConcurrentHashMap.newKeySet();
    private final Set<String> denied = ConcurrentHashMap.newKeySet();
    private volatile boolean op;
    private volatile boolean online = true;

    public Player(World world, Location location, String name, UUID uuid) {
        super(world, location, uuid);
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean isOp() {
        return op;
    }

    public void setOp(boolean op) {
        this.op = op;
    }

    /** Stand-in: grants a permission node (console `perm`); "-node" sets it false, as a permissions plug-in would. */
    public void addPermission(String node) {
        if (node.startsWith("-")) {
            denied.add(node.substring(1));
            granted.remove(node.substring(1));
        } else {
            granted.add(node);
            denied.remove(node);
        }
    }

    /** Op has every permission; others have granted nodes and those whose plugin.yml default applies to non-ops. */
    @Override
    public boolean hasPermission(String node) {
        if (denied.contains(node)) {
            return false;
        }
        if (op || granted.contains(node)) {
            return true;
        }
        PluginManager plugins = Bukkit.getPluginManager();
        Permission permission = plugins == null ? null : plugins.getPermission(node);
        return permission != null && permission.getDefault().getValue(false);
    }

    @Override
    public void sendMessage(String message) {
        standin.Out.println("[" + name + "] " + message);
    }

    @Override
    public void sendMessage(Component message) {
        sendMessage(PlainTextComponentSerializer.plainText().serialize(message));
    }

    /** Prints {@code [<name>] resource pack offered: <url> <sha1 hex or ->}. */
    public void setResourcePack(String url, byte[] hash, Component prompt, boolean force) {
        StringBuilder hex = new StringBuilder();
        if (hash == null) {
            hex.append('-');
        } else {
            for (byte b : hash) {
                hex.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
            }
        }
        standin.Out.println("[" + name + "] resource pack offered: " + url + " " + hex);
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    @Override
    public Player getPlayer() {
        return online ? this : null;
    }

    /** Stand-in: the player leaves: the open view closes, the player leaves the world and its tasks end. */
    public void disconnect() {
        closeInventory();
        online = false;
        remove();
    }

    @Override
    public boolean isValid() {
        return online && super.isValid();
    }
}

// Stand-in of Bukkit's org.bukkit.command.CommandSender for the HiveWorks test host (stubs/); not the real server.
package org.bukkit.command;

import net.kyori.adventure.text.Component;

public interface CommandSender {
    void sendMessage(String message);

    void sendMessage(Component message);

    boolean hasPermission(String name);

    boolean isOp();

    String getName();
}

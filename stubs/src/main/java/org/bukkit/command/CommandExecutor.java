// Stand-in of Bukkit's org.bukkit.command.CommandExecutor for the HiveWorks test host (stubs/); not the real server.
package org.bukkit.command;

import org.jetbrains.annotations.NotNull;

public interface CommandExecutor {
    boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args);
}

// Stand-in of Bukkit's org.bukkit.command.CommandException for the HiveWorks test host (stubs/); not the real server.
package org.bukkit.command;

public class CommandException extends RuntimeException {
    public CommandException(String message) {
        super(message);
    }

    public CommandException(String message, Throwable cause) {
        super(message, cause);
    }
}

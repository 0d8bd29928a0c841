// Stand-in of Bukkit's org.bukkit.command.ConsoleCommandSender for the HiveWorks test host (stubs/); not the real server.
package org.bukkit.command;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import standin.Out;

public class ConsoleCommandSender implements CommandSender {
    @Override
    public void sendMessage(String message) {
        // Printed through Out with a "[console] " prefix rather than logged as on a server.
        Out.println("[console] " + message);
    }

    @Override
    public void sendMessage(Component message) {
        Out.println("[console] " + PlainTextComponentSerializer.plainText().serialize(message));
    }

    @Override
    public boolean hasPermission(String name) {
        return true;
    }

    @Override
    public boolean isOp() {
        return true;
    }

    @Override
    public String getName() {
        return "CONSOLE";
    }
}

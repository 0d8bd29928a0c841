// Stand-in of Bukkit's org.bukkit.plugin.PluginLogger for the HiveWorks test host (stubs/); not the real server.
package org.bukkit.plugin;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import standin.Out;

/** Prints "[Name] message" (with a level word for anything but INFO) through standin.Out. */
public class PluginLogger extends Logger {
    private static final SimpleFormatter FORMAT = new SimpleFormatter();
    private final String prefix;

    public PluginLogger(Plugin plugin) {
        this(plugin.getName());
    }

    public PluginLogger(String name) {
        // Bukkit names this logger after the plug-in's class and parents it to the server logger;
        // here it is named after the plug-in and prints through standin.Out instead.
        super(name, null);
        this.prefix = "[" + name + "] ";
        setUseParentHandlers(false);
        setLevel(Level.ALL);
    }

    @Override
    public void log(LogRecord record) {
        if (!isLoggable(record.getLevel())) {
            return;
        }
        String message = FORMAT.formatMessage(record);
        Level level = record.getLevel();
        String levelWord = level == Level.INFO ? "" : level.getName() + " ";
        Out.println(prefix + levelWord + message);
        if (record.getThrown() != null) {
            StringWriter sw = new StringWriter();
            record.getThrown().printStackTrace(new PrintWriter(sw));
            for (String line : sw.toString().split("\\R")) {
                Out.println(prefix + line);
            }
        }
    }
}

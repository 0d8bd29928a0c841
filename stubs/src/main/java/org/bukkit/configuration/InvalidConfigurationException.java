// Stand-in of Bukkit's org.bukkit.configuration.InvalidConfigurationException for the HiveWorks test host (stubs/); not the real server.
package org.bukkit.configuration;

public class InvalidConfigurationException extends Exception {

    public InvalidConfigurationException(String message) {
        super(message);
    }

    public InvalidConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }
}

package com.sysadex.hiveworks.storage;

import com.sysadex.hiveworks.HiveWorksPlugin;
import com.sysadex.hiveworks.config.ConfigManager;

/** Creates the configured storage backend, already initialised. */
public final class StorageFactory {

    private StorageFactory() {
    }

    /** Any failure propagates so the plugin can log it and disable itself. */
    public static Storage create(HiveWorksPlugin plugin, ConfigManager config) throws Exception {
        Storage storage = switch (config.storageType()) {
            case SQLITE -> new SqliteStorage(plugin, config);
        };
        storage.init();
        return storage;
    }
}

package com.sysadex.hiveworks.config;

import java.util.Locale;

/** Storage backend selected by storage.type; SQLite is the only one. */
public enum StorageType {
    SQLITE;

    /** Unknown or absent types fall back to SQLITE. */
    public static StorageType parse(String raw) {
        if (raw != null) {
            for (StorageType type : values()) {
                if (type.name().equals(raw.trim().toUpperCase(Locale.ROOT))) {
                    return type;
                }
            }
        }
        return SQLITE;
    }
}

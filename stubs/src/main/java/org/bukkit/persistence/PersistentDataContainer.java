// Stand-in of Bukkit's org.bukkit.persistence.PersistentDataContainer for the HiveWorks test host (stubs/); not the real server.
package org.bukkit.persistence;

import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.NamespacedKey;

/** Typed key/value store of an item meta or entity; equal by content. */
public class PersistentDataContainer {
    /**
     * Entries live here as plain Java objects in memory, whereas Bukkit's container holds them as
     * NBT tags that the item or entity saves.
     */
    private final Map<NamespacedKey, Object> values = new LinkedHashMap<>();

    public PersistentDataContainer() {
    }

    public synchronized <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) {
        if (key == null || type == null || value == null) {
            throw new IllegalArgumentException("key, type and value must not be null");
        }
        values.put(key, type.toPrimitive(value));
    }

    public synchronized <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type) {
        Object value = values.get(key);
        return value != null && type.getPrimitiveType().isInstance(value);
    }

    public synchronized boolean has(NamespacedKey key) {
        return values.containsKey(key);
    }

    public synchronized <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type) {
        Object value = values.get(key);
        if (value == null) {
            return null;
        }
        if (!type.getPrimitiveType().isInstance(value)) {
            throw new IllegalArgumentException("The found tag instance (" + value.getClass().getSimpleName()
                    + ") cannot store " + type.getPrimitiveType().getSimpleName());
        }
        return type.fromPrimitive(type.getPrimitiveType().cast(value));
    }

    public synchronized void remove(NamespacedKey key) {
        values.remove(key);
    }

    /** Copies every entry into {@code other}; existing keys there are kept unless {@code replace}. */
    public void copyTo(PersistentDataContainer other, boolean replace) {
        Map<NamespacedKey, Object> snapshot;
        synchronized (this) {
            snapshot = new LinkedHashMap<>(values);
        }
        synchronized (other) {
            for (Map.Entry<NamespacedKey, Object> entry : snapshot.entrySet()) {
                if (replace || !other.values.containsKey(entry.getKey())) {
                    other.values.put(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    private synchronized Map<NamespacedKey, Object> snapshot() {
        return new LinkedHashMap<>(values);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        return o instanceof PersistentDataContainer other && snapshot().equals(other.snapshot());
    }

    @Override
    public int hashCode() {
        return snapshot().hashCode();
    }

    @Override
    public String toString() {
        return snapshot().toString();
    }
}

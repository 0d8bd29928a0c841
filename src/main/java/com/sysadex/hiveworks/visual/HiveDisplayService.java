/*
 * Keeps one non-persistent ItemDisplay entity over each hive block to show its custom model. It
 * does this only while the customHiveModel setting is on. ensure and remove hop onto the region
 * thread that owns the hive, unless the caller already owns it, and then call ensureNow or
 * removeNow. Two maps keyed by the hive position key remember each display's UUID and when it was
 * last fully checked. A full check searches nearby entities by their stored hive key to adopt a
 * display, remove duplicates or spawn a new one. updateTier swaps the shown item when the hive's
 * tier changes.
 */
package com.sysadex.hiveworks.visual;

import com.sysadex.hiveworks.HiveWorksPlugin;
import com.sysadex.hiveworks.hive.HiveData;
import com.sysadex.hiveworks.hive.HiveManager;
import com.sysadex.hiveworks.item.PdcKeys;
import com.sysadex.hiveworks.util.SchedulerAdapter;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Display;
import org.bukkit.entity.Entity;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.util.Transformation;
import org.joml.AxisAngle4f;
import org.joml.Vector3f;

public final class HiveDisplayService {
    /**
     * Identity rotations with a uniform scale of 1.02, so the model is drawn slightly larger than
     * a full block and sits over the hive block's faces.
     */
    private static final Transformation HIVE_TRANSFORM = new Transformation(
            new Vector3f(0.0f, 0.0f, 0.0f),
            new AxisAngle4f(0.0f, 0.0f, 1.0f, 0.0f),
            new Vector3f(1.02f, 1.02f, 1.02f),
            new AxisAngle4f(0.0f, 0.0f, 1.0f, 0.0f)
    );
    /**
     * Block light and sky light are both set to 15, so the display is lit at full brightness
     * whatever the surrounding light.
     */
    private static final Display.Brightness HIVE_BRIGHTNESS = new Display.Brightness(15, 15);

    private final HiveWorksPlugin plugin;
    private final SchedulerAdapter scheduler;
    /**
     * Hive position key mapped to the UUID of the display currently adopted or spawned for it.
     */
    private final Map<String, UUID> displays = new ConcurrentHashMap<>();
    /**
     * Hive position key mapped to the time in milliseconds of the last full scan; used for the
     * 30-second throttle in ensureNow.
     */
    private final Map<String, Long> lastEnsure = new ConcurrentHashMap<>();

    public HiveDisplayService(HiveWorksPlugin plugin) {
        this.plugin = plugin;
        this.scheduler = plugin.schedulers();
    }

    public void ensure(HiveData hive) {
        if (!plugin.configManager().customHiveModel()) {
            return;
        }
        World world = Bukkit.getWorld(hive.pos().world());
        if (world == null) {
            return;
        }
        if (SchedulerAdapter.ownedNow(world, hive.pos().x(), hive.pos().z())) {
            ensureNow(hive);
        } else {
            scheduler.executeAtHive(hive.pos(), () -> ensureNow(hive));
        }
    }

    public void ensureNow(HiveData hive) {
        if (!plugin.configManager().customHiveModel()) {
            return;
        }
        World world = Bukkit.getWorld(hive.pos().world());
        // Returns early when the chunk is not loaded, so a display check never causes a chunk
        // load.
        if (world == null || !world.isChunkLoaded(hive.pos().x() >> 4, hive.pos().z() >> 4)) {
            return;
        }

        Block block = world.getBlockAt(hive.pos().x(), hive.pos().y(), hive.pos().z());
        if (!HiveManager.isHiveBlock(block.getType())) {
            return;
        }

        String key = hive.pos().key();
        long now = System.currentTimeMillis();
        Long checkedAt = lastEnsure.get(key);
        // Inside the 30-second window only the cached entity is checked. With a last scan at 0 ms,
        // a call at 10_000 ms takes this path, while a call at 31_000 ms, or a missing or invalid
        // cached entity, falls through to a full scan.
        if (checkedAt != null && now - checkedAt < 30_000L) {
            UUID cached = displays.get(key);
            Entity cachedEntity = cached == null ? null : Bukkit.getEntity(cached);
            if (cachedEntity instanceof ItemDisplay display && display.isValid()) {
                updateTier(display, hive);
                return;
            }
            // A valid cached entity that is not an ItemDisplay also ends the call inside the
            // window, without a scan or a spawn.
            if (cachedEntity != null && cachedEntity.isValid()) {
                return;
            }
        }

        // The time is stamped before scanning, so repeated calls in the next 30 seconds skip the
        // nearby-entity search.
        lastEnsure.put(key, now);
        Location center = new Location(world, hive.pos().x() + 0.5, hive.pos().y() + 0.5, hive.pos().z() + 0.5);
        UUID id = displays.get(key);
        Entity existing = id == null ? null : Bukkit.getEntity(id);
        // The first display tagged with this hive's key is adopted when none is known, and every
        // other tagged display is removed, leaving one per hive.
        for (Entity nearby : world.getNearbyEntities(center, 1.5, 1.5, 1.5)) {
            if (!(nearby instanceof ItemDisplay candidate)) {
                continue;
            }
            String candidateKey = candidate.getPersistentDataContainer().get(PdcKeys.HIVE_KEY, PersistentDataType.STRING);
            if (!key.equals(candidateKey)) {
                continue;
            }
            if (existing == null) {
                existing = candidate;
                displays.put(key, candidate.getUniqueId());
                continue;
            }
            if (!candidate.getUniqueId().equals(existing.getUniqueId())) {
                candidate.remove();
            }
        }
        if (existing instanceof ItemDisplay display && display.isValid()) {
            updateTier(display, hive);
            return;
        }

        // The display is not persistent, so it is not saved with the chunk; after a reload it has
        // to be spawned again by a later ensure.
        ItemDisplay spawned = world.spawn(center, ItemDisplay.class, entity -> {
            entity.setItemStack(plugin.itemFactory().hiveDisplay(hive.tier()));
            entity.setTransformation(HIVE_TRANSFORM);
            entity.setBrightness(HIVE_BRIGHTNESS);
            entity.setBillboard(Display.Billboard.FIXED);
            entity.setItemDisplayTransform(ItemDisplay.ItemDisplayTransform.NONE);
            entity.setGravity(false);
            entity.setInvulnerable(true);
            entity.setPersistent(false);
            entity.setSilent(true);
            entity.setShadowRadius(0.0f);
            entity.setShadowStrength(0.0f);
            entity.setCustomNameVisible(false);
            entity.getPersistentDataContainer().set(PdcKeys.HIVE_DISPLAY, PersistentDataType.BYTE, (byte) 1);
            entity.getPersistentDataContainer().set(PdcKeys.HIVE_KEY, PersistentDataType.STRING, key);
            entity.getPersistentDataContainer().set(PdcKeys.DISPLAY_TIER, PersistentDataType.STRING, hive.tier().name());
        });
        displays.put(key, spawned.getUniqueId());
    }

    /**
     * Clearing the throttle entry first means the next ensure for this position always does a full
     * scan.
     */
    public void remove(HiveData hive) {
        String key = hive.pos().key();
        lastEnsure.remove(key);
        World world = Bukkit.getWorld(hive.pos().world());
        if (world != null && SchedulerAdapter.ownedNow(world, hive.pos().x(), hive.pos().z())) {
            removeNow(hive, key);
        } else {
            scheduler.executeAtHive(hive.pos(), () -> removeNow(hive, key));
        }
    }

    private void removeNow(HiveData hive, String key) {
        UUID id = displays.remove(key);
        Entity entity = id == null ? null : Bukkit.getEntity(id);
        if (entity != null) {
            entity.remove();
            return;
        }
        World world = Bukkit.getWorld(hive.pos().world());
        if (world == null) {
            return;
        }
        Location center = new Location(world, hive.pos().x() + 0.5, hive.pos().y() + 0.5, hive.pos().z() + 0.5);
        // Used only when the remembered UUID no longer resolves, so untracked tagged displays
        // within one block of the center are still removed.
        for (Entity nearby : world.getNearbyEntities(center, 1.0, 1.0, 1.0)) {
            if (nearby instanceof ItemDisplay && key.equals(nearby.getPersistentDataContainer().get(PdcKeys.HIVE_KEY, PersistentDataType.STRING))) {
                nearby.remove();
            }
        }
    }

    /**
     * The maps are cleared right after queueing. A queued removal that runs after the clear finds
     * no UUID and removes the display through the tagged nearby scan.
     */
    public void removeAll() {
        for (HiveData hive : plugin.hives().all()) {
            String key = hive.pos().key();
            scheduler.executeAtHive(hive.pos(), () -> removeNow(hive, key));
        }
        displays.clear();
        lastEnsure.clear();
    }

    /**
     * Only rebuilds the item when the tier name stored on the entity differs from the hive's tier,
     * so repeated ensure calls do not reset an unchanged display.
     */
    private void updateTier(ItemDisplay display, HiveData hive) {
        String tier = display.getPersistentDataContainer().get(PdcKeys.DISPLAY_TIER, PersistentDataType.STRING);
        if (hive.tier().name().equals(tier)) {
            return;
        }
        display.setItemStack(plugin.itemFactory().hiveDisplay(hive.tier()));
        display.getPersistentDataContainer().set(PdcKeys.DISPLAY_TIER, PersistentDataType.STRING, hive.tier().name());
    }
}

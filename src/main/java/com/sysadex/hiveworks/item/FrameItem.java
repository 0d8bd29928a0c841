/*
 * Turns an item stack back into frame data when it is a honeycomb carrying frame tags in its
 * persistent data. Any missing tag, wrong item or unknown frame type gives an empty result instead
 * of an error.
 */
package com.sysadex.hiveworks.item;

import com.sysadex.hiveworks.hive.FrameType;

import java.util.Optional;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/**
 * Чтение сотовой рамки из предмета; число использований ограничивается
 * диапазоном от 1 до {@link FrameType#maxUses()}.
 */
public final class FrameItem {

  public Optional<FrameItemData> read(ItemStack item) {
    if (item == null || item.getType() != Material.HONEYCOMB || !item.hasItemMeta()) {
      return Optional.empty();
    }
    ItemMeta meta = item.getItemMeta();
    PersistentDataContainer pdc = meta.getPersistentDataContainer();
    // The kind tag must equal "frame"; a missing tag also fails this check.
    if (!"frame".equals(pdc.get(PdcKeys.KIND, PersistentDataType.STRING))) {
      return Optional.empty();
    }
    String typeName = pdc.get(PdcKeys.FRAME, PersistentDataType.STRING);
    Integer uses = pdc.get(PdcKeys.USES, PersistentDataType.INTEGER);
    if (typeName == null || uses == null) {
      return Optional.empty();
    }
    try {
      // valueOf throws IllegalArgumentException for an unknown name, which the catch turns into an
      // empty result.
      FrameType type = FrameType.valueOf(typeName);
      // Clamps stored uses into 1 to maxUses; with maxUses 10, a stored 0 gives 1 and a stored 15
      // gives 10.
      int remaining = Math.max(1, Math.min(type.maxUses(), uses));
      return Optional.of(new FrameItemData(type, remaining));
    } catch (IllegalArgumentException exception) {
      return Optional.empty();
    }
  }

  public record FrameItemData(FrameType type, int usesLeft) {
  }
}

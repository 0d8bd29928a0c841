/*
 * Keeps guard bees on hostile targets: when a bee tagged as a guard picks a new living target, the
 * change is cancelled unless GuardService counts that target as hostile.
 */
package com.sysadex.hiveworks.guard;

import com.sysadex.hiveworks.HiveWorksPlugin;

import org.bukkit.entity.Bee;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityTargetLivingEntityEvent;

public final class GuardTargetListener implements Listener {
   private final HiveWorksPlugin plugin;

   public GuardTargetListener(final HiveWorksPlugin plugin) {
      this.plugin = plugin;
   }

   @EventHandler(
      ignoreCancelled = true
   )
   public void onTarget(final EntityTargetLivingEntityEvent event) {
      if (event.getEntity() instanceof Bee bee) {
         if (GuardService.isGuard(bee)) {
            LivingEntity target = event.getTarget();
            // A null target means the bee is dropping its target, which is allowed.
            if (target == null) {
               return;
            }

            // Players, armor stands and excluded bosses are refused here.
            if (!this.plugin.guardService().isHostile(target)) {
               event.setCancelled(true);
            }

         }
      }
   }
}

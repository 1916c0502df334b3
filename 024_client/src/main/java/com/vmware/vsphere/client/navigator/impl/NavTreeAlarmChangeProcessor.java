/*
 * Turns a batch of alarm changes into nav tree updates sent to the nav tree topic. This happens
 * only when live updates for the nav tree or for lists are enabled. Each trigger, clear or
 * retrigger change that has a resource yields one item with update code 0, addressed to that
 * resource. Other kinds and null resources are dropped.
 */
package com.vmware.vsphere.client.navigator.impl;

import com.vmware.cdc.vcenter.AlarmChange;
import com.vmware.vise.util.client.configuration.ConfigurationService;
import com.vmware.vise.util.liveupdates.LiveUpdatesUtil;
import com.vmware.vise.vim.commons.messaging.AlarmChangeProcessor;
import com.vmware.vise.vim.commons.messaging.NavTreeUpdate;
import com.vmware.vise.vim.commons.messaging.PartialUpdate;
import com.vmware.vise.vim.commons.messaging.PartialUpdateItem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Process AlarmChanges messages for NavTree.
 */
public class NavTreeAlarmChangeProcessor
                                                   implements
                                                   AlarmChangeProcessor<NavTreeUpdate> {
   /**
    * This is read on every process call, so turning the feature flags on or off takes effect from
    * the next batch.
    */
   private final ConfigurationService _configurationService;

   public NavTreeAlarmChangeProcessor(
         final ConfigurationService configurationService) {
      this._configurationService = configurationService;
   }

   @Override
   public PartialUpdate<NavTreeUpdate> process(
         final Collection<AlarmChange> changes,
         final String correlationId) {

      PartialUpdate<NavTreeUpdate> update = PartialUpdate.empty();

      // Both features off gives a null result, which is distinct from the empty update returned
      // below when no change qualifies.
      if (!LiveUpdatesUtil.navTreeEnabled(_configurationService)
            && !LiveUpdatesUtil.listsEnabled(_configurationService)) {
         return null;
      }

      update.setDestination("/topic/navTree");

      // This is a list, not a set, so a resource named by several changes gets one item per
      // change.
      List<Object> targets = new ArrayList<>();
      AlarmChange.Kind kind;
      for (AlarmChange alarmChange : changes) {
         kind = alarmChange.getKind();
         if (!(AlarmChange.Kind.TRIGGER.equals(kind)
               || (AlarmChange.Kind.CLEAR.equals(kind))
               || (AlarmChange.Kind.RETRIGGER.equals(kind)))) {
            continue;
         }
         Object target = alarmChange.getResource();
         if (target != null) {
            targets.add(target);
         }
      }

      if (targets.isEmpty()) {
         return update; // always at least empty
      }

      update.updates = createNavTreeUpdates(targets);
      return update;
   }

   private List<PartialUpdateItem<NavTreeUpdate>> createNavTreeUpdates(
         final List<Object> targets) {
      List<PartialUpdateItem<NavTreeUpdate>> updates = new ArrayList<>();
      // create a properties update for each target:
      for (Object target : targets) {
         // Code 0 is the same code NavTreeUpdatesProcessor uses for its properties updates.
         updates.add(PartialUpdateItem.of(
               new NavTreeUpdate(0), target));
      }
      return updates;
   }
}

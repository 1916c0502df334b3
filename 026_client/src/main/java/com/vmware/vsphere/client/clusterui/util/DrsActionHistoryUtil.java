/*
 * Turns DRS action history entries into rows for a monitoring grid. A caller first runs
 * collectTargetsFromActionHistory on each entry to gather the object references it involves,
 * resolves those references into MonitorTargetData, and then passes both maps to makeGridData.
 * makeGridData builds a row for an entry only when every one of its objects was resolved. Each
 * row's text comes from a localized key chosen by action type, and its icon comes from the
 * action's main target.
 */
package com.vmware.vsphere.client.clusterui.util;

import com.vmware.vim.binding.vim.cluster.Action;
import com.vmware.vim.binding.vim.cluster.ActionHistory;
import com.vmware.vim.binding.vim.cluster.HostPowerAction;
import com.vmware.vim.binding.vim.cluster.InitialPlacementAction;
import com.vmware.vim.binding.vim.cluster.MigrationAction;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vsphere.client.clusterui.model.monitor.history.DrsActionHistoryListItem;
import com.vmware.vsphere.client.drs.model.MonitorTargetData;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DrsActionHistoryUtil {
   /**
    * For a migration the list holds the VM, source and destination, in that order, and only when
    * getDrsMigration is set. An initial placement yields its target, if present, followed by its
    * target host. A host power action yields its target, if present. Any other action type yields
    * an empty list.
    */
   public static List<ManagedObjectReference> collectTargetsFromActionHistory(ActionHistory actionHistory) {
      List<ManagedObjectReference> objectsForAction = new ArrayList<ManagedObjectReference>();
      if (actionHistory.getAction() instanceof HostPowerAction) {
         if (actionHistory.getAction().getTarget() != null) {
            objectsForAction.add(actionHistory.getAction().getTarget());
         }
      } else if (actionHistory.getAction() instanceof MigrationAction) {
         MigrationAction action = (MigrationAction) actionHistory.getAction();
         if (action.getDrsMigration() != null) {
            objectsForAction.add(action.getDrsMigration().getVm());
            objectsForAction.add(action.getDrsMigration().getSource());
            objectsForAction.add(action.getDrsMigration().getDestination());
         }
      } else if (actionHistory.getAction() instanceof InitialPlacementAction) {
         if (actionHistory.getAction().getTarget() != null) {
            objectsForAction.add(actionHistory.getAction().getTarget());
         }
         InitialPlacementAction action = (InitialPlacementAction) actionHistory.getAction();
         objectsForAction.add(action.getTargetHost());
      }
      return objectsForAction;
   }

   public static List<DrsActionHistoryListItem> makeGridData(ActionHistory[] actionHistory,
         Map<ActionHistory, List<ManagedObjectReference>> objectsPerHistoryItem,
         Map<Object, MonitorTargetData> objectDataByRef) {
      List<DrsActionHistoryListItem> listItems = new ArrayList<DrsActionHistoryListItem>();

      // An entry with no list in objectsPerHistoryItem still becomes a row, with an empty target
      // array.
      for (ActionHistory actionHistoryItem : actionHistory) {
         Action action = actionHistoryItem.getAction();
         List<ManagedObjectReference> historyItemObjects = objectsPerHistoryItem.get(actionHistoryItem);
         List<MonitorTargetData> targetObjects = new ArrayList<MonitorTargetData>();
         boolean skipItem = false;
         if (historyItemObjects != null) {
            for (ManagedObjectReference actionObject : historyItemObjects) {
               MonitorTargetData targetData = objectDataByRef.get(actionObject);
               if (targetData != null) {
                  targetObjects.add(objectDataByRef.get(actionObject));
               } else {
                  // The loop still finishes, but one unresolved reference drops the whole row. For
                  // example, a migration whose destination host is missing from objectDataByRef is
                  // not shown.
                  skipItem = true;
               }
            }
         }
         if (!skipItem) {
            DrsActionHistoryListItem listItem = new DrsActionHistoryListItem();
            listItem.setTargetObjects(targetObjects.toArray(new MonitorTargetData[0]));
            listItem.setText(getActionHistoryText(action));
            // The row time is the entry's Calendar converted to epoch milliseconds.
            listItem.setTime(actionHistoryItem.getTime().getTimeInMillis());
            // The icon is taken from the migrated VM for migrations and from the action target
            // otherwise. The row keeps no icon when that reference is null or unresolved.
            ManagedObjectReference actionTarget = getActionHistoryTarget(action);
            if (actionTarget != null) {
               MonitorTargetData targetData = objectDataByRef.get(actionTarget);
               if (targetData != null) {
                  listItem.setImage(targetData.getPrimaryIconId());
               }
            }
            listItems.add(listItem);
         }
      }
      return listItems;
   }

   /**
    * A host power action gets the power-off text only for the powerOff operation type; any other
    * operation type gets the power-on text. Unrecognised action types get an empty string.
    */
   private static String getActionHistoryText(Action action) {
      if (action instanceof HostPowerAction) {
         HostPowerAction hostPowerAction = (HostPowerAction) action;
         if (hostPowerAction.operationType.equals(HostPowerAction.OperationType.powerOff)) {
            return Util.getLocalizedString("drs.action.powerOffHost");
         } else {
            return Util.getLocalizedString("drs.action.powerOnHost");
         }
      } else if (action instanceof MigrationAction) {
         return Util.getLocalizedString("drs.action.migrateVm");
      } else if (action instanceof InitialPlacementAction) {
         return Util.getLocalizedString("drs.action.placeVm");
      }
      return "";
   }

   /**
    * Returns null for unrecognised action types and for migrations without getDrsMigration, so the
    * caller sets no image in those cases.
    */
   private static ManagedObjectReference getActionHistoryTarget(Action action) {
      ManagedObjectReference target = null;
      if (action instanceof HostPowerAction || action instanceof InitialPlacementAction) {
         target = action.getTarget();
      } else if (action instanceof MigrationAction) {
         MigrationAction migrationAction = (MigrationAction) action;
         if (migrationAction.getDrsMigration() != null) {
            target = migrationAction.getDrsMigration().getVm();
         }
      }

      return target;
   }
}

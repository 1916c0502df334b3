/*
 * Carries out snapshot operations on virtual machines: create (immediately or as a scheduled
 * task), remove one or all, rename, revert and consolidate disks. Each public method resolves a
 * managed object reference to a proxy, calls one server method and returns an OperationResult
 * holding the returned task or entity. On any exception it returns the logged error converted to a
 * method fault instead of throwing. Rename and the lock check read properties through the
 * DataService given to the constructor. Rename also searches the VM's snapshot tree for the old
 * values and waits for the change to appear.
 */
package com.vmware.vsphere.client.vm.snapshot.impl;

import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.fault.InvalidState;
import com.vmware.vim.binding.vim.vm.Snapshot;
import com.vmware.vim.binding.vim.vm.SnapshotInfo;
import com.vmware.vim.binding.vim.vm.SnapshotTree;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.OperationResult;
import com.vmware.vise.core.model.scheduling.ScheduledTaskSpec;
import com.vmware.vise.data.mutation.MutationProvider;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.QueryUtil;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vise.vim.commons.MixedUtil;
import com.vmware.vsphere.client.common.util.SchedulingUtil;
import com.vmware.vsphere.client.vm.snapshot.VmSnapshotConsolidateSpec;
import com.vmware.vsphere.client.vm.snapshot.VmSnapshotEditSpec;
import com.vmware.vsphere.client.vm.snapshot.VmSnapshotRemovalSpec;
import com.vmware.vsphere.client.vm.snapshot.VmSnapshotRemoveAllSpec;
import com.vmware.vsphere.client.vm.snapshot.VmSnapshotRevertSpec;
import com.vmware.vsphere.client.vm.snapshot.VmSnapshotSpec;
import com.vmware.vsphere.client.vm.util.Util;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class VmSnapshotMutationProvider implements MutationProvider {

   /**
    * Property read on the snapshot reference before a single-snapshot removal; a true value blocks
    * the removal.
    */
   private static String PROPERTY_SNAPSHOT_LOCKED = "config.flags.snapshotLocked";

   /**
    * VM property holding SnapshotInfo. It is read before a rename and is also the property
    * SnapshotChangeInfo watches.
    */
   private static final String SNAPSHOT_PROPERTY_NAME = "snapshot";

   private static final Log _logger = LogFactory
         .getLog(VmSnapshotMutationProvider.class);

   private DataService _dataService;

   /**
    * Tells waitUntilPropertyChanged which VM property to watch, and decides from each new
    * SnapshotInfo whether this snapshot's name or description differs from the values captured
    * before the rename.
    */
   private class SnapshotChangeInfo implements QueryUtil.PropertyChangeInfo {

      private String _oldName;

      private String _oldDescription;

      private ManagedObjectReference _snapshot;

      public SnapshotChangeInfo(String oldName, String oldDescription,
            ManagedObjectReference snapshot) {
         this._oldName = oldName;
         this._oldDescription = oldDescription;
         this._snapshot = snapshot;
      }

      public String getPropertyName() {
         return SNAPSHOT_PROPERTY_NAME;
      }

      /**
       * Expects the snapshot to still be in the new tree and both old values to be non-null, since
       * the tree node and the old values are dereferenced directly.
       */
      public boolean isChanged(Object newValue) {
         SnapshotTree treeNode = getSnapshotTree((SnapshotInfo) newValue,
               this._snapshot);
         return !this._oldName.equals(treeNode.name)
               || !this._oldDescription.equals(treeNode.description);
      }
   }

   public VmSnapshotMutationProvider(DataService dataService) {
      this._dataService = dataService;
   }

   /**
    * Starts createSnapshot on the VM in snapshotSpec.vm and stores the returned task in
    * result.task.
    */
   public OperationResult add(VmSnapshotSpec snapshotSpec) {
      OperationResult result = new OperationResult();
      try {
         VirtualMachine vm = (VirtualMachine) ManagedObjectUtil
               .getManagedObject(snapshotSpec.vm);

         result.task = vm.createSnapshot(snapshotSpec.name,
               snapshotSpec.description, snapshotSpec.memory,
               snapshotSpec.quiesce);
      } catch (Exception ex) {
         // Errors are logged and converted rather than rethrown, so callers must check
         // result.error; result.task stays null in that case.
         _logger.error(ex);
         result.error = MixedUtil.getMethodFault(ex);
      }
      return result;
   }
   
   /**
    * Schedules creation instead of running it. A schedule that already carries a scheduledTask
    * reference updates that task; otherwise a new scheduled task is created. The resulting
    * reference goes in result.entity.
    */
   public OperationResult addDeferred(VmSnapshotSpec snapshotSpec,
         ScheduledTaskSpec scheduleSpec) {
      OperationResult result = new OperationResult();
      try {
         ManagedObjectReference entity = null;
         if (scheduleSpec.scheduledTask != null) {
            entity = addDeferredExisting(snapshotSpec, scheduleSpec);
         } else {
            entity = addDeferredNew(snapshotSpec, scheduleSpec);
         }
         result.entity = entity;
      } catch (Exception e) {
         _logger.error(e);
         result.error = MixedUtil.getMethodFault(e);
      }
      return result;
   }
   
   /**
    * Rebuilds the server task spec from both specs and replaces the definition of the existing
    * scheduled task.
    */
   private ManagedObjectReference addDeferredExisting(
         VmSnapshotSpec snapshotSpec, ScheduledTaskSpec scheduleSpec)
         throws Exception {
      com.vmware.vim.binding.vim.scheduler.ScheduledTaskSpec vcTaskSpec =
            createScheduledVcTaskSpec(snapshotSpec, scheduleSpec);
      return SchedulingUtil.updateVcScheduledTask(scheduleSpec, vcTaskSpec);
   }

   /**
    * Creates a new scheduled task attached to the VM in snapshotSpec.vm.
    */
   private ManagedObjectReference addDeferredNew(
         VmSnapshotSpec snapshotSpec, ScheduledTaskSpec scheduleSpec)
         throws Exception {
      com.vmware.vim.binding.vim.scheduler.ScheduledTaskSpec vcTaskSpec =
            createScheduledVcTaskSpec(snapshotSpec, scheduleSpec);
      return SchedulingUtil.createVcScheduledTask(
            this._dataService, snapshotSpec.vm, vcTaskSpec);
   }

   public OperationResult remove(ManagedObjectReference moRef,
         VmSnapshotRemovalSpec spec) {
      OperationResult result = new OperationResult();
      try {
         Snapshot snapshot = (Snapshot) ManagedObjectUtil
               .getManagedObject(moRef);

         // A locked snapshot is refused before any server call. The InvalidState thrown here lands
         // in the catch below, so the caller sees its localized message in result.error.
         if (isSnapshotLocked(moRef)) {
            InvalidState error = new InvalidState();
            String message = Util
                  .getLocalizedString("error.SnapshotService.SnapshotLocked");
            error.setMessage(message);
            throw error;
         }

         result.task = snapshot.remove(spec.removeChildren, spec.consolidate);
      } catch (Exception ex) {
         _logger.error(ex);
         result.error = MixedUtil.getMethodFault(ex);
      }
      return result;
   }

   /**
    * Removes every snapshot of the VM given by moRef. The spec has no fields, and null is passed
    * to removeAllSnapshots.
    */
   public OperationResult remove(ManagedObjectReference moRef,
         VmSnapshotRemoveAllSpec spec) {
      OperationResult result = new OperationResult();
      try {
         VirtualMachine vm = (VirtualMachine) ManagedObjectUtil
               .getManagedObject(moRef);
         result.task = vm.removeAllSnapshots(null);
      } catch (Exception ex) {
         _logger.error(ex);
         result.error = MixedUtil.getMethodFault(ex);
      }
      return result;
   }

   /**
    * result.entity is the VM, not the snapshot, and is set before the try so it is present even on
    * error.
    */
   public OperationResult apply(ManagedObjectReference moRef,
         VmSnapshotEditSpec spec) {
      OperationResult result = new OperationResult();
      result.entity = spec.vm;
      try {
         // Read before the rename so the old values remain available for comparison. If moRef is
         // not in spec.vm's tree, oldSnapshot is null and the field reads below throw.
         SnapshotInfo propValue = (SnapshotInfo) QueryUtil.getProperty(
               this._dataService, spec.vm, SNAPSHOT_PROPERTY_NAME);

         SnapshotTree oldSnapshot = getSnapshotTree(propValue, moRef);

         Snapshot snapshot = (Snapshot) ManagedObjectUtil
               .getManagedObject(moRef);
         snapshot.rename(spec.name, spec.description);

         // When a value differs from the old one, blocks until the renamed values appear in the
         // VM's snapshot property.
         boolean nameChanged = spec.name != null
               && !spec.name.equals(oldSnapshot.name);
         // A null field counts as unchanged. Example: old name "A", spec.name "A" and
         // spec.description null give both flags false, so the method returns without waiting.
         boolean descriptionChanged = spec.description != null
               && !spec.description.equals(oldSnapshot.description);
         if (nameChanged || descriptionChanged) {
            // Returns only once isChanged sees a new snapshot property whose node differs from the
            // pre-rename name or description.
            QueryUtil.waitUntilPropertyChanged(this._dataService, spec.vm,
                  new SnapshotChangeInfo(oldSnapshot.name, oldSnapshot.description,
                        moRef));
         }
      } catch (Exception ex) {
         _logger.error(ex);
         result.error = MixedUtil.getMethodFault(ex);
      }
      return result;
   }

   /**
    * Builds the schedule part from scheduleSpec, then sets the action to a CreateSnapshot_Task
    * call with the same four arguments, in the same order, that add passes to createSnapshot.
    */
   private com.vmware.vim.binding.vim.scheduler.ScheduledTaskSpec 
      createScheduledVcTaskSpec(VmSnapshotSpec snapshotSpec,
         ScheduledTaskSpec scheduleSpec) {
      com.vmware.vim.binding.vim.scheduler.ScheduledTaskSpec vcTaskSpec =
            SchedulingUtil.newVcScheduledTaskSpec(scheduleSpec);
      vcTaskSpec.action = SchedulingUtil.newMethodAction(
            "CreateSnapshot_Task", new Object[] { snapshotSpec.name,
               snapshotSpec.description, snapshotSpec.memory,
               snapshotSpec.quiesce });
      return vcTaskSpec;
   }
   
   /**
    * Breadth-first search of the snapshot tree for the node of the given
    * snapshot; returns null if it is not found.
    */
   private SnapshotTree getSnapshotTree(SnapshotInfo info,
         ManagedObjectReference snapshotMoRef) {

      // The list doubles as the queue: each checked node appends its children, and size() is
      // re-read on every pass, so appended nodes are visited too. Example: roots [A, B], where A
      // has child C, are visited in the order A (appending C), B, C.
      List<SnapshotTree> trees = new ArrayList<SnapshotTree>();

      addNodesToList(info.rootSnapshotList, trees);

      for (int i = 0; i < trees.size(); i++) {
         if (trees.get(i).snapshot.equals(snapshotMoRef)) {
            return trees.get(i);
         } else {
            addNodesToList(trees.get(i).childSnapshotList, trees);
         }
      }
      return null;
   }

   /**
    * Appends the nodes in array order; a null array adds nothing, so null root or child lists are
    * tolerated.
    */
   private void addNodesToList(SnapshotTree[] nodes, List<SnapshotTree> list) {
      if (nodes == null) {
         return;
      }
      for (int i = 0; i < nodes.length; i++) {
         list.add(nodes[i]);
      }
   }

   /**
    * Reverts to a specific snapshot, or to the current snapshot when moRef names a VM. Any other
    * object type leaves result.task null with no error.
    */
   public OperationResult apply(ManagedObjectReference moRef,
         VmSnapshotRevertSpec spec) {
      OperationResult result = new OperationResult();
      result.entity = moRef;
      try {
         Object mo = ManagedObjectUtil.getManagedObject(moRef);

         if (mo instanceof Snapshot) {
            Snapshot snapshot = (Snapshot) mo;
            result.task = snapshot.revert(spec.host, spec.suppressPowerOn);
         } else if (mo instanceof VirtualMachine) {
            VirtualMachine vm = (VirtualMachine) mo;
            result.task = vm
                  .revertToCurrentSnapshot(spec.host, spec.suppressPowerOn);
         }
      } catch (Exception ex) {
         _logger.error(ex);
         result.error = MixedUtil.getMethodFault(ex);
      }
      return result;
   }

   /**
    * Starts disk consolidation on the VM; the spec carries no fields and only selects this
    * overload.
    */
   public OperationResult apply(ManagedObjectReference vmRef,
         VmSnapshotConsolidateSpec spec) {
      OperationResult result = new OperationResult();
      result.entity = vmRef;
      try {
         VirtualMachine vm = (VirtualMachine) ManagedObjectUtil
               .getManagedObject(vmRef);
         result.task = vm.consolidateDisks();
      } catch (Exception ex) {
         _logger.error(ex);
         result.error = MixedUtil.getMethodFault(ex);
      }
      return result;
   }

   /**
    * Any non-Boolean result, including null, counts as unlocked. Query failures propagate to
    * remove, which reports them as the operation error.
    */
   private boolean isSnapshotLocked(ManagedObjectReference snapshot)
         throws Exception {
      Object result = QueryUtil.getProperty(this._dataService, snapshot,
            PROPERTY_SNAPSHOT_LOCKED);
      if (result instanceof Boolean) {
         return (boolean) (Boolean) result;
      }
      return false;
   }

}

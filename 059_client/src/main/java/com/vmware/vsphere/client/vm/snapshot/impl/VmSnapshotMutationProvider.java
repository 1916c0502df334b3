/*
 * Carries out snapshot operations on virtual machines: create now or on a schedule, remove one,
 * remove all, rename, revert, and consolidate disks. Each public method wraps its server call in
 * an OperationResult and puts into it either the returned task or the converted method fault,
 * instead of throwing. The multi-entity methods return one result per input, in input order, with
 * the reference as the entity so the caller can match them. The data service is the shared state
 * used to read snapshot properties, to create scheduled tasks and to wait for renames to become
 * visible. Scheduled creation builds a CreateSnapshot_Task action and then either updates an
 * existing scheduled task or creates a new one.
 */
package com.vmware.vsphere.client.vm.snapshot.impl;

import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.fault.InvalidState;
import com.vmware.vim.binding.vim.vm.Snapshot;
import com.vmware.vim.binding.vim.vm.SnapshotInfo;
import com.vmware.vim.binding.vim.vm.SnapshotTree;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.mutation.OperationResult;
import com.vmware.vise.core.model.scheduling.ScheduledTaskSpec;
import com.vmware.vise.data.mutation.MutationProvider;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.util.QueryUtil;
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
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Will add, remove, edit, and revert Vm/Template snapshots.
 */
public class VmSnapshotMutationProvider implements MutationProvider {
   /**
    * Read from the snapshot itself before removal; a true value stops remove from starting a task.
    */
   private static String PROPERTY_SNAPSHOT_LOCKED = "config.flags.snapshotLocked";
   
   /**
    * The VM property that holds its SnapshotInfo tree. It is also the property name the change
    * watcher reports.
    */
   private static final String SNAPSHOT_PROPERTY_NAME = "snapshot";
   
   private static final Log _logger = LogFactory
         .getLog(VmSnapshotMutationProvider.class);

   private DataService _dataService;
   
   /**
    * Tells the wait in the edit apply when the rename is visible. It finds this snapshot's node in
    * each new SnapshotInfo and compares it with the name and description captured before the
    * rename.
    */
   private class SnapshotChangeInfo implements QueryUtil.PropertyChangeInfo {
      private String _oldName;
      private String _oldDescription;
      private ManagedObjectReference _snapshot;
      
      public SnapshotChangeInfo(String oldName, String oldDescription, ManagedObjectReference snapshot) {
         _oldName = oldName;
         _oldDescription = oldDescription;
         _snapshot = snapshot;
      }
      
      @Override
      public String getPropertyName() {
         return SNAPSHOT_PROPERTY_NAME;
      }

      @Override
      public boolean isChanged(Object newValue) {
         SnapshotTree treeNode = getSnapshotTree((SnapshotInfo) newValue, _snapshot);
         // A difference in either field counts as a change, so renaming only the description also
         // ends the wait.
         return !_oldName.equals(treeNode.name) || !_oldDescription.equals(treeNode.description);
      }
   }   

   public VmSnapshotMutationProvider(DataService dataService) {
      this._dataService = dataService;
   }

   public OperationResult[] addMulti(VmSnapshotSpec[] snapshotSpecs) {
      // Input from the client:
      // ManagedObjectReference vm;
      // String name;
      // String description;
      // boolean memory;
      // boolean quiesce;

      int snapshotsCount = snapshotSpecs.length;
      // results has the same length and order as the input. Each slot is filled before the server
      // call, so a failure still leaves a result that carries its entity.
      OperationResult[] results = new OperationResult[snapshotsCount];
      for (int i = 0; i < snapshotsCount; i++) {
         VmSnapshotSpec vmSnapshotSpec = snapshotSpecs[i];

         OperationResult result = new OperationResult();

         // Add the MoRef which will be used to identify this operation result
         result.entity = vmSnapshotSpec.vm;
         results[i] = result;

         // Errors are caught per VM, so one failing VM does not stop snapshots on the rest.
         try {
            VirtualMachine vm = ManagedObjectUtil.getManagedObject(vmSnapshotSpec.vm);

            // Only starts the task; the returned task reference lets the caller track completion.
            result.task = vm.createSnapshot(vmSnapshotSpec.name,
                  vmSnapshotSpec.description, vmSnapshotSpec.memory,
                  vmSnapshotSpec.quiesce);
         } catch (Exception ex) {
            _logger.error(ex);
            result.error = MixedUtil.getMethodFault(ex);
         }
      }

      return results;
   }

   /**
    * Contributions implementing deferred add operations will have specified
    * schedule and should create and schedule the required Vc methods for
    * execution during the overriding of this operation.
    */
   public OperationResult addDeferred(VmSnapshotSpec snapshotSpec,
         ScheduledTaskSpec scheduleSpec) {
      
      OperationResult result = new OperationResult();
      try {
         ManagedObjectReference entity = null;
         // A scheduled task already present in the spec means that task is edited; otherwise a new
         // scheduled task is created.
         if (scheduleSpec.scheduledTask != null) {
            // update target
            entity = addDeferredExisting(snapshotSpec, scheduleSpec);
         } else {
            // create target
            entity = addDeferredNew(snapshotSpec, scheduleSpec);
         }
         
         // The entity is the reference returned by the update or create call, not the VM from the
         // spec.
         result.entity = entity;
      } catch (Exception e) {
         _logger.error(e);
         result.error = MixedUtil.getMethodFault(e);
      }
      
      return result;
   }
   
   private ManagedObjectReference addDeferredExisting(VmSnapshotSpec snapshotSpec,
         ScheduledTaskSpec scheduleSpec) throws Exception {
      // Both deferred paths build the same action spec and differ only in whether SchedulingUtil
      // updates or creates the task.
      com.vmware.vim.binding.vim.scheduler.ScheduledTaskSpec vcTaskSpec = createScheduledVcTaskSpec(snapshotSpec, scheduleSpec);
      return SchedulingUtil.updateVcScheduledTask(scheduleSpec, vcTaskSpec);
   }

   private ManagedObjectReference addDeferredNew(VmSnapshotSpec snapshotSpec,
         ScheduledTaskSpec scheduleSpec) throws Exception {
      com.vmware.vim.binding.vim.scheduler.ScheduledTaskSpec vcTaskSpec = createScheduledVcTaskSpec(snapshotSpec, scheduleSpec);
      return SchedulingUtil.createVcScheduledTask(
            _dataService, snapshotSpec.vm, vcTaskSpec);
   }

   public OperationResult remove(ManagedObjectReference moRef,
         VmSnapshotRemovalSpec spec) {
      OperationResult result = new OperationResult();
      try {
         Snapshot snapshot = ManagedObjectUtil
               .getManagedObject(moRef);
         // The lock flag is checked first. When it is set, an InvalidState with a localized
         // message is thrown and turned into result.error by the catch below, so no removal task
         // starts.
         if (isSnapshotLocked(moRef)) {
            InvalidState error = new InvalidState();
            String message = Util.getLocalizedString("error.SnapshotService.SnapshotLocked");
            error.setMessage(message); 
            throw error; 
         }
         // In the spec, consolidate defaults to true and removeChildren to false, so by default
         // only this snapshot is removed and disks are consolidated.
         result.task = snapshot.remove(spec.removeChildren, spec.consolidate);
      } catch (Exception ex) {
         _logger.error(ex);
         result.error = MixedUtil.getMethodFault(ex);
      }

      return result;
   }

   public OperationResult[] removeOnMultiEntity(
         ManagedObjectReference[] entities, VmSnapshotRemoveAllSpec removeAllSpec) {

      int entitiesCount = entities.length;
      OperationResult[] results = new OperationResult[entitiesCount];

      for (int i = 0; i < entitiesCount; i++) {
         ManagedObjectReference vmMoRef = entities[i];

         OperationResult result = new OperationResult();

         // Add the MoRef which will be used to identify this operation result
         result.entity = vmMoRef;
         results[i] = result;

         try {
            VirtualMachine vm = ManagedObjectUtil
                  .getManagedObject(vmMoRef);
            result.task = vm.removeAllSnapshots(null);
         } catch (Exception ex) {
            _logger.error(ex);
            result.error = MixedUtil.getMethodFault(ex);
         }
      }

      return results;
   }

   /**
    * No task is returned; when the name or description differs from the old one, the call blocks
    * until the data service shows it.
    */
   public OperationResult apply(ManagedObjectReference moRef,
         VmSnapshotEditSpec spec) {
      // Input from the client:
      // ManagedObjectReference vm;
      // String name;
      // String description;

      OperationResult result = new OperationResult();
      // Add the MoRef which will be used to identify this operation result
      result.entity = spec.vm;
      // Unlike the revert apply, this result carries spec.vm rather than moRef, because the rename
      // is observed through the VM's snapshot property.
      try {
         // The old name and description are read from the VM's snapshot tree before renaming, so
         // the wait below has a baseline to compare against.
         SnapshotInfo propValue = (SnapshotInfo)QueryUtil.getProperty(_dataService, spec.vm,
               SNAPSHOT_PROPERTY_NAME);
         SnapshotTree oldSnapshot = getSnapshotTree(propValue, moRef); 

         Snapshot snapshot = ManagedObjectUtil.getManagedObject(moRef);
         // A null name or description is passed through as is. The condition below treats null as
         // unchanged, so a null field alone never triggers a wait.
         snapshot.rename(spec.name, spec.description);
         
         // wait until property is changed, when a value differs from the old one
         if ((spec.name != null && !spec.name.equals(oldSnapshot.name))
               || (spec.description != null && !spec.description.equals(oldSnapshot.description))) {
            // Blocks until the VM's snapshot property shows the new values through
            // SnapshotChangeInfo. For example, renaming A to B with the same description waits
            // until the node reads B.
            QueryUtil.waitUntilPropertyChanged(_dataService, spec.vm,
                  new SnapshotChangeInfo(oldSnapshot.name, oldSnapshot.description, moRef));
         }
      } catch (Exception ex) {
         _logger.error(ex);
         result.error = MixedUtil.getMethodFault(ex);
      }

      return result;
   }

   private com.vmware.vim.binding.vim.scheduler.ScheduledTaskSpec createScheduledVcTaskSpec(
         VmSnapshotSpec snapshotSpec, ScheduledTaskSpec scheduleSpec) {
      com.vmware.vim.binding.vim.scheduler.ScheduledTaskSpec vcTaskSpec = SchedulingUtil.newVcScheduledTaskSpec(scheduleSpec);
      // The arguments are positional and follow the same order as the immediate create in
      // addMulti: name, description, memory, quiesce.
      vcTaskSpec.action = SchedulingUtil.newMethodAction("CreateSnapshot_Task", new Object[] {
            snapshotSpec.name,
            snapshotSpec.description,
            snapshotSpec.memory,
            snapshotSpec.quiesce });
      return vcTaskSpec;
   }

   /**
    * Searches breadth first. The list starts with the root snapshots, and each visited node
    * appends its children to the end, so the loop walks the whole tree level by level. For roots
    * [A, B] where A has child C, the visit order is A, B, C. Returns null when no node has the
    * given reference.
    */
   private SnapshotTree getSnapshotTree(SnapshotInfo info, ManagedObjectReference snapshotMoRef) {
      List<SnapshotTree> trees = new ArrayList<SnapshotTree>();
      addNodesToList(info.rootSnapshotList, trees); 
      
      for (int i=0; i<trees.size(); i++) {
         if (trees.get(i).snapshot.equals(snapshotMoRef)) {
            return trees.get(i);
         }
         addNodesToList(trees.get(i).childSnapshotList, trees);
      }
      
      return null; 
   }

   private static void addNodesToList(SnapshotTree[] nodes, List<SnapshotTree> list) {
      // A null or empty child array adds nothing, which is how the search stops at leaves.
      if(!ArrayUtils.isEmpty(nodes)) {
         list.addAll(Arrays.asList(nodes));
      }
   }
   
   public OperationResult apply(ManagedObjectReference moRef,
         VmSnapshotRevertSpec spec) {
      // Input from the client:
      // Can be VirtualMachine (revert to current snapshot) or Snapshot (revert to the selected snapshot)
      // ManagedObjectReference host;
      // boolean suppressPowerOn;
      OperationResult result = new OperationResult();
      result.entity = moRef;
      try {
         // Revert to the current snapshot when applying to VM entity
         // or revert to the snapshot itself if applying to a Snapshot entity
         Object mo = ManagedObjectUtil.getManagedObject(moRef);
         // A Snapshot reverts to itself, and a VirtualMachine reverts to its current snapshot. Any
         // other object type leaves the result with neither a task nor an error.
         if (mo instanceof Snapshot) {
            Snapshot snapshot = (Snapshot) mo;
            result.task = snapshot.revert(spec.host, spec.suppressPowerOn);
         } else if (mo instanceof VirtualMachine) {
            VirtualMachine vm = (VirtualMachine) mo;
            result.task = vm.revertToCurrentSnapshot(spec.host,
                  spec.suppressPowerOn);
         }
      } catch (Exception ex) {
         _logger.error(ex);
         result.error = MixedUtil.getMethodFault(ex);
      }

      return result;
   }

   public OperationResult[] applyOnMultiEntity(
         ManagedObjectReference[] entities, VmSnapshotConsolidateSpec consolidateSpec) {

      int entitiesCount = entities.length;
      OperationResult[] results = new OperationResult[entitiesCount];

      for (int i = 0; i < entitiesCount; i++) {
         ManagedObjectReference vmMoRef = entities[i];

         OperationResult result = new OperationResult();

         // Add the MoRef which will be used to identify this operation result
         result.entity = vmMoRef;
         results[i] = result;

         try {
            VirtualMachine vm = ManagedObjectUtil
                  .getManagedObject(vmMoRef);
            // One consolidate task is started per VM. The consolidate spec has no fields and is
            // not read.
            result.task = vm.consolidateDisks();
         } catch (Exception ex) {
            _logger.error(ex);
            result.error = MixedUtil.getMethodFault(ex);
         }
      }

      return results;
   }

   /**
    * Any value that is not a Boolean, including null, counts as unlocked.
    */
   private boolean isSnapshotLocked(ManagedObjectReference snapshot) throws Exception {
      Object result = QueryUtil.getProperty(_dataService, snapshot, PROPERTY_SNAPSHOT_LOCKED);
      if (result instanceof Boolean) {
         return (Boolean)result;
      }
      return false;
   }
}

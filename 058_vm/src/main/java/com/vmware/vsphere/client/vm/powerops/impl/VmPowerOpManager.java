package com.vmware.vsphere.client.vm.powerops.impl;

import com.vmware.vim.binding.vim.Datacenter;
import com.vmware.vim.binding.vim.TaskInfo;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.action.MethodAction;
import com.vmware.vim.binding.vim.cluster.AttemptedVmInfo;
import com.vmware.vim.binding.vim.cluster.NotAttemptedVmInfo;
import com.vmware.vim.binding.vim.cluster.PowerOnVmResult;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.OperationEffect;
import com.vmware.vise.core.model.mutation.OperationResult;
import com.vmware.vise.core.model.scheduling.ScheduledTaskSpec;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vise.vim.commons.MixedUtil;
import com.vmware.vise.vim.security.LegacyAuthorizationService;
import com.vmware.vise.vim.tasks.TaskMonitor;
import com.vmware.vsphere.client.common.util.SchedulingUtil;
import com.vmware.vsphere.client.vm.powerops.VmPowerStateSpec;
import com.vmware.vsphere.client.vm.util.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Default implementation of the VmPowerOpManager for vSphere.
 */

public class VmPowerOpManager {
   private static final Log _logger = LogFactory.getLog(VmPowerOpManager.class);
   private static final String PRIVILEGE_SYSTEM_READ = "System.Read";

   private DataService _dataService;
   private TaskMonitor _taskMonitor;
   private LegacyAuthorizationService _authService;

   public VmPowerOpManager(DataService dataService, TaskMonitor taskMonitor, LegacyAuthorizationService authService) {
      _dataService = dataService;
      _taskMonitor = taskMonitor;
      _authService = authService;
   }

   /**
    * Applies the power changes immediately. If the changes should be executed later, use the
    * scheduled task service.
    *
    * @see ScheduledTaskService
    *
    * The powerop could throw synch or asynch errors. Synch errors during the setting
    * are generated and returned via OperationResult. If there is an asynch error,
    * an asynch task is initiated.
    *
    * @param entities Array of the VM-s the power operation is applied to.
    * @param spec Spec with the power state
    *
    *
    * @return The results of operations, a result per entity.
    */
   public OperationResult[] applyPowerOp(ManagedObjectReference[] entities, VmPowerStateSpec spec) {
      // Only IllegalArgumentException is turned into a result here; the per-entity operations
      // catch their own failures.
      try {
         Util.validatePowerStateSpec(spec);
         // A null array is rejected, while an empty array yields an empty result array.
         if (entities == null) {
            throw new IllegalArgumentException(Util.getLocalizedString("error.invalidEntityArgument"));
         }

         OperationResult[] results;

         // Let the powerops return the results, in order to be directly processed later on
         // if this is needed.
         switch (spec.powerState) {
            case poweredOn:
               // reset is consulted only when powering on; poweredOff and suspended ignore it.
               if (spec.reset) {
                  if (spec.powerOpType == VmPowerStateSpec.PowerOpType.hard) {
                     results = reset(entities);
                  } else if (spec.powerOpType == VmPowerStateSpec.PowerOpType.soft) {
                     results = reboot(entities);
                  } else {
                     throw new IllegalArgumentException(Util.getLocalizedString("error.unrecognizedPowerOp"));
                  }
               } else {
                  results = powerOn(entities);
               }
               break;

            // poweredOff requires powerOpType; null gets the unrecognized-operation error.
            case poweredOff:
               if (spec.powerOpType == VmPowerStateSpec.PowerOpType.hard) {
                  results = powerOff(entities);
               } else if (spec.powerOpType == VmPowerStateSpec.PowerOpType.soft) {
                  results = shutDown(entities);
               } else {
                  throw new IllegalArgumentException(Util.getLocalizedString("error.unrecognizedPowerOp"));
               }
               break;

            // Suspend ignores both powerOpType and reset.
            case suspended:
               results = suspend(entities);
               break;

            default:
               throw new IllegalArgumentException(Util.getLocalizedString("error.unrecognizedPowerOp"));
         }
         return results;
      } catch (IllegalArgumentException ex) {
         _logger.error("Invalid parameters to applyPowerOp", ex);
         OperationResult result = new OperationResult();
         result.error = MixedUtil.getMethodFault(ex);
         // This single error result has no entity, so it does not line up with the entities array.
         return new OperationResult[] { result };
      }
   }

   /**
    * Applies the power change on VMs belonging to the existing schedule task.
    * Existing schedule task is specified by the scheduleSpec. The scheduleSpec must have
    * the ID field set to the appropriate existing schedule task ID number.
    *
    * @param vm The VM the scheduled task belongs to.
    * @param spec Spec with the power state
    * @param scheduleSpec Spec with scheduling for the task
    * @param operationId The operation executed by the scheduled task
    *
    *
    * @return the reference to the VC scheduled task (MoRef)
    * @throws Exception in case of error
    */
   public ManagedObjectReference applyEntityDeferredExisting(ManagedObjectReference vm, VmPowerStateSpec spec,
         ScheduledTaskSpec scheduleSpec, String operationId) throws Exception {

      // Create VC Scheduler task spec
      com.vmware.vim.binding.vim.scheduler.ScheduledTaskSpec vcTaskSpec = SchedulingUtil
            .newVcScheduledTaskSpec(scheduleSpec);

      // Add a MethodAction for the given operation
      MethodAction action = SchedulingUtil.newMethodAction(operationId, new Object[0]);

      // The scheduled action is built from operationId alone, with an empty argument list.
      vcTaskSpec.action = action;

      // Update the existing scheduled task
      return SchedulingUtil.updateVcScheduledTask(scheduleSpec, vcTaskSpec);
   }

   /**
    * Applies the power change on VMs belonging to the new schedule task.
    * New schedule task is specified by the scheduleSpec. The scheduleSpec must have
    * the ID field set to null.
    *
    * @param vm The VM the scheduled task is created for.
    * @param spec Spec with the power state
    * @param scheduleSpec Spec with scheduling for the task
    * @param operationId The operation executed by the scheduled task
    *
    * @return the reference to the VC scheduled task (MoRef)
    * @throws Exception in case of error
    */
   public ManagedObjectReference applyEntityDeferredNew(ManagedObjectReference vm, VmPowerStateSpec spec,
         ScheduledTaskSpec scheduleSpec, String operationId) throws Exception {

      // Create VC Scheduler task spec
      com.vmware.vim.binding.vim.scheduler.ScheduledTaskSpec vcTaskSpec = SchedulingUtil
            .newVcScheduledTaskSpec(scheduleSpec);

      // Add a MethodAction for the given operation
      MethodAction action = SchedulingUtil.newMethodAction(operationId, new Object[0]);

      // Unlike the update path, creation needs the data service and the target VM reference.
      vcTaskSpec.action = action;

      // Create new scheduled task on the VM
      return SchedulingUtil.createVcScheduledTask(_dataService, vm, vcTaskSpec);
   }

   /**
    * results[i] is stored before the lookup, so a failed lookup still leaves an entry with its
    * entity and error set.
    */
   private static OperationResult[] powerOff(ManagedObjectReference[] entities) {
      // The result for the operation. It should correspond to the elements from the entities array.
      OperationResult[] results = new OperationResult[entities.length];
      for (int i = 0; i < entities.length; i++) {
         OperationResult result = new OperationResult();
         result.entity = entities[i];
         results[i] = result;
         try {
            // If the lookup throws, the entry has an error but no delayed effect.
            VirtualMachine vm = ManagedObjectUtil.<VirtualMachine> getManagedObject(entities[i]);
            result = powerOff(vm, result);
         } catch (Exception ex) {
            result.error = MixedUtil.getMethodFault(ex);
         }
      }
      return results;
   }

   /**
    * Mutates and returns the given result. The effect is set before the call, so it is present
    * even if powerOff throws.
    */
   private static OperationResult powerOff(VirtualMachine vm, OperationResult result) {
      // Adding an effect indicates that the event is operating on a delayed wave
      result.effect = OperationEffect.newDelayedEffect();
      // Add the parentVApp. We need this in order to refetch some data when the operation is
      // complete.
      ManagedObjectReference parentVApp = vm.getParentVApp();
      if (parentVApp != null) {
         // The parent vApp is listed so its data is refetched once the operation completes.
         result.effect.affectedEntites = new Object[] { parentVApp };
      }
      try {
         // Executes vm power off operation and get the task MoRef in the end
         ManagedObjectReference taskRef = vm.powerOff();
         // Store the task reference in the result
         result.task = taskRef;
      } catch (Exception ex) {
         _logger.error(ex);
         result.error = MixedUtil.getMethodFault(ex);
      }
      return result;
   }

   /**
    * Shuts down the selected vm-s.
    *
    * @param entities Array of the VM-s which should be shut down.
    * @return The results of the operations, the result corresponds to the array of entities.
    */
   private static OperationResult[] shutDown(ManagedObjectReference[] entities) {
      // The result for the operation. It should correspond to the elements from the entities array.
      OperationResult[] results = new OperationResult[entities.length];
      for (int i = 0; i < entities.length; i++) {
         OperationResult result = new OperationResult();
         result.entity = entities[i];
         // The effect is created before the lookup, so even a failed lookup carries a delayed
         // effect. No task is recorded because shutdownGuest returns nothing.
         result.effect = OperationEffect.newDelayedEffect();
         results[i] = result;
         try {
            VirtualMachine vm = ManagedObjectUtil.<VirtualMachine> getManagedObject(entities[i]);
            ManagedObjectReference parentVApp = vm.getParentVApp();
            if (parentVApp != null) {
               result.effect.affectedEntites = new Object[] { parentVApp };
            }
            // The shutDown api is void
            vm.shutdownGuest();
         } catch (Exception ex) {
            _logger.error(ex);
            result.error = MixedUtil.getMethodFault(ex);
         }
      }
      return results;
   }

   /**
    * Reboots the selected vm-s.
    *
    * @param entities Array of the VM-s which should be rebooted.
    * @return The results of the operations, the result corresponds to the array of entities.
    */
   private static OperationResult[] reboot(ManagedObjectReference[] entities) {
      // The result for the operation. It should correspond to the elements from the entities array.
      OperationResult[] results = new OperationResult[entities.length];
      for (int i = 0; i < entities.length; i++) {
         OperationResult result = new OperationResult();
         result.entity = entities[i];
         results[i] = result;
         try {
            VirtualMachine vm = ManagedObjectUtil.<VirtualMachine> getManagedObject(entities[i]);
            // Unlike the other operations, an effect exists only when the VM has a parent vApp,
            // and it is not a delayed effect.
            ManagedObjectReference parentVApp = vm.getParentVApp();
            if (parentVApp != null) {
               result.effect = new OperationEffect();
               result.effect.affectedEntites = new Object[] { parentVApp };
            }

            // The rebootGuest() api is void
            vm.rebootGuest();
         } catch (Exception ex) {
            _logger.error(ex);
            result.error = MixedUtil.getMethodFault(ex);
         }
      }
      return results;
   }

   /**
    * Suspends the selected vm-s.
    *
    * @param entities Array of the VM-s which should be suspended.
    * @return The results of the operations. It corresponds to the entities array.
    */
   private static OperationResult[] suspend(ManagedObjectReference[] entities) {
      // The result for the operation. It should correspond to the elements from the entities array.
      OperationResult[] results = new OperationResult[entities.length];
      // Same per-entity layout as powerOff: one entry per input reference, in input order.
      for (int i = 0; i < entities.length; i++) {
         OperationResult result = new OperationResult();
         result.entity = entities[i];
         results[i] = result;
         try {
            VirtualMachine vm = ManagedObjectUtil.<VirtualMachine> getManagedObject(entities[i]);
            result = suspend(vm, result);
         } catch (Exception ex) {
            result.error = MixedUtil.getMethodFault(ex);
         }
      }
      return results;
   }

   private static OperationResult suspend(VirtualMachine vm, OperationResult result) {
      // Adding an effect indicates that the event is operating on a delayed wave
      result.effect = OperationEffect.newDelayedEffect();
      ManagedObjectReference parentVApp = vm.getParentVApp();
      if (parentVApp != null) {
         result.effect.affectedEntites = new Object[] { parentVApp };
      }
      try {
         ManagedObjectReference taskRef = vm.suspend();
         result.task = taskRef;
      } catch (Exception ex) {
         _logger.error(ex);
         result.error = MixedUtil.getMethodFault(ex);
      }
      return result;
   }

   /**
    * Reset the selected vm-s.
    *
    * @param entities Array of the VM-s which should be reset.
    * @return The results of the operations. It corresponds to the entities array.
    */
   private static OperationResult[] reset(ManagedObjectReference[] entities) {
      // The result for the operation. It should correspond to the elements from the entities array.
      OperationResult[] results = new OperationResult[entities.length];
      for (int i = 0; i < entities.length; i++) {
         OperationResult result = new OperationResult();
         result.entity = entities[i];
         results[i] = result;
         try {
            VirtualMachine vm = ManagedObjectUtil.<VirtualMachine> getManagedObject(entities[i]);
            result = reset(vm, result);
         } catch (Exception ex) {
            result.error = MixedUtil.getMethodFault(ex);
         }
      }
      return results;
   }

   /**
    * Mutates and returns the given result; the delayed effect is set before reset is attempted.
    */
   private static OperationResult reset(VirtualMachine vm, OperationResult result) {
      // Adding an effect indicates that the event is operating on a delayed wave
      result.effect = OperationEffect.newDelayedEffect();
      ManagedObjectReference parentVApp = vm.getParentVApp();
      if (parentVApp != null) {
         result.effect.affectedEntites = new Object[] { parentVApp };
      }
      try {
         ManagedObjectReference taskRef = vm.reset();
         result.task = taskRef;
      } catch (Exception ex) {
         _logger.error(ex);
         result.error = MixedUtil.getMethodFault(ex);
      }
      return result;
   }

   /**
    * Powers on the selected vm-s.
    *
    * @param entities Array of the VM-s which should be powered on.
    * @return The tasks for the operations, it corresponds to the entities array.
    */
   private OperationResult[] powerOn(ManagedObjectReference[] entities) {
      // Power on goes through the datacenter grouping path, unlike the other operations, which
      // call each VM directly.
      return powerOnPerVc(entities);
   }

   /**
    * Powers on the vms, grouped per VC.
    *
    * @param entities
    * @return
    */
   private OperationResult[] powerOnPerVc(ManagedObjectReference[] entities) {
      // Group vms per vc
      Map<String, ArrayList<ManagedObjectReference>> vmsByService = Util.getVmsByService(entities);
      // Place for all results from the procesed groups.
      ArrayList<OperationResult> results = new ArrayList<OperationResult>();
      // Results are concatenated per service group and per task outcome, so their order and count
      // need not match entities.
      for (String vc : vmsByService.keySet()) {
         // Power on VMs of each vc separately
         ArrayList<ManagedObjectReference> vmGroup = vmsByService.get(vc);
         ArrayList<OperationResult> resultPart = powerOnViaDatacenter(vmGroup);
         results.addAll(resultPart);
      }
      return results.toArray(new OperationResult[0]);
   }

   /**
    * Used to power on vms inside a datacenter.
    *
    * @param vmGroup List of vms to be powered on
    * @return list of OperationResult for each vm, ignored vm-s have errors, while those power on,
    *         have tasks for the calls
    */
   private ArrayList<OperationResult> powerOnViaDatacenter(ArrayList<ManagedObjectReference> vmGroup) {

      // The result for the operation. It should contain results for all vms
      ArrayList<OperationResult> results = new ArrayList<OperationResult>();
      Datacenter dc = null;
      ArrayList<ManagedObjectReference> otherDcVms = new ArrayList<ManagedObjectReference>();
      try {
         ManagedObjectReference[] vms = vmGroup.toArray(new ManagedObjectReference[0]);

         // Search for VMs and their datacenters
         Util.VmDc[] vmDcList = Util.getDatacenterForVmList(vms, _dataService);
         // A null lookup result yields no entries at all for this group.
         if (vmDcList == null) {
            // All vms cannot be powered on
            return results;
         }
         List<ManagedObjectReference> vmsWithDC = new ArrayList<ManagedObjectReference>();
         for (Util.VmDc vmDc : vmDcList) {
            // A VM without a datacenter gets a not-found error and is left out of the power-on
            // call.
            if (vmDc.dc == null) {
               // The vm will not be powered on
               OperationResult result = new OperationResult();
               result.entity = vmDc.vm;
               // No datacenter found. Treat it as not found
               result.error = MixedUtil.getMethodFault(Util.getVmNotFoundError(vmDc.vm));
               results.add(result);
            } else {
               // The first VM with a datacenter chooses dc; VMs of other datacenters are powered
               // on afterwards through their own datacenter.
               if (dc == null) {
                  dc = vmDc.dc;
               }
               if (dc._getRef().equals(vmDc.dc._getRef())) {
                  vmsWithDC.add(vmDc.vm);
               } else {
                  otherDcVms.add(vmDc.vm);
               }
            }
         }

         // When no VM had a datacenter, only the not-found errors are returned.
         if (dc == null) {
            return results;
         }

         vms = vmsWithDC.toArray(new ManagedObjectReference[0]);
         // Initiate the power on operation. No host.
         ManagedObjectReference taskRef = dc.powerOnVm(vms, null);

         // Monitoring the task requires system read privilege on the datacenter
         boolean hasSystemReadPrivilege = _authService.checkPrivileges(
               new ManagedObjectReference[] { dc._getRef() }, new String[] { PRIVILEGE_SYSTEM_READ });

         // Without System.Read the task still runs but is not monitored, so the results hold only
         // the not-found errors and nothing for the VMs being powered on.
         if (!hasSystemReadPrivilege) {
            return results;
         }
         // Task monitor utility will monitor this task until completed.
         TaskInfo dcTaskInfo = _taskMonitor.monitorTask(taskRef);

         // A task error is rethrown so the catch below records it against the datacenter.
         if (dcTaskInfo.error != null) { // Error during the task
            throw dcTaskInfo.error;
         }

         // The results from the task are needed
         PowerOnVmResult dcTaskResult = (PowerOnVmResult) dcTaskInfo.result;

         // The first result item is for the dc task
         OperationResult dcResult = new OperationResult();
         // The first entry after the not-found errors belongs to the datacenter task, not to a VM.
         // For example, 3 input VMs with 1 lacking a datacenter and 2 attempted give 1 error, 1
         // datacenter entry and 2 VM entries.
         dcResult.entity = dc._getRef();
         dcResult.result = dcTaskResult;
         results.add(dcResult);

         if (dcTaskResult.attempted != null) {
            // Attempted operation looked good.
            for (AttemptedVmInfo attempted : dcTaskResult.attempted) {
               OperationResult result = new OperationResult();
               result.entity = attempted.vm;
               result.task = attempted.task;
               // We need to refresh the data.
               result.effect = OperationEffect.newDelayedEffect();
               // Each attempted VM is fetched again for its parent vApp. A failure here ends the
               // loop in the catch below, keeping the entries added so far.
               VirtualMachine vm = ManagedObjectUtil.<VirtualMachine> getManagedObject(attempted.vm);
               ManagedObjectReference parentVApp = vm.getParentVApp();
               if (parentVApp != null) {
                  result.effect.affectedEntites = new Object[] { parentVApp };
               }
               results.add(result);
            }
         }
         if (dcTaskResult.notAttempted != null) {
            // Some VMs could not be started.
            for (NotAttemptedVmInfo notAttempted : dcTaskResult.notAttempted) {
               OperationResult result = new OperationResult();
               result.entity = notAttempted.vm;
               result.error = MixedUtil.getMethodFault(notAttempted.fault);
               results.add(result);
            }
         }
      } catch (Exception ex) {

         _logger.error(ex);
         OperationResult result = new OperationResult();
         // The entity is the datacenter if one was chosen, otherwise null; in both cases the
         // entries added before the failure are kept.
         result.entity = dc != null ? dc._getRef() : null;
         // Set the error, so that the client can process the errors. The code should
         // not throw up here.
         result.error = MixedUtil.getMethodFault(ex);
         results.add(result);
      } finally {
         if (!otherDcVms.isEmpty()) {
            results.addAll(powerOnViaDatacenter(otherDcVms));
         }
      }
      return results;
   }
}

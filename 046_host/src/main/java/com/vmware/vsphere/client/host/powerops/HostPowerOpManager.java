/*
 * Reboots or shuts down a host and reports the outcome as an OperationResult. The public method
 * first logs the spec's reason as a user event on the host, then resolves the HostSystem and hands
 * the same result object to the private overload. That overload starts the reboot or shutdown task
 * with the spec's force flag. Errors from any step become a method fault on the result.
 */
package com.vmware.vsphere.client.host.powerops;

import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vim.event.EventManager;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.OperationEffect;
import com.vmware.vise.core.model.OperationResult;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vise.vim.commons.MixedUtil;
import com.vmware.vsphere.client.host.impl.HostMutationProvider;
import com.vmware.vsphere.client.host.util.Util;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class HostPowerOpManager {

   private static final Log _logger = LogFactory.getLog(HostMutationProvider.class);

   public static OperationResult applyPowerOp(ManagedObjectReference hostRef, HostPowerSpec spec) {
      OperationResult result = new OperationResult();
      result.entity = hostRef;
      try {
         EventManager eventManager = Util.getEventManager(hostRef);

         // The reason is logged before the power operation. If logging fails, the catch below runs
         // and no power task is started.
         eventManager.logUserEvent(hostRef, spec.reason);

         HostSystem host = (HostSystem) ManagedObjectUtil.getManagedObject(hostRef);
         // The private overload catches and logs its own exceptions, so the catch below only sees
         // failures from the event log or from resolving the host.
         result = applyPowerOp(host, spec, result);
      } catch (Exception ex) {
         result.error = MixedUtil.getMethodFault(ex);
      }
      return result;
   }

   private static OperationResult applyPowerOp(HostSystem host, HostPowerSpec spec,
            OperationResult result) {
      try {
         if (spec.powerOpType == HostPowerSpec.PowerOpType.reboot) {
            result.task = host.reboot(spec.force);
         }

         // When powerOpType is null, neither branch starts a task, but a delayed effect is still
         // returned.
         if (spec.powerOpType == HostPowerSpec.PowerOpType.shutdown) {
            result.task = host.shutdown(spec.force);
         }

         // Delayed, because the host's power state changes only when the task finishes.
         result.effect = OperationEffect.newDelayedEffect();
      } catch (Exception ex) {
         _logger.error(ex);
         result.error = MixedUtil.getMethodFault(ex);
      }
      return result;
   }

}

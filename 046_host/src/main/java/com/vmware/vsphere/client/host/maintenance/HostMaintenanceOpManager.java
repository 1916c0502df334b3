/*
 * Starts a maintenance mode change on a host and reports it as an OperationResult. The public
 * method resolves the reference to a HostSystem and passes the same result object to the private
 * overload, which starts the enter or exit task chosen by the spec. Failures in either step are
 * turned into a method fault on the result instead of being thrown.
 */
package com.vmware.vsphere.client.host.maintenance;

import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.OperationEffect;
import com.vmware.vise.core.model.OperationResult;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vise.vim.commons.MixedUtil;
import com.vmware.vsphere.client.host.impl.HostMutationProvider;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class HostMaintenanceOpManager {

   private static final Log _logger = LogFactory.getLog(HostMutationProvider.class);

   /**
    * The returned result always has entity set to hostRef; on failure it carries an error instead
    * of a task.
    */
   public static OperationResult applyMaintenanceOp(ManagedObjectReference hostRef,
            HostMaintenanceSpec spec) {
      OperationResult result = new OperationResult();
      result.entity = hostRef;
      try {
         // A failure here is stored as the error without being logged; only failures inside the
         // private overload are logged.
         HostSystem host = (HostSystem) ManagedObjectUtil.getManagedObject(hostRef);
         result = applyMaintenanceOp(host, spec, result);
      } catch (Exception ex) {
         result.error = MixedUtil.getMethodFault(ex);
      }
      return result;
   }

   private static OperationResult applyMaintenanceOp(HostSystem host, HostMaintenanceSpec spec,
            OperationResult result) {
      try {
         // When maintenanceOpType is null, no task is started, but the delayed effect below is
         // still set.
         if (spec.maintenanceOpType == HostMaintenanceSpec.MaintenanceOpType.enter) {
            // evacuatePoweredOffVms and maintenanceSpec are read only on this branch; exit passes
            // only the timeout.
            result.task = host.enterMaintenanceMode(spec.timeout, spec.evacuatePoweredOffVms,
                     spec.maintenanceSpec);
         } else if (spec.maintenanceOpType == HostMaintenanceSpec.MaintenanceOpType.exit) {
            result.task = host.exitMaintenanceMode(spec.timeout);
         }
         result.effect = new OperationEffect();
         // Marks the effect as delayed, because the mode change finishes when the returned task
         // completes, not when this call returns.
         result.effect.isDelayed = true;
      } catch (Exception ex) {
         _logger.error(ex);
         result.error = MixedUtil.getMethodFault(ex);
      }
      return result;
   }

}

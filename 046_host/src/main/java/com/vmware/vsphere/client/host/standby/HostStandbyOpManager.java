/*
 * Starts a host's entry into or exit from standby mode and reports the outcome as an
 * OperationResult. The public method resolves the host reference to a HostSystem and passes it,
 * with a result already bound to that reference, to the private overload. The overload chooses the
 * call from the spec's op type. Failures in either stage are recorded in result.error rather than
 * thrown.
 */
package com.vmware.vsphere.client.host.standby;

import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.OperationResult;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vise.vim.commons.MixedUtil;
import com.vmware.vsphere.client.host.impl.HostMutationProvider;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class HostStandbyOpManager {

   private static final Log _logger = LogFactory.getLog(HostMutationProvider.class);

   public static OperationResult applyStandbyOp(ManagedObjectReference hostRef, HostStandbySpec spec) {
      OperationResult result = new OperationResult();
      result.entity = hostRef;

      try {
            HostSystem host = (HostSystem) ManagedObjectUtil.getManagedObject(hostRef);
            result = applyStandbyOp(host, spec, result);
      } catch (Exception ex) {
         // Reached when resolving or casting the host fails; the result then carries only the
         // entity and the fault.
         result.error = MixedUtil.getMethodFault(ex);
      }

      return result;
   }

   private static OperationResult applyStandbyOp(HostSystem host,
         HostStandbySpec spec, OperationResult result) {
      try {
         // The two checks are independent; a null standbyOpType matches neither, so the result has
         // no task and no error.
         if (spec.standbyOpType == HostStandbySpec.StandbyOpType.enter) {
            result.task = host.enterStandbyMode(spec.timeout, spec.evacuatePoweredOffVms);
         }

         if (spec.standbyOpType == HostStandbySpec.StandbyOpType.exit) {
            result.task = host.exitStandbyMode(spec.timeout);
         }
      } catch(Exception ex){
         _logger.error(ex);
         result.error = MixedUtil.getMethodFault(ex);
      }

      return result;
   }

}

/*
 * Runs a host hardware-health action picked by the spec's operation id and reports the outcome as
 * an OperationResult whose entity is the host. apply rejects a null spec with a localized
 * "invalidSpec" error. Otherwise it hands off to doHealthStatusAction, which fetches the host's
 * HealthStatusSystem and calls refresh, resetSystemHealthInfo or clearSystemEventLog, wrapping any
 * failure in a RuntimeException that apply stores as the error.
 */
package com.vmware.vsphere.client.h5.host.hardware.ciminfo;

import com.vmware.vim.binding.vim.host.HealthStatusSystem;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.mutation.OperationResult;
import com.vmware.vise.data.mutation.MutationProvider;
import com.vmware.vsphere.client.h5.host.hardware.ciminfo.spec.CimMonitorSpec;
import com.vmware.vsphere.client.h5.host.hardware.ciminfo.util.CimMonitorUtil;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class HostCimInfoMutationProvider implements MutationProvider {

   private static final Log _logger = LogFactory.getLog(HostCimInfoMutationProvider.class);

   public OperationResult apply(ManagedObjectReference host, CimMonitorSpec spec) {
      OperationResult result = new OperationResult();
      result.entity = host;

      // Returning early here keeps doHealthStatusAction from reading operationId on a null spec.
      if (spec == null) {
         result.error = CimMonitorUtil.getLocalizedException("invalidSpec");
         return result;
      }
      // Failures of the host call are logged inside doHealthStatusAction and reported here as the
      // result's error.
      try {
         doHealthStatusAction(host, spec);
      } catch (RuntimeException exception) {
         result.error = exception;
      }
      return result;
   }

   private void doHealthStatusAction(ManagedObjectReference hostRef, CimMonitorSpec spec) {
      try {
         HealthStatusSystem hss = CimMonitorUtil.getHealthStatusSystem(hostRef);

         // An operation id that matches none of the three branches, null included, makes no host
         // call, so apply returns a result with no error.
         if (spec.operationId == CimMonitorSpec.OperationId.REFRESH_DATA) {
            hss.refresh();
         } else if (spec.operationId == CimMonitorSpec.OperationId.RESET_SENSORS) {
            hss.resetSystemHealthInfo();
         } else if (spec.operationId == CimMonitorSpec.OperationId.RESET_EVENTS_LOG) {
            hss.clearSystemEventLog();
         }

      } catch (Exception exception) {
         _logger.error("Failed to perform the action: " + spec.operationId, exception);
         // Rethrown unchecked so that apply's RuntimeException catch picks it up, with the
         // operation id kept in the message.
         throw new RuntimeException("Failed to perform the action: " + spec.operationId, exception);
      }
   }

}

/*
 * Turns message ids into localized method faults and finds a host's health status system by
 * reading the host's config manager and resolving the reference it returns.
 */
package com.vmware.vsphere.client.h5.host.hardware.ciminfo.util;

import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vim.host.ConfigManager;
import com.vmware.vim.binding.vim.host.HealthStatusSystem;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vise.vim.commons.MixedUtil;
import com.vmware.vsphere.client.h5.host.util.HostStringUtil;

public class CimMonitorUtil {
   public static Exception getLocalizedException(String messageId) {
      // The id is looked up through HostStringUtil, and the text is wrapped in a plain Exception
      // before MixedUtil turns it into a method fault.
      return MixedUtil.getMethodFault(new Exception(HostStringUtil.getString(messageId)));
   }

   public static Exception getLocalizedException(String messageId, Exception rootException) {
      // Passing rootException as the cause keeps the underlying failure attached to the localized
      // fault.
      return MixedUtil.getMethodFault(new Exception(HostStringUtil.getString(messageId), rootException));
   }

   public static HealthStatusSystem getHealthStatusSystem(ManagedObjectReference hostRef)
         throws Exception {
      // Each step resolves a reference to a managed object and uses it without a null check.
      HostSystem hs = (HostSystem) ManagedObjectUtil.getManagedObject(hostRef);
      ConfigManager cmgr = hs.getConfigManager();
      ManagedObjectReference hssRef = cmgr.getHealthStatusSystem();
      HealthStatusSystem hss = (HealthStatusSystem) ManagedObjectUtil.getManagedObject(hssRef);
      return hss;
   }
}

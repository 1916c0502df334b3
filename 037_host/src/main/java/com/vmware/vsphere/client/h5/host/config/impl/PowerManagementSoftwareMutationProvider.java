/*
 * Writes a host's IPMI/BMC power-management settings. It copies the login, password, BMC IP
 * address and MAC address from the spec into an IpmiInfo, then sends them to the host through
 * updateIpmi.
 */
package com.vmware.vsphere.client.h5.host.config.impl;

import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vim.host.IpmiInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.mutation.OperationResult;
import com.vmware.vise.data.mutation.MutationProvider;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vise.vim.commons.MixedUtil;
import com.vmware.vsphere.client.h5.host.config.spec.PowerConfigSoftwareSpec;

public class PowerManagementSoftwareMutationProvider implements MutationProvider{

   public OperationResult apply(ManagedObjectReference hostRef,
         PowerConfigSoftwareSpec spec) {
      OperationResult result = new OperationResult();
      // The result always carries the host reference. Success is signalled by result.error staying
      // null.
      result.entity = hostRef;
      
      try {
         IpmiInfo info = new IpmiInfo();
         info.login = spec.login;
         info.password = spec.password;
         info.bmcIpAddress = spec.bmcIpAddress;
         info.bmcMacAddress = spec.bmcMacAddress;
         HostSystem host = (HostSystem) ManagedObjectUtil.getManagedObject(hostRef);
         host.updateIpmi(info);
      } catch (Exception ex){
         // Any failure, including a NullPointerException from a null spec, is converted through
         // MixedUtil.getMethodFault into the result's error and is not thrown.
         result.error = MixedUtil.getMethodFault(ex);
      }
      
      return result;
   }

}

/*
 * Command spec naming the vSAN system to call, the virtual network adapter to change, and whether
 * its vSAN service is enabled; enable is boxed and may be null.
 */
package com.vmware.vsphere.client.network.host.specs;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.data;
import com.vmware.vsphere.client.common.compositecommand.BaseCommandSpec;

/**
 * Enable or disable vSAN service on a VMKNic
 */
@data
public class SetVirtualNicVsanServiceCommandSpec extends BaseCommandSpec {

   private static final long serialVersionUID = 1L;

   public ManagedObjectReference vsanSystemReference;
   public String virtualNetworkAdapterName;
   public Boolean enable;
}

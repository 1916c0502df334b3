/*
 * Command input to turn a service of the given NicType on or off for one virtual adapter, named by
 * string, through the referenced VirtualNicManager; enable is a boxed Boolean and may be null.
 */
package com.vmware.vsphere.client.network.host.api.spec;

import com.vmware.vim.binding.vim.host.VirtualNicManager;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vsphere.client.common.compositecommand.api.spec.BaseCommandSpec;

public class SetVirtualNicServiceCommandSpec extends BaseCommandSpec {

   public ManagedObjectReference virtualNicManagerReference;
   public VirtualNicManager.NicType nicType;
   public String virtualNetworkAdapterName;
   public Boolean enable;

}

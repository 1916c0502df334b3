/*
 * Command spec that selects a virtual NIC by name, a nic type, and the virtual NIC manager to act
 * through, plus whether that service is turned on or off.
 */
package com.vmware.vsphere.client.network.host.specs;

import com.vmware.vim.binding.vim.host.VirtualNicManager;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.data;
import com.vmware.vsphere.client.common.compositecommand.BaseCommandSpec;

/**
 * Modify VMKNic service of the given nic type
 */
@data
public class SetVirtualNicServiceCommandSpec extends BaseCommandSpec {

   private static final long serialVersionUID = 1L;
   public ManagedObjectReference virtualNicManagerReference;
   public VirtualNicManager.NicType nicType;
   public String virtualNetworkAdapterName;
   /**
    * Boxed Boolean, so it can be null as well as true or false.
    */
   public Boolean enable;
}

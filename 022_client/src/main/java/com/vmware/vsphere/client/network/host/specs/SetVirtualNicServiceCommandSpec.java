/*
 * Holds, as a command spec, a request to turn one NIC type's service on or off for a named virtual
 * network adapter, addressed through a virtual NIC manager reference.
 */
package com.vmware.vsphere.client.network.host.specs;

import com.vmware.vim.binding.vim.host.VirtualNicManager;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.data;
import com.vmware.vsphere.client.common.compositecommand.api.spec.BaseCommandSpec;

@data
public class SetVirtualNicServiceCommandSpec extends BaseCommandSpec {

   private static final long serialVersionUID = 1L;

   public ManagedObjectReference virtualNicManagerReference;

   public VirtualNicManager.NicType nicType;

   public String virtualNetworkAdapterName;

   /**
    * Boxed Boolean, so null is possible besides true and false.
    */
   public Boolean enable;
}

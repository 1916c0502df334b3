/*
 * Holds, as a command spec, what adding a virtual NIC needs: a reference to the network system to
 * act on and the NIC specification to apply.
 */
package com.vmware.vsphere.client.network.host.specs;

import com.vmware.vim.binding.vim.host.VirtualNic;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.data;
import com.vmware.vsphere.client.common.compositecommand.api.spec.BaseCommandSpec;

@data
public class AddVirtualNicCommandSpec extends BaseCommandSpec {
   private static final long serialVersionUID = 1L;

   public ManagedObjectReference networkSystemReference;

   public VirtualNic.Specification vnicSpec;

   /**
    * Boxed, so it can be null when left unset.
    */
   public Boolean isServiceConsole;
}

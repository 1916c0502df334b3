package com.vmware.vsphere.client.network.host.specs;

import com.vmware.vim.binding.vim.host.VirtualNic;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.data;
import com.vmware.vsphere.client.common.compositecommand.BaseCommandSpec;

/**
 * AddVirtualNic - adds VMKNic on a given host
 */
@data
public class AddVirtualNicCommandSpec extends BaseCommandSpec {

   private static final long serialVersionUID = 1L;

   /**
    * The vnic is added through this network system. isServiceConsole is a Boolean, so null means
    * not requested.
    */
   public ManagedObjectReference networkSystemReference;
   public VirtualNic.Specification vnicSpec;

   // Optionally, mark the new vnic as a ServiceConsole/System one
   public Boolean isServiceConsole;
}

package com.vmware.vsphere.client.dvs.lacp;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vim.dvs.VmwareDistributedVirtualSwitch;
import com.vmware.vise.core.model.data;

/**
 * Bean for the input data provided on the LACP upgrade UI.
 */
@data
public class LacpUpgradeSpec extends DataObjectImpl {
   private static final long serialVersionUID = 1L;

   /**
    * Holds the LACP group configuration entered on the upgrade UI.
    */
   public VmwareDistributedVirtualSwitch.LacpGroupConfig lag;
}

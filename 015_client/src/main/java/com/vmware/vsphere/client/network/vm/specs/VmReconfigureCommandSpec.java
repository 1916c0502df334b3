/*
 * Command spec carrying the configuration spec that a virtual machine reconfigure sends.
 */
package com.vmware.vsphere.client.network.vm.specs;

import com.vmware.vim.binding.vim.vm.ConfigSpec;
import com.vmware.vise.core.model.data;
import com.vmware.vsphere.client.common.compositecommand.BaseCommandSpec;

@data
public class VmReconfigureCommandSpec extends BaseCommandSpec{

   private static final long serialVersionUID = 1L;

   public ConfigSpec configSpec;

}

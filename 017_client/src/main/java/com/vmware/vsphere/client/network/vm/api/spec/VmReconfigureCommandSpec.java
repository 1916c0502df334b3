/*
 * Command spec that adds one virtual machine ConfigSpec to the fields it inherits from
 * BaseCommandSpec.
 */
package com.vmware.vsphere.client.network.vm.api.spec;

import com.vmware.vim.binding.vim.vm.ConfigSpec;
import com.vmware.vsphere.client.common.compositecommand.api.spec.BaseCommandSpec;

public class VmReconfigureCommandSpec extends BaseCommandSpec {
   public ConfigSpec configSpec;
}

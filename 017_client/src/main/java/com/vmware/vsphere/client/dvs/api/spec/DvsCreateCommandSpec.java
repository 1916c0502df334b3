/*
 * Command input for creating a distributed switch; it carries only the switch create spec.
 */
package com.vmware.vsphere.client.dvs.api.spec;

import com.vmware.vim.binding.vim.DistributedVirtualSwitch;
import com.vmware.vsphere.client.common.compositecommand.api.spec.BaseCommandSpec;

/**
 * Create command spec.
 */
public class DvsCreateCommandSpec extends BaseCommandSpec {
   public DistributedVirtualSwitch.CreateSpec createSpec;
}

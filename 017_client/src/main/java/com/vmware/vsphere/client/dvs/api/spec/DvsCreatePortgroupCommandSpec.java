/*
 * Command input for creating a distributed port group; it carries only the port group
 * configuration spec.
 */
package com.vmware.vsphere.client.dvs.api.spec;

import com.vmware.vim.binding.vim.dvs.DistributedVirtualPortgroup;
import com.vmware.vsphere.client.common.compositecommand.api.spec.BaseCommandSpec;

/**
 * Create DV Portgroup command spec.
 */
public class DvsCreatePortgroupCommandSpec extends BaseCommandSpec {
   public DistributedVirtualPortgroup.ConfigSpec configSpec;
}

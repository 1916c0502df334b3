/*
 * Carries a network resource pool config spec for a command, on top of base command spec fields.
 */
package com.vmware.vsphere.client.dvs.specs;

import com.vmware.vim.binding.vim.dvs.NetworkResourcePool;
import com.vmware.vsphere.client.common.compositecommand.api.spec.BaseCommandSpec;

public class DvsAddNetworkResourcePoolSpec extends BaseCommandSpec {
   public NetworkResourcePool.ConfigSpec spec;
}

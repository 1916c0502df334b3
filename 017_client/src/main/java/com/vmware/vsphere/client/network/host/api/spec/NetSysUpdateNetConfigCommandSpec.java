/*
 * Command input carrying a NetworkConfig to apply to the host in hostRef, plus the physical NICs
 * it modifies, as strings.
 */
package com.vmware.vsphere.client.network.host.api.spec;

import com.vmware.vim.binding.vim.host.NetworkConfig;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vsphere.client.common.compositecommand.api.spec.BaseCommandSpec;

public class NetSysUpdateNetConfigCommandSpec extends BaseCommandSpec {

   public NetworkConfig networkConfig;
   public ManagedObjectReference hostRef;
   public String[] modifiedPnics;

}

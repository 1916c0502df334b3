/*
 * Carries a NetworkConfig to apply through the referenced host, together with the device names of
 * the physical NICs that the change modifies, so both travel in one command spec.
 */
package com.vmware.vsphere.client.network.host.specs;

import com.vmware.vim.binding.vim.host.NetworkConfig;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.data;
import com.vmware.vsphere.client.common.compositecommand.BaseCommandSpec;

/**
 * UpdateNetworkConfig wrapper
 */
@data
public class NetSysUpdateNetConfigCommandSpec extends BaseCommandSpec {

   private static final long serialVersionUID = 1L;

   public NetworkConfig networkConfig;
   public ManagedObjectReference hostRef;
   public String[] modifiedPnics;
}

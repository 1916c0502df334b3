/*
 * Command input that enables or disables the vSAN service on a named virtual adapter through the
 * system in vsanSystemReference.
 */
package com.vmware.vsphere.client.network.host.api.spec;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vsphere.client.common.compositecommand.api.spec.BaseCommandSpec;

public class SetVirtualNicVsanServiceCommandSpec extends BaseCommandSpec {

   public ManagedObjectReference vsanSystemReference;
   public String virtualNetworkAdapterName;
   public Boolean enable;
}

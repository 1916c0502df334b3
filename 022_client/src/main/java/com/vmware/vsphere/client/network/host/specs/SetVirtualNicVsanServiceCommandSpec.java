/*
 * Holds, as a command spec, a request to turn a service on or off for a named adapter through the
 * system that vsanSystemReference points to.
 */
package com.vmware.vsphere.client.network.host.specs;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.data;
import com.vmware.vsphere.client.common.compositecommand.api.spec.BaseCommandSpec;

@data
public class SetVirtualNicVsanServiceCommandSpec extends BaseCommandSpec {

   private static final long serialVersionUID = 1L;

   public ManagedObjectReference vsanSystemReference;

   public String virtualNetworkAdapterName;

   /**
    * Boxed, so it can stay null when not set.
    */
   public Boolean enable;
}

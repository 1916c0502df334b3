/*
 * Declares a HostSystem query binding that reads SR-IOV info, physical NIC network hints and the
 * whole network config object. The hints come from a pnic:networkHints property path rather than
 * from one under config.
 */
package com.vmware.vsphere.client.h5.network.host.pnic.model;

import com.vmware.cis.data.api.binding.IdentifiableQueryBinding;
import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.vim.binding.vim.host.NetworkInfo;
import com.vmware.vim.binding.vim.host.PhysicalNic;
import com.vmware.vim.binding.vim.host.SriovInfo;

@QueryBinding("HostSystem")
public class HostPnicData extends IdentifiableQueryBinding {

   @Property("HostSystem/sriovInfo")
   public SriovInfo[] sriovInfo;

   @Property("HostSystem/pnic:networkHints")
   public PhysicalNic.NetworkHint[] networkHints;

   @Property("HostSystem/config/network")
   public NetworkInfo networkInfo;
}

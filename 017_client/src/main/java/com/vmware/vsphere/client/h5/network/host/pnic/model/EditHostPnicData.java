/*
 * Declares a HostSystem query binding that fills two arrays from the host: its physical NICs and
 * its SR-IOV info entries.
 */
package com.vmware.vsphere.client.h5.network.host.pnic.model;

import com.vmware.cis.data.api.binding.IdentifiableQueryBinding;
import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.vim.binding.vim.host.PhysicalNic;
import com.vmware.vim.binding.vim.host.SriovInfo;

@QueryBinding("HostSystem")
public class EditHostPnicData extends IdentifiableQueryBinding {
   @Property("HostSystem/config/network/pnic")
   public PhysicalNic[] pnics;

   @Property("HostSystem/sriovInfo")
   public SriovInfo[] sriovInfo;
}

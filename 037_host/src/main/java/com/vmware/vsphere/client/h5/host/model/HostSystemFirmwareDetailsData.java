/*
 * Query binding that loads a host's BMC info from its health system runtime, together with its
 * BIOS and system hardware info, into public fields.
 */
package com.vmware.vsphere.client.h5.host.model;

import com.vmware.cis.data.api.binding.IdentifiableQueryBinding;
import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.vim.binding.vim.host.BIOSInfo;
import com.vmware.vim.binding.vim.host.BmcInfo;
import com.vmware.vim.binding.vim.host.SystemInfo;

@QueryBinding("HostSystem")
public class HostSystemFirmwareDetailsData extends IdentifiableQueryBinding {

   @Property("HostSystem/runtime/healthSystemRuntime/bmcInfo")
   public BmcInfo bmcInfo;

   @Property("HostSystem/hardware/biosInfo")
   public BIOSInfo biosInfo;

   @Property("HostSystem/hardware/systemInfo")
   public SystemInfo systemInfo;
}

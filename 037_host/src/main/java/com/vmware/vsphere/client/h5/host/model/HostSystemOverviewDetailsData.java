/*
 * Query binding that reads a host's BIOS and system hardware info together with the reference to
 * its health status system.
 */
package com.vmware.vsphere.client.h5.host.model;

import com.vmware.cis.data.api.binding.IdentifiableQueryBinding;
import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.vim.binding.vim.host.BIOSInfo;
import com.vmware.vim.binding.vim.host.SystemInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

@QueryBinding("HostSystem")
public class HostSystemOverviewDetailsData extends IdentifiableQueryBinding {

   @Property("HostSystem/hardware/biosInfo")
   public BIOSInfo biosInfo;

   @Property("HostSystem/hardware/systemInfo")
   public SystemInfo systemInfo;

   /**
    * Holds only a managed object reference, so any health data needs a separate lookup through it.
    */
   @Property("HostSystem/configManager/healthStatusSystem")
   public ManagedObjectReference healthStatusSystem;
}

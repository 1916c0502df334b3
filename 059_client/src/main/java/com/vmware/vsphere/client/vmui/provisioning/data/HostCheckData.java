/*
 * Maps per-host state read from HostSystem properties onto public fields: disabled methods,
 * connection state, maintenance mode and vSAN fault domain. Cluster, resource pool and vApp check
 * data nest it as host arrays, and the host check data extends it.
 */
package com.vmware.vsphere.client.vmui.provisioning.data;

import com.vmware.cis.data.api.binding.IdentifiableQueryBinding;
import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.vim.binding.vim.HostSystem;

@QueryBinding("HostSystem")
public class HostCheckData extends IdentifiableQueryBinding {

   @Property("HostSystem/disabledMethod")
   public String[] disabledMethods;

   @Property("HostSystem/runtime/connectionState")
   public HostSystem.ConnectionState connectionState;

   @Property("HostSystem/runtime/inMaintenanceMode")
   public boolean inMaintenanceMode;

   @Property("HostSystem/vsanFaultDomainName")
   public String vsanFaultDomainName;

}

/*
 * Query binding for a member host that reads its connection state, name, maintenance-mode flag and
 * primary icon id, and inherits its identity from IdentifiableQueryBinding.
 */
package com.vmware.vsphere.client.h5.network.dvs.healthcheck.model;

import com.vmware.cis.data.api.binding.IdentifiableQueryBinding;
import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.vim.binding.vim.HostSystem;

@QueryBinding("HostSystem")
public class DvsHealthCheckHostMembersRuntimeQueryBinding extends IdentifiableQueryBinding {
   
   @Property("HostSystem/summary/runtime/connectionState")
   public HostSystem.ConnectionState hostConnectionState;
   
   @Property("HostSystem/name")
   public String name;
   
   @Property("HostSystem/inMaintenanceMode")
   public boolean inMaintenanceMode;
   
   @Property("HostSystem/primaryIconId")
   public String primaryIconId;
   
}

/*
 * Query binding that reads a host's name, icon id and connection state. isHostConnected is true
 * only for the connected state, so a null state counts as not connected.
 */
package com.vmware.vsphere.client.hostprofile.data.h5.model;

import com.vmware.cis.data.api.binding.IdentifiableQueryBinding;
import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.vim.binding.vim.HostSystem;

@QueryBinding("HostSystem")
public class ExtractHostProfileSingleHostData extends IdentifiableQueryBinding {

   @Property("HostSystem/name")
   public String hostName;

   @Property("HostSystem/primaryIconId")
   public String hostIcon;

   @Property("HostSystem/runtime/connectionState")
   public HostSystem.ConnectionState connectionState;

   public boolean isHostConnected() {
      return HostSystem.ConnectionState.connected == connectionState;
   }
}

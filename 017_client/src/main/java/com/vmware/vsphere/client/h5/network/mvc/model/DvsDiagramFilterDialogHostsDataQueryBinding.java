/*
 * Queries host name and runtime connection state. The state is kept as a typed enum here, while
 * FilteredItemDataModel holds it as a String.
 */
package com.vmware.vsphere.client.h5.network.mvc.model;

import com.vmware.cis.data.api.binding.IdentifiableQueryBinding;
import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.vim.binding.vim.HostSystem;

@QueryBinding("HostSystem")
public class DvsDiagramFilterDialogHostsDataQueryBinding extends
      IdentifiableQueryBinding {

   @Property("HostSystem/name")
   public String name;

   @Property("HostSystem/summary/runtime/connectionState")
   public HostSystem.ConnectionState hostConnectionState;
}

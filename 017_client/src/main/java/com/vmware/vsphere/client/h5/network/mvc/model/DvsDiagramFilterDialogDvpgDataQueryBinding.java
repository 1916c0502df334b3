/*
 * Fetches only the name of each distributed port group, giving each one an identifiable item with
 * a display name.
 */
package com.vmware.vsphere.client.h5.network.mvc.model;

import com.vmware.cis.data.api.binding.IdentifiableQueryBinding;
import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;

@QueryBinding("DistributedVirtualPortgroup")
public class DvsDiagramFilterDialogDvpgDataQueryBinding extends
      IdentifiableQueryBinding {

   @Property("DistributedVirtualPortgroup/name")
   public String name;
}

/*
 * Queries only VirtualMachine/name, so each result carries nothing beyond what the base binding
 * holds plus the name.
 */
package com.vmware.vsphere.client.h5.network.mvc.model;

import com.vmware.cis.data.api.binding.IdentifiableQueryBinding;
import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;

@QueryBinding("VirtualMachine")
public class DvsDiagramFilterDialogVmDataQueryBinding extends
      IdentifiableQueryBinding {

   @Property("VirtualMachine/name")
   public String name;
}

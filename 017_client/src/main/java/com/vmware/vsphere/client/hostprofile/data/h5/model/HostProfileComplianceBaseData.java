/*
 * Base host query binding that holds the compliance result read from the property
 * complianceResult66 and returns the host reference from the provider. The portlet and settings
 * bindings extend it.
 */
package com.vmware.vsphere.client.hostprofile.data.h5.model;

import com.vmware.cis.data.api.binding.IdentifiableQueryBinding;
import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

@QueryBinding("HostSystem")
public class HostProfileComplianceBaseData extends IdentifiableQueryBinding {

   @Property("HostSystem/complianceResult66")
   public H5HostComplianceData complianceResult;

   public ManagedObjectReference getHostMor() {
      return (ManagedObjectReference)provider;
   }

}

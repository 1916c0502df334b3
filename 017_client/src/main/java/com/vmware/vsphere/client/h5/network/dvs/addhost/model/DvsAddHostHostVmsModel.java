/*
 * Binds a HostSystem to its name and to the virtual machines reached through its vm relationship.
 * Each VM is nested as a DvsAddHostVmModel, so one host query also brings back per-VM network
 * data.
 */
package com.vmware.vsphere.client.h5.network.dvs.addhost.model;

import com.vmware.cis.data.api.binding.IdentifiableQueryBinding;
import com.vmware.cis.data.model.NestedQueryBinding;
import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.cis.data.model.Relationship;

/**
 * Query binding for virtual machines form a host system
 */
@QueryBinding("HostSystem")
public class DvsAddHostHostVmsModel extends IdentifiableQueryBinding {

   @Property("HostSystem/name")
   public String name;

   @Relationship("HostSystem/vm")
   @NestedQueryBinding
   public DvsAddHostVmModel[] vm;
}

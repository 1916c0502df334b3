/*
 * Query binding for one host that reads its name and its gateway-on-NIC capability directly.
 * Network stack data and vnic feature data for the same host are filled through nested bindings.
 */
package com.vmware.vsphere.client.h5.network.dvportgroup.addvnics.model;

import com.vmware.cis.data.api.binding.IdentifiableQueryBinding;
import com.vmware.cis.data.model.NestedQueryBinding;
import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.vsphere.client.h5.network.host.netstack.model.NetStackData;
import com.vmware.vsphere.client.h5.network.host.vnic.model.HostVnicFeatures;

@QueryBinding("HostSystem")
public class DvpgHostVnicsData extends IdentifiableQueryBinding {
   @Property("HostSystem/name")
   public String name;

   @Property("HostSystem/capability/gatewayOnNicSupported")
   public boolean gatewayOnNicSupported;

   /**
    * Each nested binding is itself a query binding, and its properties are resolved against this
    * same host.
    */
   @NestedQueryBinding
   public NetStackData netStackData;

   @NestedQueryBinding
   public HostVnicFeatures hostVnicFeatures;
}

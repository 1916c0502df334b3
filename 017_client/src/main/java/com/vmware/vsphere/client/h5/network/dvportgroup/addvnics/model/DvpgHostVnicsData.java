package com.vmware.vsphere.client.h5.network.dvportgroup.addvnics.model;

import com.vmware.cis.data.api.binding.IdentifiableQueryBinding;
import com.vmware.cis.data.model.NestedQueryBinding;
import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.vim.binding.vim.host.VirtualNicManagerInfo;
import com.vmware.vsphere.client.h5.network.host.netstack.model.NetStackData;
import com.vmware.vsphere.client.h5.network.host.vnic.model.HostVnicFeatures;

/**
 * The DataObject provides the host name, gateway capability, virtual nic manager info,
 * netstack data and vnic features of a host necessary
 * for the the Add Vnics wizard defaults and validation
 *
 */
@QueryBinding("HostSystem")
public class DvpgHostVnicsData extends IdentifiableQueryBinding {
   @Property("HostSystem/name")
   public String name;

   /**
    * Primitive, so it cannot be null; the settings model's own gatewayOnNicSupported starts true.
    */
   @Property("HostSystem/capability/gatewayOnNicSupported")
   public boolean gatewayOnNicSupported;

   @Property("HostSystem/config/virtualNicManagerInfo")
   public VirtualNicManagerInfo vnicManagerInfo;

   /**
    * These nested bindings carry no Relationship annotation, unlike dvsData in DvpgAddVnicsData.
    */
   @NestedQueryBinding
   public NetStackData netStackData;

   @NestedQueryBinding
   public HostVnicFeatures hostVnicFeatures;
}

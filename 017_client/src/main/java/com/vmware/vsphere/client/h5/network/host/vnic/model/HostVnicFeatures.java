/*
 * Reads five boolean capability flags of a HostSystem that tell which VMkernel traffic types and
 * features the host supports; other host bindings nest it, and it is sent to the client as a DTO.
 */
package com.vmware.vsphere.client.h5.network.host.vnic.model;

import com.vmware.cis.data.api.binding.IdentifiableQueryBinding;
import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.vise.core.model.annotation.Dto;

@QueryBinding("HostSystem")
@Dto
public class HostVnicFeatures extends IdentifiableQueryBinding {

   @Property("HostSystem/capability/hbrNicSelectionSupported")
   public boolean isVrTrafficSupported;

   @Property("HostSystem/capability/vrNfcNicSelectionSupported")
   public boolean isVrNfcTrafficSupported;

   @Property("HostSystem/capability/provisioningNicSelectionSupported")
   public boolean isProvisioningNfcTrafficSupported;

   /**
    * When false, HostVnicServicesData treats provisioning and vMotion as enabled on the default
    * stack without looking at runtime info.
    */
   @Property("HostSystem/capability/multipleNetworkStackInstanceSupported")
   public boolean isTcpIpStackSupported;

   @Property("HostSystem/capability/vsanSupported")
   public boolean isVsanSupported;
}

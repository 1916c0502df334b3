/*
 * Carries one Add VNICs request as a plain DTO: the target switch and portgroup, an MTU, the
 * netstack key, the shared vmkernel and IP settings, and one IP entry for each host.
 */
package com.vmware.vsphere.client.h5.network.dvportgroup.addvnics;

import com.vmware.vise.core.model.annotation.Dto;
import com.vmware.vsphere.client.h5.network.dvportgroup.addvnics.model.DvpgHostVnicIpModel;
import com.vmware.vsphere.client.h5.network.dvportgroup.addvnics.model.DvpgVnicsIpSettingsModel;
import com.vmware.vsphere.client.modules.api.network.VmkernelSettingsSpec;

/**
 * The DataObject represents the DistributeVirtualPortgroup Add vnic wizard specification.
 */
@Dto
public class DvpgAddVnicsSpec {
   public String switchUuid;
   public String portgroupKey;
   /**
    * Boxed Integer, so it can be null, unlike the primitive MTU fields elsewhere.
    */
   public Integer mtu;
   public String netStackInstanceKey;
   public VmkernelSettingsSpec vnicSettingsSpec;
   public DvpgVnicsIpSettingsModel ipSettingsSpec;
   public DvpgHostVnicIpModel[] vnicIpSpecs;
}

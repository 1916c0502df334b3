package com.vmware.vsphere.client.h5.network.dvs.ports.model;

import com.vmware.vise.core.model.annotation.Dto;
import com.vmware.vsphere.client.h5.network.dvportgroup.common.model.DvpgVlanPolicyModel;

/**
 * Represents the vlan policies for a distributed virtual port.
 *
 * @see DvpgVlanPolicyModel
 */
@Dto
public class DvsPortVlanPolicyModel extends DvpgVlanPolicyModel {

   /**
    * Primitive, so an unset value reads as false; it sits beside the separate override flag.
    */
   public boolean isUplink;

   public boolean isVlanPolicyOverrided;
}

package com.vmware.vsphere.client.h5.network.dvs.ports.model;

import com.vmware.vise.core.model.annotation.Dto;
import com.vmware.vsphere.client.h5.network.dvportgroup.common.model.DvpgMiscPolicyModel;

/**
 * Represents the miscellaneous policies for a distributed virtual port.
 *
 * @see DvpgMiscPolicyModel
 */
@Dto
public class DvsPortMiscPolicyModel extends DvpgMiscPolicyModel{

   /**
    * Set when this port overrides the inherited block ports setting.
    */
   public boolean blockPortsOverrided;
}

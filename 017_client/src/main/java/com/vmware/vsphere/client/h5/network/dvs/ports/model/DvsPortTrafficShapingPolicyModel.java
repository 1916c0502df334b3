package com.vmware.vsphere.client.h5.network.dvs.ports.model;

import com.vmware.vise.core.model.annotation.Dto;
import com.vmware.vsphere.client.h5.network.dvportgroup.common.model.DvpgTrafficShapingPolicyModel;

/**
 * Represents the traffic shaping policies for a distributed virtual port.
 *
 * @see DvpgTrafficShapingPolicyModel
 */
@Dto
public class DvsPortTrafficShapingPolicyModel extends DvpgTrafficShapingPolicyModel {

   /**
    * Ingress and egress shaping each carry their own override flag, set independently.
    */
   public boolean inShapingOverrided;
   public boolean outShapingOverrided;
}

package com.vmware.vsphere.client.h5.network.dvs.ports.model;

import com.vmware.vise.core.model.annotation.Dto;
import com.vmware.vsphere.client.h5.network.dvportgroup.common.model.DvpgSecurityPolicyModel;

/**
 * Represents the mac learning policy for a distributed virtual port.
 */
@Dto
public class DvsPortMacLearningPolicyModel extends DvpgSecurityPolicyModel {

   /**
    * Set when this port overrides the inherited MAC learning policy.
    */
   public boolean macLearningOverride;

}

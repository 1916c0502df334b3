package com.vmware.vsphere.client.h5.network.dvs.ports.model;

import com.vmware.vise.core.model.annotation.Dto;
import com.vmware.vsphere.client.h5.network.dvportgroup.common.model.DvpgMonitoringPolicyModel;

/**
 * Represents the monitoring policies for a distributed virtual port.
 *
 * @see DvpgMonitoringPolicyModel
 */
@Dto
public class DvsPortMonitoringPolicyModel extends DvpgMonitoringPolicyModel{

   /**
    * Set when this port overrides the inherited IPFIX monitoring setting.
    */
   public boolean ipfixOverrided;
}

package com.vmware.vsphere.client.h5.network.dvs.ports.model;

import com.vmware.vise.core.model.annotation.Dto;
import com.vmware.vsphere.client.h5.network.dvportgroup.common.model.DvpgFailoverPolicyModel;

/**
 *
 * Represents the failover policies for a distributed virtual port.
 */
@Dto
public class DvsPortFailoverPolicyModel extends DvpgFailoverPolicyModel {

   /**
    * One flag per failover setting; a true flag means this port overrides the inherited value for
    * that setting.
    */
   public OverrideOptions overrideOptions;

   /**
    * Represents the failover policies overrides options for a distributed
    * virtual port.
    *
    * @see DvsPortFailoverPolicyModel
    */
   @Dto
   public static class OverrideOptions {

      public boolean loadBalancing;

      public boolean beaconProbing;

      public boolean notifySwitches;

      public boolean rollingOrder;

      public boolean failoverOrder;

   }

}

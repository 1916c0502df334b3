/*
 * Public-field holder for failover settings with no logic of its own; FailoverOrder sorts uplink
 * port names into active, standby and unused lists, kept beside a separate list of lagNames.
 */
package com.vmware.vsphere.client.h5.network.dvportgroup.common.model;

import com.vmware.vise.core.model.annotation.Dto;

import java.util.List;

@Dto
public class DvpgFailoverPolicyModel {
   public String[] loadBalancingModes;
   public String loadBalancing;
   public boolean beaconProbing;
   public boolean notifySwitches;
   public boolean rollingOrder;
   public FailoverOrder failoverOrder;

   public static class FailoverOrder {
      public List<String> activeUplinkPortNames;
      public List<String> standbyUplinkPortNames;
      public List<String> unusedUplinkPortNames;
      public List<String> lagNames;
   }
}

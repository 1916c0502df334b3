/*
 * Carries two support flags, the chosen networkResourcePoolKey and the networkResourcePools on
 * offer; each NetworkResourcePool is a key and name pair, itself marked as a transfer object.
 */
package com.vmware.vsphere.client.h5.network.dvportgroup.common.model;

import com.vmware.vise.core.model.annotation.Dto;

import java.util.List;

@Dto
public class DvpgResourceAllocationPolicyModel {
   public boolean isVmVnicResourcePoolSupported;
   public boolean isNetworkResourcePoolSupported;
   public String networkResourcePoolKey;
   public List<NetworkResourcePool> networkResourcePools;

   @Dto
   public static class NetworkResourcePool {
      public String key;
      public String name;
   }
}

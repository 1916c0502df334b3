package com.vmware.vsphere.client.h5.network.dvs.lacp.model;

import java.util.Collection;

/**
 * Model class for create LAG popup
 */
public class LagCreateModel {
   /**
    * Algorithms of VmwareDistributedVirtualSwitch.LacpLoadBalanceAlgorithm
    */
   public Collection<String> loadBalanceAlgorithms;

   /**
    * Indicates if overriding of the VLAN is allowed or not.
    */
   public boolean overrideVlanAllowed;

   /**
    * Indicates if overriding of the NetFlow is allowed or not.
    */
   public boolean overrideNetFlowAllowed;

   /**
    * Upper bound for number of uplinks in the current LAG.
    */
   public int maxUplinkNum;

   /**
    * Auto-generated unique name for the LAG.
    */
   public String uniqueName;
}

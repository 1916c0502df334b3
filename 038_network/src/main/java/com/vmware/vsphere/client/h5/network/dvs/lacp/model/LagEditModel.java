package com.vmware.vsphere.client.h5.network.dvs.lacp.model;

import com.vmware.vim.binding.vim.NumericRange;

import java.util.Collection;

/**
 * Model class for edit LAG popup
 */
public class LagEditModel {
   /**
    * LAG name.
    */
   public String lagName;

   /**
    * LAG mode.
    */
   public String mode;

   /**
    * Timeout mode
    */
   public String timeoutMode;

   /**
    * Number of uplinks
    */
   public Integer uplinkNum;

   /**
    * Upper bound for number of uplinks in the current LAG.
    */
   public int maxUplinkNum;

   /**
    * Load balancing algorithm
    */
   public String loadBalancingMode;

   /**
    * Algorithms of VmwareDistributedVirtualSwitch.LacpLoadBalanceAlgorithm
    */
   public Collection<String> loadBalanceAlgorithms;

   /**
    * Indicates if overriding of the VLAN is allowed or not.
    */
   public boolean overrideVlanAllowed;

   /**
    * Defines whether vlan overriding is set or not
    */
   public boolean overrideVlan;

   /**
    * Value of the VlanTrunkRanges
    */
   public NumericRange[] vlanTrunkRanges;

   /**
    * Indicates if overriding of the NetFlow is allowed or not.
    */
   public boolean overrideNetFlowAllowed;

   /**
    * Defines whether netflow overriding is set or not
    */
   public boolean overrideNetFlow;

   /**
    * Defines whether netflow is enabled or not
    */
   public Boolean netFlowEnabled;
}

/*
 * Wraps an uplink teaming policy and exposes it as display values: load balancing, beacon probing,
 * notify switches, failback, and three comma-separated uplink lists. setPolicy must run first,
 * because it stores the policy and derives the active, standby and unused lists from the policy's
 * port order and the switch's uplinks and LAGs. Getters fall back to null or false when a needed
 * field is missing.
 */
package com.vmware.vsphere.client.h5.network.dvs.imports;

import com.vmware.vim.binding.vim.dvs.VmwareDistributedVirtualSwitch;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class DvpgRestoreFailoverPolicyModel {
   
   /**
    * Joins list entries for display, so ["uplink1","uplink2"] becomes "uplink1, uplink2".
    */
   private static final String UPLINKS_SEQUENCE_DELIMITER = ", ";

   private VmwareDistributedVirtualSwitch.UplinkPortTeamingPolicy policy;
   
   // Failover order:
   private List<String> activeUplinks = null;
   private List<String> standbyUplinks = null;
   private List<String> unusedUplinks = null;
   
   /**
    * Sets the underlying uplink policy.
    */
   public void setPolicy(
         VmwareDistributedVirtualSwitch.UplinkPortTeamingPolicy value,
         List<String> dvsUplinks, 
         List<String> dvsLags) {
      
      // Recomputes only when a different object is passed, so passing the same policy again keeps
      // the cached lists even if dvsUplinks or dvsLags changed; passing null clears policy but
      // leaves the lists as they were.
      if (value != this.policy) {
         this.policy = value;
         if (this.policy != null) {
            resetFailoverOrder(this.policy.uplinkPortOrder, dvsUplinks, dvsLags);
         }
      }
   }
   
   private void resetFailoverOrder(
         VmwareDistributedVirtualSwitch.UplinkPortOrderPolicy newOrder,
         List<String> dvsUplinks, 
         List<String> dvsLags) {
      
      this.policy.uplinkPortOrder = newOrder;
      
      // With no port order there are no failover lists, so the three sequence getters return null.
      if (newOrder == null) {
         activeUplinks = null;
         standbyUplinks = null;
         unusedUplinks = null;
      } else {
         // Missing arrays are replaced in place on the policy's own order object, so the
         // Arrays.asList views below never wrap null.
         if (newOrder.activeUplinkPort == null) {
            newOrder.activeUplinkPort = new String[0];
         }
         if (newOrder.standbyUplinkPort == null) {
            newOrder.standbyUplinkPort = new String[0];
         }
         
         // Arrays.asList gives fixed-size views backed by the policy's arrays, so later edits to
         // those arrays show through here.
         this.activeUplinks = Arrays.asList(newOrder.activeUplinkPort);
         this.standbyUplinks = Arrays.asList(newOrder.standbyUplinkPort);
         
         // Compute unused uplinks - dvsUplinks + dvsLags - activeUplinks - standyUplinks
         this.unusedUplinks = new ArrayList<String>();
         // Unused means switch uplinks, then LAGs, minus any name already active or standby; for
         // example uplinks [u1,u2,u3], LAGs [lag1], active [u1] and standby [lag1] give [u2, u3].
         // Duplicates in the inputs are kept.
         if (dvsUplinks != null) {
            for (String uplinkName : dvsUplinks) {
               if (!this.activeUplinks.contains(uplinkName)
                     && !this.standbyUplinks.contains(uplinkName)) {
                  this.unusedUplinks.add(uplinkName);
               }
            }
         }

         if (dvsLags != null) {
            for (String lagName : dvsLags) {
               if (!this.activeUplinks.contains(lagName)
                     && !this.standbyUplinks.contains(lagName)) {
                  this.unusedUplinks.add(lagName);
               }
            }
         }
      }
   }
   
   /**
    * Returns the load balancing policy or null if an invalid policy is specified.
    * @return {@link String}.
    */
   public String getLoadBalancing() {
      if (this.policy != null && this.policy.policy != null && this.policy.policy.value != null) {
         return this.policy.policy.value;
      } else {
         return null;
      }
   }
   
   /**
    * Returns the beacon probing flag.
    * @return {@link Boolean}.
    */
   public boolean getBeaconProbing() {
      if (this.policy != null && this.policy.failureCriteria != null &&
            this.policy.failureCriteria.checkBeacon != null &&
            this.policy.failureCriteria.checkBeacon.value != null) {
         return this.policy.failureCriteria.checkBeacon.value;
      } else {
         return false;
      }
   }
   
   /**
    * Returns the notify switches flag.
    * @return {@link Boolean}.
    */
   public boolean getNotifySwitches() {
      if (this.policy != null && this.policy.notifySwitches != null &&
            this.policy.notifySwitches.value != null) {
         return this.policy.notifySwitches.value;
      } else {
         return false;
      }
   }
   
   /**
    * Returns the failback flag.
    * @return {@link Boolean}.
    */
   public boolean getFailback() {
      if (this.policy != null && this.policy.rollingOrder != null &&
            this.policy.rollingOrder.value != null) {
         // Failback is the inverse of rollingOrder, so rollingOrder false gives failback true;
         // with no value this returns false.
         return !this.policy.rollingOrder.value;
      } else {
         return false;
      }
   }

   /**
    * Returns the active uplinks.
    * @return {@link String}.
    */
   public String getActiveUplinksSequence() {
      // Null until setPolicy receives a policy with a port order; an empty order yields an empty
      // string.
      if (this.activeUplinks == null) {
         return null;
      } else {
         return StringUtils.join(this.activeUplinks, UPLINKS_SEQUENCE_DELIMITER);
      }
   }
   
   /**
    * Returns the standby uplinks.
    * @return {@link String}.
    */
   public String getStandbyUplinksSequence() {
      if (this.standbyUplinks == null) {
         return null;
      } else {
         return StringUtils.join(this.standbyUplinks, UPLINKS_SEQUENCE_DELIMITER);
      }
   }
   
   /**
    * Returns the unused uplinks.
    * @return {@link String}.
    */
   public String getUnusedUplinksSequence() {
      // Lists switch members that are in neither the active nor the standby list, with uplinks
      // before LAGs.
      if (this.unusedUplinks == null) {
         return null;
      } else {
         return StringUtils.join(this.unusedUplinks, UPLINKS_SEQUENCE_DELIMITER);
      }
   }

   /**
    * Returns the underlying uplink policy.
    * 
    * @return {@link VmwareDistributedVirtualSwitch.UplinkPortTeamingPolicy}.
    */
   public VmwareDistributedVirtualSwitch.UplinkPortTeamingPolicy getPolicy() {
      // Returns the object held by the model, including any empty arrays filled into its port
      // order.
      return this.policy;
   }
}

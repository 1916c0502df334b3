/*
 * Merges the network policy of a host virtual switch with the policy of one of its port groups
 * into display models, one field at a time. A port group value wins when it is set, otherwise the
 * switch value is used, and a fixed default fills in when neither is set. Each result also carries
 * an overridden flag per field, computed by the same null checks that decide whether the port
 * group value is taken. Traffic shaping is the exception: it is chosen as a whole policy from a
 * single source rather than field by field.
 */
package com.vmware.vsphere.client.h5.network.util;

import com.vmware.vim.binding.vim.host.NetworkPolicy;
import com.vmware.vim.binding.vim.host.VirtualSwitch;
import com.vmware.vsphere.client.h5.network.host.pnic.PnicParser;
import com.vmware.vsphere.client.h5.network.host.pnic.model.HostPnicDetailsData;
import com.vmware.vsphere.client.h5.network.model.NetworkPolicyData;

public class NetworkPolicyUtil {

   /*
    * Merges vswitch and portgroup security policies data.
    *
    * If the security policy is overridden its portgroup value is used, otherwise vswitch policy is
    * used.
    */
   public static NetworkPolicyData.SecurityPolicies getSecurityPolicies(
         NetworkPolicy vSwitchNetworkPolicy, NetworkPolicy portgroupNetworkPolicy) {
      // Each of the three flags is set before its value, because the choice of value reads the
      // flag. When the port group has no security policy at all, every flag is false.
      NetworkPolicyData.SecurityPolicies securityPolicies =
            new NetworkPolicyData.SecurityPolicies();
      boolean isPortgroupSecurityPolicyDefined =
            portgroupNetworkPolicy != null && portgroupNetworkPolicy.security != null;
      boolean isVSwitchSecurityPolicyDefined =
            vSwitchNetworkPolicy != null && vSwitchNetworkPolicy.security != null;
      securityPolicies.isPromiscuousModeOverriden =
            isPortgroupSecurityPolicyDefined
                  && portgroupNetworkPolicy.security.allowPromiscuous != null;
      // Falls back to the switch setting, or to false when the switch has no security policy. For
      // example, a port group allowPromiscuous of null with a switch value of true gives a false
      // flag and a true value.
      securityPolicies.allowPromiscuousMode =
            securityPolicies.isPromiscuousModeOverriden
                  ? portgroupNetworkPolicy.security.allowPromiscuous
                  : isVSwitchSecurityPolicyDefined
                        && vSwitchNetworkPolicy.security.allowPromiscuous;
      securityPolicies.isForgedTransmitsOverriden =
            isPortgroupSecurityPolicyDefined
                  && portgroupNetworkPolicy.security.forgedTransmits != null;
      securityPolicies.forgedTransmits =
            securityPolicies.isForgedTransmitsOverriden
                  ? portgroupNetworkPolicy.security.forgedTransmits
                  : isVSwitchSecurityPolicyDefined
                        && vSwitchNetworkPolicy.security.forgedTransmits;
      securityPolicies.isMacChangesOverriden =
            isPortgroupSecurityPolicyDefined && portgroupNetworkPolicy.security.macChanges != null;
      securityPolicies.macChanges =
            securityPolicies.isMacChangesOverriden ? portgroupNetworkPolicy.security.macChanges
                  : isVSwitchSecurityPolicyDefined && vSwitchNetworkPolicy.security.macChanges;
      return securityPolicies;
   }

   /**
    * The whole shaping policy comes from one source. The port group's policy is used if its
    * enabled field is non-null, otherwise the switch's policy under the same test, otherwise the
    * defaults. A port group shaping policy whose enabled is null is ignored entirely, even when
    * its bandwidth fields are set.
    */
   public static NetworkPolicyData.TrafficShapingPolicies getTrafficShapingPolicies(
         NetworkPolicy vSwitchNetworkPolicy, NetworkPolicy porgroupNetworkPolicy) {
      NetworkPolicyData.TrafficShapingPolicies trafficShapingPolicies =
            new NetworkPolicyData.TrafficShapingPolicies();
      // portgroup shapingPolicy should override the vswitch one is not null
      if (porgroupNetworkPolicy != null
            && isTrafficShapingPolicyDefined(porgroupNetworkPolicy.shapingPolicy)) {
         // Only this branch marks the result as overridden.
         setTrafficShapingPolicy(trafficShapingPolicies, porgroupNetworkPolicy.shapingPolicy, true);
      } else if (vSwitchNetworkPolicy != null
            && isTrafficShapingPolicyDefined(vSwitchNetworkPolicy.shapingPolicy)) {
         setTrafficShapingPolicy(trafficShapingPolicies, vSwitchNetworkPolicy.shapingPolicy, false);
      } else { // when none is available return defaults turned off
         trafficShapingPolicies.overridden = false;
         trafficShapingPolicies.enabled = false;
         // These defaults are already in the scaled units that setTrafficShapingPolicy produces,
         // so 100000 and 102400 match unscaled values of 100000000 and 104857600.
         trafficShapingPolicies.averageBandwidth = 100000L;
         trafficShapingPolicies.peakBandwidth = 100000L;
         trafficShapingPolicies.burstSize = 102400L;
      }
      return trafficShapingPolicies;
   }

   /*
    * Returns nicTeamingPolicy based on portgroup teaming policy. If the teaming portgroup policy is
    * null, the vswitch policy is used, if both policies are null null is returned.
    */
   private static String getLoadBalancing(NetworkPolicy vSwitchPolicy,
         NetworkPolicy portgroupPolicy) {
      // Stays null when the port group sets no policy name and the switch has no teaming policy. A
      // switch teaming policy whose policy name is null also yields null.
      String loadBalancing = null;
      if (isLoadBalancingOverridden(portgroupPolicy)) {
         loadBalancing = portgroupPolicy.nicTeaming.policy;
      } else if (vSwitchPolicy != null && vSwitchPolicy.nicTeaming != null) {
         loadBalancing = vSwitchPolicy.nicTeaming.policy;
      }
      return loadBalancing;
   }

   /**
    * Builds the teaming section. The list of selectable load balancing policies is passed through
    * unchanged, and each teaming setting is resolved port group first. The physical NIC entries
    * are built from the host NIC details, the resolved nic order policy and the switch.
    */
   public static NetworkPolicyData.TeamingAndFailover getTeamingAndFailoverPolicies(
         NetworkPolicy vSwitchPolicy, NetworkPolicy portgroupPolicy, VirtualSwitch virtualSwitch,
         String[] networkLoadBalancingPolicies, HostPnicDetailsData hostPnicDetailsData) {
      NetworkPolicyData.TeamingAndFailover teamingAndFailover =
            new NetworkPolicyData.TeamingAndFailover();

      teamingAndFailover.nicTeamingPolicy = networkLoadBalancingPolicies;

      teamingAndFailover.loadBalancingOverridden = isLoadBalancingOverridden(portgroupPolicy);
      teamingAndFailover.loadBalancing = getLoadBalancing(vSwitchPolicy, portgroupPolicy);
      teamingAndFailover.failureDetectionOverridden = isFailureDetectionOverridden(portgroupPolicy);
      teamingAndFailover.checkBeacon = getFailureDetection(vSwitchPolicy, portgroupPolicy);
      teamingAndFailover.notifySwitchesOverridden = isNotifySwitchesOverridden(portgroupPolicy);
      teamingAndFailover.notifySwitches = getNotifySwitches(vSwitchPolicy, portgroupPolicy);
      teamingAndFailover.failbackOverridden =  isRollingOrderOverridden(portgroupPolicy);
      teamingAndFailover.rollingOrder = getRollingOrder(vSwitchPolicy, portgroupPolicy);
      teamingAndFailover.failoverOrderOverridden = NetworkUtil.isNicOrderOverridden(portgroupPolicy);
      // NetworkUtil.getNicOrder takes the port group policy first, which is the reverse of the
      // argument order used by the helpers in this class.
      NetworkPolicy.NicOrderPolicy nicOrderPolicy =
            NetworkUtil.getNicOrder(portgroupPolicy, vSwitchPolicy);
      teamingAndFailover.pnics =
            PnicParser.getPnicWithDetails(hostPnicDetailsData, nicOrderPolicy, virtualSwitch);

      return teamingAndFailover;
   }

   /**
    * Copies the chosen shaping policy, scaling bandwidths down by 1000 and burst size by 1024 with
    * integer division. For example, an averageBandwidth of 1500999 becomes 1500 and a burstSize of
    * 2048 becomes 2. A null field gets the same default that is used when no policy is defined.
    */
   private static void setTrafficShapingPolicy(
         NetworkPolicyData.TrafficShapingPolicies trafficShapingPolicies,
         NetworkPolicy.TrafficShapingPolicy policy, boolean isOverriden) {
      trafficShapingPolicies.enabled = policy.enabled;
      trafficShapingPolicies.overridden = isOverriden;
      trafficShapingPolicies.averageBandwidth =
            policy.averageBandwidth != null ? policy.averageBandwidth / 1000
                  : 100000L;
      trafficShapingPolicies.peakBandwidth =
            policy.peakBandwidth != null ? policy.peakBandwidth / 1000
                  : 100000L;
      trafficShapingPolicies.burstSize =
            policy.burstSize != null ? policy.burstSize / 1024
                  : 102400L;
   }

   /**
    * A policy counts as defined only when enabled is non-null; its other fields are not checked.
    */
   private static boolean isTrafficShapingPolicyDefined(
         NetworkPolicy.TrafficShapingPolicy shapingPolicy) {
      return shapingPolicy != null && shapingPolicy.enabled != null;
   }

   private static boolean isLoadBalancingOverridden(NetworkPolicy portgroupPolicy) {
      return portgroupPolicy != null && portgroupPolicy.nicTeaming != null
            && portgroupPolicy.nicTeaming.policy != null;
   }

   private static boolean isFailureDetectionOverridden(NetworkPolicy portgroupPolicy) {
      // failureCriteria is tested before checkBeacon, so a port group teaming policy without
      // failure criteria counts as not overridden instead of being dereferenced.
      return portgroupPolicy != null && portgroupPolicy.nicTeaming != null
            && portgroupPolicy.nicTeaming.failureCriteria != null
            && portgroupPolicy.nicTeaming.failureCriteria.checkBeacon != null;
   }

   private static boolean isNotifySwitchesOverridden(NetworkPolicy portgroupPolicy) {
      return portgroupPolicy != null && portgroupPolicy.nicTeaming != null
            && portgroupPolicy.nicTeaming.notifySwitches != null;
   }

   private static boolean isRollingOrderOverridden(NetworkPolicy portgroupPolicy) {
      return portgroupPolicy != null && portgroupPolicy.nicTeaming != null
            && portgroupPolicy.nicTeaming.rollingOrder != null;
   }

   /**
    * getRollingOrder, getNotifySwitches and getFailureDetection all follow one order: the port
    * group value if it is overridden, then the switch value if it is non-null, then false.
    */
   private static boolean getRollingOrder(NetworkPolicy vSwitchPolicy,
         NetworkPolicy portgroupPolicy) {
      if (isRollingOrderOverridden(portgroupPolicy)) {
         return portgroupPolicy.nicTeaming.rollingOrder;
      } else if (vSwitchPolicy != null && vSwitchPolicy.nicTeaming != null
            && vSwitchPolicy.nicTeaming.rollingOrder != null) {
         return vSwitchPolicy.nicTeaming.rollingOrder;
      }
      return false;
   }

   private static boolean getNotifySwitches(NetworkPolicy vSwitchPolicy,
         NetworkPolicy portgroupPolicy) {
      if (isNotifySwitchesOverridden(portgroupPolicy)) {
         return portgroupPolicy.nicTeaming.notifySwitches;
      } else if (vSwitchPolicy != null && vSwitchPolicy.nicTeaming != null
            && vSwitchPolicy.nicTeaming.notifySwitches != null) {
         return vSwitchPolicy.nicTeaming.notifySwitches;
      }
      return false;
   }

   private static boolean getFailureDetection(NetworkPolicy vSwitchPolicy,
         NetworkPolicy portgroupPolicy) {
      if (isFailureDetectionOverridden(portgroupPolicy)) {
         return portgroupPolicy.nicTeaming.failureCriteria.checkBeacon;
      } else if (vSwitchPolicy != null && vSwitchPolicy.nicTeaming != null
            && vSwitchPolicy.nicTeaming.failureCriteria != null
            && vSwitchPolicy.nicTeaming.failureCriteria.checkBeacon != null) {
         return vSwitchPolicy.nicTeaming.failureCriteria.checkBeacon;
      }
      return false;
   }
}

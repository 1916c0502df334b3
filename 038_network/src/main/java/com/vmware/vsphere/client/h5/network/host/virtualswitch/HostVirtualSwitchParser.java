package com.vmware.vsphere.client.h5.network.host.virtualswitch;

import com.vmware.vim.binding.vim.host.NetworkPolicy;
import com.vmware.vim.binding.vim.host.VirtualSwitch;
import com.vmware.vsphere.client.dvpg.api.HostNetworkDetailsData;
import com.vmware.vsphere.client.h5.network.HostPortUtil;
import com.vmware.vsphere.client.h5.network.host.virtualswitch.model.EditStandardSwitchData;
import com.vmware.vsphere.client.h5.network.host.virtualswitch.model.EditStandardSwitchDialogData;
import com.vmware.vsphere.client.h5.network.host.virtualswitch.model.HostVirtualStandardSwitchData;
import com.vmware.vsphere.client.h5.network.host.virtualswitch.model.HostVirtualSwitchPoliciesData;
import com.vmware.vsphere.client.h5.network.host.virtualswitch.model.StandardSwitchPropertiesData;
import com.vmware.vsphere.client.h5.network.host.virtualswitch.spec.VirtualSwitchIdSpec;
import com.vmware.vsphere.client.h5.network.model.NetworkPolicyData;
import com.vmware.vsphere.client.h5.network.util.NetworkPolicyUtil;
import com.vmware.vsphere.client.h5.network.util.NetworkUtil;
import com.vmware.vsphere.client.modules.api.network.HostNetworkCapability;

import org.apache.commons.lang.Validate;

/**
 * Static helpers converting between host VirtualSwitch objects and the standard switch dialog and
 * view models.
 */
public class HostVirtualSwitchParser {

   /**
    * Builds the data object that is used by the Edit vss dialog
    *
    * @param data - the data object from which the edit StandardSwitch dialog data object would be generated
    * @param switchIdSpec - spec holding the information that allows for identification of the standard switch
    */
   public static EditStandardSwitchDialogData getEditDialogData(
         EditStandardSwitchData data, VirtualSwitchIdSpec switchIdSpec) {
      // Without pnic details, an empty dialog object is returned, never null.
      EditStandardSwitchDialogData dialogData = new EditStandardSwitchDialogData();
      if (data == null || data.hostPnicDetailsData == null) {
         return dialogData;
      }

      VirtualSwitch virtualSwitch = getVirtualSwitch(data.hostPnicDetailsData.vSwitches, switchIdSpec);

      // propertiesData is null when no switch matches the id spec, and the policy fields then stay
      // unset.
      dialogData.propertiesData = buildVirtualSwitchProperties(data.hostNetworkCapability, virtualSwitch);
      if (virtualSwitch != null && virtualSwitch.spec != null) {
         dialogData.securityPolicies = NetworkPolicyUtil.getSecurityPolicies(virtualSwitch.spec.policy, null);
         dialogData.trafficShapingPolicies = NetworkPolicyUtil.getTrafficShapingPolicies(virtualSwitch.spec.policy,
               null);
         dialogData.teamingAndFailover = NetworkPolicyUtil.getTeamingAndFailoverPolicies(virtualSwitch.spec.policy,
               null, virtualSwitch, data.nicTeamingPolicy, data.hostPnicDetailsData);
      }

      // numberOfPorts is set only for hosts whose capability reports no proxy switch auto-scale,
      // so hostNetworkCapability is non-null here.
      if (dialogData.propertiesData != null && dialogData.propertiesData.numberOfPorts != null) {
         // Calculate the available number of ports
         dialogData.propertiesData.showRestartWarning = data.hostNetworkCapability.vssPortChangeRebootRequired;
         dialogData.propertiesData.availableNumberOfPorts = HostPortUtil
               .calculateAvailablePortsCountByNetworkInfo(data.hostNetworkCapability,
                     data.hostPnicDetailsData.vSwitches, data.proxySwitches);
      }

      return dialogData;
   }

   /**
    * Builds the properties of the virtual switch identified by the switchIdSpec
    */
   public static StandardSwitchPropertiesData getPropertiesViewData(HostVirtualStandardSwitchData data,
         VirtualSwitchIdSpec switchIdSpec) {
      if (data != null) {
         VirtualSwitch virtualSwitch = getVirtualSwitch(data.standardSwitches, switchIdSpec);
         return buildVirtualSwitchProperties(data.hostNetworkCapability, virtualSwitch);
      }
      return null;
   }

   /***
    * Retrieve the port policy according the switchIdSpec spec
    */
   public static HostNetworkDetailsData.PortPolicy getPoliciesViewData(HostVirtualSwitchPoliciesData data,
         VirtualSwitchIdSpec switchIdSpec) {
      if (data == null) {
         return null;
      }
      // Returns the first match. Unlike getVirtualSwitch, this requires non-null standardSwitches
      // and switchIdSpec.
      for (VirtualSwitch standardSwitch : data.standardSwitches) {
         if (switchIdSpec.match(standardSwitch)) {
            return NetworkUtil.getPortPolicy(standardSwitch, data.pnics);
         }
      }

      return null;
   }

   /**
    * Applies the properties and policies that are supported by editing the vss to the spec of the given switch
    *
    * @param virtualSwitch contains the vss data, cannot be null
    * @param dialogData contains the updated properties and policies of the vss, cannot be null, none of its
    *           properties and policies can be null.
    */
   public static VirtualSwitch.Specification buildVSwitchSpec(VirtualSwitch virtualSwitch,
         EditStandardSwitchDialogData dialogData) {
      // Throws IllegalArgumentException before any field is touched, so a rejected call never
      // leaves the spec half edited.
      Validate.notNull(virtualSwitch);
      Validate.notNull(virtualSwitch.spec);
      Validate.notNull(dialogData);
      Validate.notNull(dialogData.propertiesData);
      Validate.notNull(dialogData.securityPolicies);
      Validate.notNull(dialogData.trafficShapingPolicies);
      Validate.notNull(dialogData.teamingAndFailover);

      // Order does not matter: each step writes separate fields, and each creates missing policy
      // objects itself.
      updateGeneralProperties(virtualSwitch.spec, dialogData);
      updateSecurityPolicy(virtualSwitch.spec, dialogData.securityPolicies);
      updateTrafficShapingPolicy(virtualSwitch.spec, dialogData.trafficShapingPolicies);
      updateTeamingAndFailoverPolicy(virtualSwitch.spec, dialogData.teamingAndFailover);

      // Returns the same spec object it edited, not a copy.
      return virtualSwitch.spec;
   }

   /**
    * Updates the security policy of the vss spec
    */
   private static void updateSecurityPolicy(VirtualSwitch.Specification spec,
         NetworkPolicyData.SecurityPolicies securityPolicy) {
      // Missing policy objects are created so a spec without them can still be filled.
      if (spec.policy == null) {
         spec.policy = new NetworkPolicy();
      }
      if (spec.policy.security == null) {
         spec.policy.security = new NetworkPolicy.SecurityPolicy();
      }
      spec.policy.security.allowPromiscuous = securityPolicy.allowPromiscuousMode;
      spec.policy.security.macChanges = securityPolicy.macChanges;
      spec.policy.security.forgedTransmits = securityPolicy.forgedTransmits;
   }

   private static void updateTrafficShapingPolicy(VirtualSwitch.Specification spec,
         NetworkPolicyData.TrafficShapingPolicies trafficShapingPolocy) {
      if (spec.policy == null) {
         spec.policy = new NetworkPolicy();
      }
      if (spec.policy.shapingPolicy == null) {
         spec.policy.shapingPolicy = new NetworkPolicy.TrafficShapingPolicy();
      }

      spec.policy.shapingPolicy.enabled = trafficShapingPolocy.enabled;

      // When disabled, the bandwidth and burst values already in the spec are left unchanged. For
      // example, an average of 1000 Kbit becomes 1,000,000 bits and a burst of 100 KB becomes
      // 102,400 bytes. The long literals make each multiply run in long.
      if (trafficShapingPolocy.enabled) {
         // UI defines the traffic shaping values in Kbits. Backend expects bits.
         spec.policy.shapingPolicy.averageBandwidth = trafficShapingPolocy.averageBandwidth * 1000L;
         spec.policy.shapingPolicy.peakBandwidth = trafficShapingPolocy.peakBandwidth * 1000L;

         // UI defines the burst size values in KBytes. Backend expects Bytes.
         spec.policy.shapingPolicy.burstSize = trafficShapingPolocy.burstSize * 1024L;
      }
   }

   /**
    * Updates the MTU and, if set, the number of ports of the vss spec
    */
   private static void updateGeneralProperties(final VirtualSwitch.Specification spec,
         final EditStandardSwitchDialogData dialogData) {
      // MTU is always overwritten. numPorts changes only when the dialog carries a value, so
      // otherwise the switch keeps its current count.
      spec.mtu = dialogData.propertiesData.mtu;
      if (dialogData.propertiesData.numberOfPorts != null) {
         spec.numPorts = dialogData.propertiesData.numberOfPorts;
      }
   }

   /**
    * Constructs the backend DTO for the policy that is responsible for Teaming and failover
    */
   private static void updateTeamingAndFailoverPolicy(VirtualSwitch.Specification spec,
         NetworkPolicyData.TeamingAndFailover teamingAndFailover) {
      if (spec.policy == null) {
         spec.policy = new NetworkPolicy();
      }
      if (spec.policy.nicTeaming == null) {
         spec.policy.nicTeaming = new NetworkPolicy.NicTeamingPolicy();
      }
      if (spec.policy.nicTeaming.failureCriteria == null) {
         spec.policy.nicTeaming.failureCriteria = new NetworkPolicy.NicFailureCriteria();
      }
      // Active and standby lists are replaced together, and only when pnics is given; otherwise
      // the existing NIC order stays. Both lists must be non-null.
      if (teamingAndFailover.pnics != null) {
         if (spec.policy.nicTeaming.nicOrder == null) {
            spec.policy.nicTeaming.nicOrder = new NetworkPolicy.NicOrderPolicy();
         }
         spec.policy.nicTeaming.nicOrder.activeNic = teamingAndFailover.pnics.active.toArray(new String[0]);
         spec.policy.nicTeaming.nicOrder.standbyNic = teamingAndFailover.pnics.standby.toArray(new String[0]);
      }
      // Copied as given, with no null check.
      spec.policy.nicTeaming.policy = teamingAndFailover.loadBalancing;
      spec.policy.nicTeaming.rollingOrder = teamingAndFailover.rollingOrder;
      spec.policy.nicTeaming.notifySwitches = teamingAndFailover.notifySwitches;
      spec.policy.nicTeaming.failureCriteria.checkBeacon = teamingAndFailover.checkBeacon;
   }

   private static StandardSwitchPropertiesData buildVirtualSwitchProperties(HostNetworkCapability hostNetworkCapability,
         VirtualSwitch standardSwitch) {

      StandardSwitchPropertiesData result = null;
      if (standardSwitch != null) {
         // Counts as an older host only when capability is known and reports no proxy switch
         // auto-scale. With null capability, no port count is shown.
         boolean hostVersionBefore55 = hostNetworkCapability != null
               && !hostNetworkCapability.proxySwitchAutoScaleSupported;

         result = new StandardSwitchPropertiesData();
         result.name = standardSwitch.name;
         result.mtu = standardSwitch.mtu;
         if (hostVersionBefore55) {
            result.numberOfPorts = standardSwitch.spec.numPorts;
            // Flags a restart warning when the running port count differs from the configured one.
            // standardSwitch.spec must be non-null here.
            result.showRestartWarning = standardSwitch.numPorts != standardSwitch.spec.numPorts;
         }
      }

      return result;
   }

   /**
    * Retrieve the virtualSwitch according the vSwitchIdSpec spec
    */
   private static VirtualSwitch getVirtualSwitch(VirtualSwitch[] virtualSwitches, VirtualSwitchIdSpec vSwitchIdSpec) {
      // A null array or id spec yields null; otherwise the first matching switch wins.
      if (virtualSwitches == null || vSwitchIdSpec == null) {
         return null;
      }
      for (VirtualSwitch virtualSwitch : virtualSwitches) {
         if (vSwitchIdSpec.match(virtualSwitch)) {
            return virtualSwitch;
         }
      }
      return null;
   }
}

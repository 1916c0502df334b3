/*
 * Turns a host's standard-switch port group data into client view models. One model holds port
 * details: label, VLAN and port policy. The other is edit-dialog data: properties plus security,
 * traffic-shaping and teaming policies. A port group is found by key or name, its standard switch
 * is resolved from the switch name in the port group spec, and the switch, physical NICs, spec
 * policy and computed policy are handed to NetworkUtil.getPortPolicy. The detail getters throw
 * IllegalStateException when nothing matches, while the edit-dialog builder returns null instead.
 */
package com.vmware.vsphere.client.h5.network.host.portgroup;

import com.vmware.vim.binding.vim.host.NetworkInfo;
import com.vmware.vim.binding.vim.host.NetworkPolicy;
import com.vmware.vim.binding.vim.host.PhysicalNic;
import com.vmware.vim.binding.vim.host.PortGroup;
import com.vmware.vim.binding.vim.host.VirtualSwitch;
import com.vmware.vsphere.client.dvpg.api.HostNetworkDetailsData;
import com.vmware.vsphere.client.h5.network.VlanUtil;
import com.vmware.vsphere.client.h5.network.host.portgroup.model.EditPortgroupDialogData;
import com.vmware.vsphere.client.h5.network.host.portgroup.model.PortgroupDetailsData;
import com.vmware.vsphere.client.h5.network.host.virtualswitch.model.HostVirtualSwitchPortGroupData;
import com.vmware.vsphere.client.h5.network.util.NetworkPolicyUtil;
import com.vmware.vsphere.client.h5.network.util.NetworkStringUtil;
import com.vmware.vsphere.client.h5.network.util.NetworkUtil;
import com.vmware.vsphere.client.network.switchdiagram.api.spec.StandardNetworkSpec;

import org.apache.commons.lang.Validate;
import org.apache.commons.lang3.ArrayUtils;

public class PortGroupParser {

   /**
    * Builds PortGroupDetailsData for a Host related to a PortGroup by a given portGroup key
    */
   public static HostNetworkDetailsData getPortGroupDetails(HostVirtualSwitchPortGroupData portGroupsData,
         String portGroupKey) {

      // The key lookup skips null entries and returns null for a null key or an empty array, and a
      // null result takes the throwing branch below.
      PortGroup portGroup = getPortGroupByKey(portGroupKey, portGroupsData.portGroups);
      if (portGroup != null) {
         return buildPortGroupDetailsData(portGroupsData, portGroup);
      } else {
         // The localized message takes the key that was searched for as its argument, so the error
         // names the missing port group.
         throw new IllegalStateException(NetworkStringUtil.getString(
               "PortGroupParser.missingPortGroupMessage", portGroupKey));
      }
   }

   /**
    * Builds PortGroupDetailsData for a Host related to a PortGroup by a given portGroup name
    */
   public static HostNetworkDetailsData getPortGroupDetailsByName(HostVirtualSwitchPortGroupData portGroupsData,
         String portGroupName) {

      // Same flow as the key-based getter, but the lookup below compares spec names.
      PortGroup portGroup = getPortGroupByName(portGroupsData.portGroups, portGroupName);
      if (portGroup != null) {
         return buildPortGroupDetailsData(portGroupsData, portGroup);
      } else {
         throw new IllegalStateException(NetworkStringUtil.getString(
               "PortGroupParser.missingPortGroupMessage", portGroupName));
      }
   }

   /**
    * Retrieves the portGroup with the passed name
    */
   public static PortGroup getPortGroupByName(PortGroup[] portGroups, String portGroupName) {
      if (portGroups != null) {
         for (PortGroup portGroup : portGroups) {
            // Every entry must have a non-null spec and spec name for this comparison; the first
            // match wins, and a null portGroupName matches nothing because String.equals(null) is
            // false.
            if (portGroup.spec.name.equals(portGroupName)) {
               return portGroup;
            }
         }
      }

      return null;
   }

   /**
    *  Computes port Policy for a given Host NetworkInfo and Port Group
    */
   public static HostNetworkDetailsData.PortPolicy getPortPolicy(PortGroup portGroup, NetworkInfo networkInfo) {
      // Returns null when either input is null; otherwise the switch is found by the spec's switch
      // name among networkInfo.vswitch and paired with the host's physical NICs from
      // networkInfo.pnic.
      if (portGroup != null && networkInfo != null) {
         VirtualSwitch virtualSwitch = NetworkUtil.getVswitchByName(
               portGroup.spec.vswitchName, networkInfo.vswitch);
         return getPortPolicy(portGroup, virtualSwitch, networkInfo.pnic);
      }
      return null;
   }

   /**
    * Creates {@link EditPortgroupDialogData} form {@link PortgroupDetailsData}
    */
   public static EditPortgroupDialogData createEditPortgroupDialogData(String portgroupKey,
         PortgroupDetailsData portgroupDetailsData) {
      PortGroup portgroup = null;
      VirtualSwitch vSwitch = null;

      // When portgroupDetailsData is null, portgroup stays null and the method returns null below,
      // so every later read of portgroupDetailsData is on a non-null object.
      if (portgroupDetailsData != null) {
         portgroup = NetworkUtil.getPortgroupByKey(portgroupKey, portgroupDetailsData.portgroups);
      }

      if (portgroup == null) {
         return null;
      }

      // Without pnic details vSwitch stays null and is passed as null to the teaming and failover
      // builder.
      if (portgroupDetailsData.hostPnicDetailsData != null) {
         vSwitch = NetworkUtil.getVswitchByName(portgroup.spec.vswitchName, portgroupDetailsData.hostPnicDetailsData.vSwitches);
      }

      // Runs after the lookup and before any policy is read; Validate.notNull throws
      // IllegalArgumentException if the spec, spec policy or computed policy is missing.
      validatePortgroupRequiredFields(portgroup);

      EditPortgroupDialogData result = new EditPortgroupDialogData();

      result.properties = buildEditPortgroupDialogPropertiesData(portgroup, portgroupDetailsData.portgroups,
            portgroupDetailsData.standardNetworkSpec);

      // Each policy group is built from both the computed policy and the port group's own spec
      // policy.
      result.securityPolicies = NetworkPolicyUtil.getSecurityPolicies(
            portgroup.computedPolicy, portgroup.spec.policy);
      result.trafficShapingPolicies = NetworkPolicyUtil.getTrafficShapingPolicies(
            portgroup.computedPolicy, portgroup.spec.policy);
      result.teamingAndFailover = NetworkPolicyUtil.getTeamingAndFailoverPolicies(
            portgroup.computedPolicy, portgroup.spec.policy, vSwitch,
            portgroupDetailsData.nicTeamingPolicy, portgroupDetailsData.hostPnicDetailsData);

      return result;
   }

   /**
    * Builds PortGroupDetailsData for a Host related to a PortGroup
    */
   private static HostNetworkDetailsData buildPortGroupDetailsData(
         HostVirtualSwitchPortGroupData portGroupsData, PortGroup portGroup) {
      HostNetworkDetailsData portGroupData = new HostNetworkDetailsData();

      portGroupData.networkLabel = portGroup.spec.name;
      portGroupData.vlanId = portGroup.spec.vlanId;

      // Set unconditionally for port groups built through this path.
      portGroupData.showVlanId = true;

      // Unlike the public getPortPolicy, the switch comes from portGroupsData.standardSwitches,
      // and the NICs come from portGroupsData.pnics.
      VirtualSwitch virtualSwitch = NetworkUtil.getVswitchByName(portGroup.spec.vswitchName,
            portGroupsData.standardSwitches);

      portGroupData.portPolicy = getPortPolicy(portGroup, virtualSwitch,
            portGroupsData.pnics);

      return portGroupData;
   }

   private static void validatePortgroupRequiredFields(PortGroup portgroup) {
      Validate.notNull(portgroup);
      Validate.notNull(portgroup.spec);
      Validate.notNull(portgroup.spec.policy);
      Validate.notNull(portgroup.computedPolicy);
   }

   private static EditPortgroupDialogData.Properties buildEditPortgroupDialogPropertiesData(
         PortGroup portgroup, PortGroup[] portgroups,
         StandardNetworkSpec[] standardNetworkSpecs) {
      EditPortgroupDialogData.Properties properties = new EditPortgroupDialogData.Properties();
      properties.portgroupName = portgroup.spec.name;
      // The second copy keeps the name as it was loaded, so a rename entered in the dialog can be
      // compared against it.
      properties.oldPortgroupName = portgroup.spec.name; // mapped twice - used for further comparison
      properties.vswitchName = portgroup.spec.vswitchName;
      properties.portgroupVlanId = portgroup.spec.vlanId;
      // Derived from every port group in the details data, not only the one being edited.
      properties.hostVlanIds = VlanUtil.getAvailableVlanIds(portgroups);
      properties.vmCount = getNetworkVmsCount(portgroup.spec.name, standardNetworkSpecs);

      return properties;
   }

   /**
    * Scans all specs with no early exit, so when several share the name the last count wins, for
    * example specs A:3, B:5, A:7 with name A gives 7. Returns 0 for a null name, a null or empty
    * array, or no match.
    */
   private static int getNetworkVmsCount(String portgroupName,
         StandardNetworkSpec[] standardNetworkSpecs) {
      int vmCount = 0;

      if(portgroupName == null || ArrayUtils.isEmpty(standardNetworkSpecs)) {
         return vmCount;
      }

      for (StandardNetworkSpec networkSpec : standardNetworkSpecs) {
         if (portgroupName.equals(networkSpec.name)) {
            vmCount = networkSpec.vmCount;
         }
      }
      return vmCount;
   }

   /**
    * Retrives the PortGroup from Host portgroups array by a given portgroup key
    */
   private static PortGroup getPortGroupByKey(String portGroupKey, PortGroup[] portGroups) {

      if (!ArrayUtils.isEmpty(portGroups) && portGroupKey != null) {
         for (PortGroup portGroup: portGroups) {
            if (portGroup != null && portGroupKey.equals(portGroup.key)) {
               return portGroup;
            }
         }
      }

      return null;
   }

   /**
    * Computes the port Policy of a port group for the given switch and physical NICs
    */
   private static HostNetworkDetailsData.PortPolicy getPortPolicy(PortGroup portGroup,
         VirtualSwitch vSwitch, PhysicalNic[] pnics) {
      // Requires portGroup.spec to be non-null; both the configured and the computed policy go to
      // the shared utility.
      NetworkPolicy specPolicy = portGroup.spec.policy;
      NetworkPolicy computedPolicy = portGroup.computedPolicy;

      return NetworkUtil.getPortPolicy(vSwitch, pnics, specPolicy, computedPolicy);
   }
}

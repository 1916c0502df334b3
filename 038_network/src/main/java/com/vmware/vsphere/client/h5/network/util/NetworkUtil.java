package com.vmware.vsphere.client.h5.network.util;

import com.vmware.vim.binding.vim.NumericRange;
import com.vmware.vim.binding.vim.dvs.HostDistributedVirtualSwitchManager.NetworkResourcePoolKey;
import com.vmware.vim.binding.vim.dvs.VmwareDistributedVirtualSwitch.PvlanMapEntry;
import com.vmware.vim.binding.vim.dvs.VmwareDistributedVirtualSwitch.PvlanPortType;
import com.vmware.vim.binding.vim.dvs.VmwareDistributedVirtualSwitch.PvlanSpec;
import com.vmware.vim.binding.vim.dvs.VmwareDistributedVirtualSwitch.TrunkVlanSpec;
import com.vmware.vim.binding.vim.dvs.VmwareDistributedVirtualSwitch.VlanIdSpec;
import com.vmware.vim.binding.vim.dvs.VmwareDistributedVirtualSwitch.VlanSpec;
import com.vmware.vim.binding.vim.host.NetStackInstance;
import com.vmware.vim.binding.vim.host.NetStackInstance.SystemStackKey;
import com.vmware.vim.binding.vim.host.NetworkInfo;
import com.vmware.vim.binding.vim.host.NetworkPolicy;
import com.vmware.vim.binding.vim.host.NetworkPolicy.NicOrderPolicy;
import com.vmware.vim.binding.vim.host.NetworkPolicy.NicTeamingPolicy;
import com.vmware.vim.binding.vim.host.NetworkPolicy.SecurityPolicy;
import com.vmware.vim.binding.vim.host.NetworkPolicy.TrafficShapingPolicy;
import com.vmware.vim.binding.vim.host.OpaqueSwitch;
import com.vmware.vim.binding.vim.host.PhysicalNic;
import com.vmware.vim.binding.vim.host.PortGroup;
import com.vmware.vim.binding.vim.host.SriovInfo;
import com.vmware.vim.binding.vim.host.VirtualNic;
import com.vmware.vim.binding.vim.host.VirtualSwitch;
import com.vmware.vim.binding.vim.vm.device.VirtualDeviceOption;
import com.vmware.vim.binding.vim.vm.device.VirtualE1000;
import com.vmware.vim.binding.vim.vm.device.VirtualE1000e;
import com.vmware.vim.binding.vim.vm.device.VirtualEthernetCard;
import com.vmware.vim.binding.vim.vm.device.VirtualPCNet32;
import com.vmware.vim.binding.vim.vm.device.VirtualPCNet32Option;
import com.vmware.vim.binding.vim.vm.device.VirtualSriovEthernetCard;
import com.vmware.vim.binding.vim.vm.device.VirtualVmxnet;
import com.vmware.vim.binding.vim.vm.device.VirtualVmxnet2;
import com.vmware.vim.binding.vim.vm.device.VirtualVmxnet3;
import com.vmware.vise.data.ParameterSpec;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.data.query.util.QueryExecutor;
import com.vmware.vise.data.query.util.QuerySpecBuilder;
import com.vmware.vise.data.query.util.ResultUtil;
import com.vmware.vise.util.FormatUtil;
import com.vmware.vsphere.client.dvpg.api.HostNetworkDetailsData.PortPolicy;
import com.vmware.vsphere.client.dvpg.api.HostNetworkDetailsData.PortPolicy.Security;
import com.vmware.vsphere.client.dvpg.api.HostNetworkDetailsData.PortPolicy.TeamingAndFailover;
import com.vmware.vsphere.client.dvpg.api.HostNetworkDetailsData.PortPolicy.TrafficShaping;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Convenient utility with network scope related methods.
 */
public class NetworkUtil {

   private static final Log _logger = LogFactory.getLog(NetworkUtil.class);

   public static final long DEFAULT_BANDWIDTH = 100000L;

   // Maximum number of ports
   public static final int MAX_NUM_PORTS = 8192;

   // Burst size in bytes that can be sent out during the burst period. (100KB)
   public static final long DEFAULT_BURST_SIZE = 102400L;

   public static final String BASIC_LACP_SUPPORT = "singleLag";
   /**
    * @param vlanSpec
    * @param pvlanInfo
    * @return Vlan id based on the vlan format from the given vlanSpec
    */
   public static String getVlanIdBySpec(
      VlanSpec vlanSpec,
      PvlanMapEntry[] pvlanInfo) {

      if (vlanSpec == null) {
         return null;
      }

      String vlanId = null;
      String vlanType = NetworkStringUtil.getString("NetworkUtil.noVLAN");

      // check for PvlanSpec
      if (vlanSpec instanceof PvlanSpec) {
         // A PVLAN spec without map entries returns null, unlike the "no data" text returned for
         // other unresolvable specs.
         if (pvlanInfo == null) {
            // PVLAN info is missing
            return null;
         }
         PvlanSpec pVlanSpec = (PvlanSpec) vlanSpec;
         vlanId = getPvlanId(pVlanSpec, pvlanInfo);
         vlanType = NetworkStringUtil.getString("NetworkUtil.privateVLAN");
      } else if (vlanSpec instanceof TrunkVlanSpec) {
         vlanType = NetworkStringUtil.getString("NetworkUtil.vlanTrunk");
         TrunkVlanSpec vlanTrunkSpec = (TrunkVlanSpec) vlanSpec;
         // The trunk spec's range array must be non-null; formatVlanTrunkRange does not check it.
         vlanId = formatVlanTrunkRange(vlanTrunkSpec.vlanId);
      } else if (vlanSpec instanceof VlanIdSpec) {
         VlanIdSpec vlanIdSpec = (VlanIdSpec) vlanSpec;
         vlanType = NetworkStringUtil.getString("NetworkUtil.vlanAccess");
         vlanId = Integer.toString(vlanIdSpec.vlanId);
      }

      // Reached for an unrecognised VlanSpec subclass. A PvlanSpec with no matching map entry does
      // not land here, because getPvlanId returns "" rather than null.
      if (vlanId == null) {
         return NetworkStringUtil.getString("NetworkUtil.vlanNoData");
      }

      return NetworkStringUtil.getString("NetworkUtil.vlanIdFormat", vlanType,
         vlanId);
   }

   /**
    * @param pVlanSpec
    * @param privateVlanInfo
    * @return The private VLAN formated ID, or an empty string if no entry
    *         matches the secondary VLAN ID.
    */
   public static String getPvlanId(
      PvlanSpec pVlanSpec,
      PvlanMapEntry[] privateVlanInfo) {
      // privateVlanInfo must be non-null. The first entry whose secondary ID equals the spec's
      // pvlanId wins, and its port type may format as null if the type string is not recognised.
      for (PvlanMapEntry pvlan : privateVlanInfo) {
         if (pvlan.secondaryVlanId == pVlanSpec.pvlanId) {
            return NetworkStringUtil.getString(
               "NetworkUtil.privateVlanFormat",
               getPrivateVlanPortType(pvlan.pvlanType),
               Integer.toString(pvlan.primaryVlanId),
               Integer.toString(pvlan.secondaryVlanId));
         }
      }
      return "";
   }

   /**
    * Formats an array of vim.NumericRange objects
    * 
    * @param vlanTrunkRange
    *           Array of NumericRanges
    * @return String representation of provided vim.NumericRanges
    * 
    *         For example for input: <code>
    *           vlanTrunkRange = [[10, 15], [20, 30], [1,5]]</code>
    *           <br>
    *           The method returns the
    *           <code>"10-15, 20-30, 1-5"</code> string.
    */
   public static String formatVlanTrunkRange(NumericRange[] vlanTrunkRange) {

      StringBuilder sb = new StringBuilder();

      for (int i = 0; i < vlanTrunkRange.length; i++) {
         NumericRange range = vlanTrunkRange[i];

         // A null range leaves an empty slot but still gets a separator, so [[1,5], null, [7,7]]
         // formats as "1-5, , 7". Ranges keep their input order and are not sorted, and an empty
         // array gives "".
         if (range != null) {
            sb.append(range.start);
            // A single-value range such as [7,7] prints as "7" rather than "7-7".
            if (range.start != range.end) {
               sb.append(String.format("-%d", range.end));
            }
         }

         if (i < vlanTrunkRange.length - 1) {
            sb.append(", ");
         }
      }

      return sb.toString();
   }

   /**
    * Transforms String represenation of enumeration vim.dvs.PVLANPortType to
    * localized String.
    * 
    * @param portType
    *           String representation of enumeration vim.dvs.PVLANPortType
    */
   public static String getPrivateVlanPortType(String portType) {
      try {
         // valueOf throws IllegalArgumentException for an unknown name, which is mapped to null;
         // portType must not be null, since that exception is not caught.
         switch (PvlanPortType.valueOf(portType)) {
         case community:
            return NetworkStringUtil.getString("NetworkUtil.pVlan.community");
         case isolated:
            return NetworkStringUtil.getString("NetworkUtil.pVlan.isolated");
         case promiscuous:
            return NetworkStringUtil.getString("NetworkUtil.pVlan.promiscuous");
         }
      } catch (IllegalArgumentException e) {
         return null;
      }
      // Reached only for an enum constant that the switch does not list.
      return null;
   }

   /**
    * Request and return a single property from the platform. Any parameters that
    * must be provided with this request should be specified in the paramSpec
    * instance.
    *
    * @see com.vmware.vise.data.query.ParameterSpec
    * @param queryExecutor
    *           Reference to the QueryExecutor bean
    * @param querySpecBuilder
    *           Reference to the querySpecBuilder bean
    * @param mor
    *           The identifier of the object to query the property for
    * @param propertyName
    *           A single simple property name, this should never be a nested
    *           collection path
    * @param param
    *           Param or nested complex param that should be provided when
    *           querying the property
    * @return The value of the queried property
    * @throws Exception
    */
   @SuppressWarnings("unchecked")
   public static <T> T requestPropertyWithParam(
         QueryExecutor queryExecutor, QuerySpecBuilder querySpecBuilder,
         Object mor, String propertyName, Object param)
         throws Exception {
      ParameterSpec paramSpec = new ParameterSpec();
      paramSpec.propertyName = propertyName;
      paramSpec.parameter = param;

      QuerySpec qSpec = querySpecBuilder.buildQuerySpec(mor, new String[] {
         propertyName });

      // The builder was given exactly one property name, so index 0 is the spec for propertyName,
      // and the parameter must be attached there for the query to carry it.
      qSpec.resourceSpec.propertySpecs[0].parameters =
            new ParameterSpec[] { paramSpec };

      ResultSet results = queryExecutor.getData(qSpec);
      // A query error is only logged, not thrown; the method still looks for a value and returns
      // null when none came back.
      if (results != null && results.error != null) {
         _logger.error(String.format("Failed to retrieve property '%s': %s",
               propertyName, results.error.getMessage()), results.error);
      }

      // Only the first result item is read, and the value is taken from the first property whose
      // name matches exactly.
      if (results != null && results.items != null && results.items.length > 0
            && results.items[0].properties != null) {
         for (PropertyValue propValue : results.items[0].properties) {
            if (propertyName.equals(propValue.propertyName)) {
               // This cast is unchecked, so a type mismatch surfaces as a ClassCastException where
               // the caller assigns the result, not here.
               return (T) propValue.value;
            }
         }
      }

      return null;
   }

   /**
    * Searches in <code>vSwitches</code> for a virtual switch with a given name.
    *
    * @param vSwitchName
    *           Name of the VSwitch
    * @param vSwitches
    *           List of virtual switches
    * @return Found virtual switch if any and null otherwise.
    */
   public static VirtualSwitch getVswitchByName(
      String vSwitchName,
      VirtualSwitch[] vSwitches) {
      if (vSwitches == null || StringUtils.isEmpty(vSwitchName)) {
         return null;
      }

      for (VirtualSwitch vs : vSwitches) {
         // Switch names must be non-null; the first exact, case-sensitive match wins.
         if (vs.name.equals(vSwitchName)) {
            return vs;
         }
      }

      return null;
   }

   /**
    * Returns the list of physical nics that are attached to virtualSwitch
    *
    * @param vSwitch
    *           Virtual switch for searching attached physical nics
    * @param pnics
    *           List of physical nics on the host the switch belongs to
    * @return List of physical nics that are attached to vSwitch
    */
   public static List<PhysicalNic> getSwitchPnics(VirtualSwitch vSwitch,
         PhysicalNic[] pnics) {
      List<PhysicalNic> switchPnics = new ArrayList<PhysicalNic>();

      if (vSwitch == null || vSwitch.pnic == null || pnics == null) {
         return switchPnics;
      }

      // Copy pnics that are in the switch
      for (PhysicalNic pnic : pnics) {
         for (String pnicKey : vSwitch.pnic) {
            if (pnicKey.equals(pnic.key)) {
               switchPnics.add(pnic);
            }
         }
      }

      return switchPnics;
   }

   /**
    * Checks if the provided pNic is attached to a VSS
    *
    * @param pnic
    *           Physical nic to check attachment for
    * @param vSwitches
    *           List of virtual switches to search in
    * @return true if pnic is attached to a VSS and false otherwise
    */
   public static boolean isPnicAttachedToVss(PhysicalNic pnic,
         VirtualSwitch[] vSwitches) {
      if (pnic == null || vSwitches == null) {
         return false;
      }

      for (VirtualSwitch vSwitch : vSwitches) {
         // Switches with no pnic array are skipped; attachment is judged by pnic key.
         if (vSwitch.pnic != null) {
            for (String pnicKey : vSwitch.pnic) {
               if (pnicKey.equals(pnic.key)) {
                  return true;
               }
            }
         }
      }

      return false;
   }

   /**
    * Checks if the provided pNic is linked to an OVS
    *
    * @param pnic
    *           Physical nic to check attachment for
    * @param opaqueSwitches
    *           List of opaque switches to search in
    * @return true if <code>pnic</code> is attached to a OVS and false otherwise
    */
   public static boolean isPnicAttachedToOvs(PhysicalNic pnic,
         OpaqueSwitch[] opaqueSwitches) {
      if (pnic == null || opaqueSwitches == null) {
         return false;
      }

      for (OpaqueSwitch opaqueSwitch : opaqueSwitches) {
         // Switches with no pnic array are skipped; attachment is judged by pnic key.
         if (opaqueSwitch.pnic != null) {
            for (String pnicKey : opaqueSwitch.pnic) {
               if (pnicKey.equals(pnic.key)) {
                  return true;
               }
            }
         }
      }

      return false;
   }

   /**
    * @param networkInfo
    * @param virtualNicName
    * @return true when <code>virtualNicName</code> is the last management vnic
    *         on the given host represented by <code>networkInfo</code>.
    */
   public static boolean isLastManagementVmnic(NetworkInfo networkInfo, String virtualNicName) {
      VirtualNic[] defaultNetStackVnics = getDefaultNetStackVnics(networkInfo);
      // True only when exactly one vnic is on the default stack and its device name matches; a
      // host with no default-stack vnics gives false.
      return defaultNetStackVnics.length == 1
            && defaultNetStackVnics[0].getDevice().equals(virtualNicName);
   }

   /**
    * @param networkInfo
    * @return virtual nics from default TCP/IP stack.
    */
   public static VirtualNic[] getDefaultNetStackVnics(NetworkInfo networkInfo) {
      // networkInfo must be non-null.
      return getNetStackVnic(SystemStackKey.defaultTcpipStack.toString(),
            networkInfo.vnic, networkInfo.netStackInstance);
   }

   /**
    * @param netStackKey
    * @param virtualNics
    * @param netStackInstance
    * @return set of vnics that have the specified <code>netStackKey</code>,
    *         empty array otherwise.
    */
   public static VirtualNic[] getNetStackVnic(String netStackKey, VirtualNic[] virtualNics,
         NetStackInstance[] netStackInstance) {
      List<VirtualNic> netStackVnic = new ArrayList<VirtualNic>();
      // If the host does not have NetStack Instances or if any TCP/IP stack is
      // not configured then all Vnics belong to default stack.
      if (!ArrayUtils.isEmpty(netStackInstance)) {
         // virtualNics and each vnic's spec must be non-null on this path.
         for (VirtualNic vnic : virtualNics) {
            if (StringUtils.isNotEmpty(vnic.spec.netStackInstanceKey)) {
               if (vnic.spec.netStackInstanceKey.equals(netStackKey)) {
                  netStackVnic.add(vnic);
               }
            } else {
               // If there is no instance for the default stack specified, all
               // VMKNic's belong to the default stack
               if (netStackKey.equals(SystemStackKey.defaultTcpipStack.toString())) {
                  netStackVnic.add(vnic);
               }
            }
         }
      } else {
         if (netStackKey.equals(SystemStackKey.defaultTcpipStack.toString())) {
            // virtualNics must be non-null here, as Arrays.asList needs an array.
            netStackVnic = Arrays.asList(virtualNics);
         }
      }
      return netStackVnic.toArray(new VirtualNic[netStackVnic.size()]);

   }

   /**
    * @param vSwitchName
    * @param vnics
    * @param networkInfo
    * @return true if all vnics belong to vmkPortgroups of the virtual switch
    *         represented by <code>vSwitchName</code>. False otherwise.
    */
   public static boolean areAllVnicsBelongingTo(String vSwitchName,
         NetworkInfo networkInfo, VirtualNic[] vnics) {
      PortGroup[] vswitchPortgroups = getVswitchPortgroups(vSwitchName, networkInfo);
      // An empty vnics array gives true. An unknown switch name yields no port groups, so any
      // non-empty vnics array gives false.
      return areAllVnicsConnectedToPortgroups(vnics, vswitchPortgroups);
   }

   /**
    * @param portGroupName
    * @param virtualNics
    * @return vNic for the port group with the specified <code>portGroupName</code>
    *         from the virtualNics array or null if no such vNic
    *         is included in the <code>virtualNics</code>
    */
   public static VirtualNic getVirtualNicByPortGroupName(String portGroupName, VirtualNic[] virtualNics) {
      VirtualNic portGroupVirtualNic = null;

      if (portGroupName == null || virtualNics == null) {
         return portGroupVirtualNic;
      }

      for (VirtualNic vnic : virtualNics) {
         // Null entries are skipped, and the first vnic on the named port group wins.
         if (vnic != null) {
            if (portGroupName.equals(vnic.portgroup)) {
               portGroupVirtualNic = vnic;
               break;
            }
         }
      }

      return portGroupVirtualNic;
   }

   /**
    * @param key
    * @param portgroups
    * @return portgroup with the specified key or null if not found
    */
   public static PortGroup getPortgroupByKey(String key, PortGroup[] portgroups) {
      PortGroup portgroup = null;

      if (key == null || portgroups == null) {
         return portgroup;
      }

      for (PortGroup pgroup : portgroups) {
         if (pgroup != null) {
            if (key.equals(pgroup.key)) {
               portgroup = pgroup;
               break;
            }
         }
      }

      return portgroup;
   }

   /**
    * @param name
    * @param pnics
    * @return physical network adapter with the specified device <code>name</code>
    *         or null if pnic with such device is not found
    */
   public static PhysicalNic getPnicByName(String name, PhysicalNic[] pnics) {
      PhysicalNic physicalNic = null;

      if (name == null || pnics == null) {
         return physicalNic;
      }

      for (PhysicalNic pnic : pnics) {
         if (pnic != null) {
            if (name.equals(pnic.device)) {
               physicalNic = pnic;
               break;
            }
         }
      }

      return physicalNic;
   }

   /**
    * @param nicOrder
    * @return A {@link List} object that contains the names of the active Nics
    */
   public static List<String> getActiveNics(NicOrderPolicy nicOrder) {
      // The result is always a new mutable list that the caller may change, and it is empty when
      // there is no policy or no active nics.
      List<String> activeNics = new ArrayList<String>();
      if (nicOrder != null && nicOrder.activeNic != null) {
         activeNics = new ArrayList<String>();
         activeNics.addAll(Arrays.asList(nicOrder.activeNic));
      }
      return activeNics;
   }

   /**
    * @param nicOrder
    * @return A {@link List} object that contains the names of the standby nics
    */
   public static List<String> getStandbyNics(NicOrderPolicy nicOrder) {
      // The result is always a new mutable list that the caller may change, and it is empty when
      // there is no policy or no standby nics.
      List<String> standbyNics = new ArrayList<String>();
      if (nicOrder != null && nicOrder.standbyNic != null) {
         standbyNics = new ArrayList<String>();
         standbyNics.addAll(Arrays.asList(nicOrder.standbyNic));
      }
      return standbyNics;
   }

   /**
    * @param nicOrder
    * @param vSwitch
    * @param pnics
    * @return A {@link List} object that contains the names of the nics that
    *         are not active or not standby for this port policy
    */
   public static List<String> getUnusedNics(NicOrderPolicy nicOrder, VirtualSwitch vSwitch,
         PhysicalNic[] pnics) {
      List<String> active = getActiveNics(nicOrder);
      List<String> standby = getStandbyNics(nicOrder);
      List<String> unused = new ArrayList<String>();
      List<PhysicalNic> physycalAdapters = getSwitchPnics(vSwitch, pnics);
      for (PhysicalNic pnic : physycalAdapters) {
         if (!active.contains(pnic.device) && !standby.contains(pnic.device)) {
            unused.add(pnic.device);
         }
      }
      return unused;
   }

   /**
    * @param virtualSwitchName
    * @param networkInfo
    * @return portgroups that belong to the virtual switch
    *         represented by <code>virtualSwitchName</code>.
    */
   public static PortGroup[] getVswitchPortgroups(String virtualSwitchName, NetworkInfo networkInfo) {
      if (virtualSwitchName == null
            || networkInfo == null
            || networkInfo.portgroup == null) {
         return new PortGroup[0];
      }

      List<PortGroup> portgroups = new ArrayList<PortGroup>();
      for (PortGroup portgroup : networkInfo.portgroup) {
         // Port groups are matched by the switch name in their spec, and each spec must be
         // non-null. The result is never null.
         if (virtualSwitchName.equals(portgroup.spec.vswitchName)) {
            portgroups.add(portgroup);
         }
      }

      return portgroups.toArray(new PortGroup[portgroups.size()]);
   }

   /**
    * @param nrpKey
    * @return  true {@code nrpKey} is represents an instance HostDistributedVirtualSwitchManager.NetworkResourcePoolKey,
    * false otherwise.
    */
   public static boolean isSystemNetworkResourcePool(final String nrpKey) {
      // The comparison is exact and case-sensitive against the enum constant names; null gives
      // false.
      for (NetworkResourcePoolKey key : NetworkResourcePoolKey.values()) {
         if (key.name().equals(nrpKey)) {
            return true;
         }
      }

      return false;
   }

   /**
    *
    * @param vnics
    * @param portGroups
    * @return true if every {@code vnic} is connected to one of the {@code portGroups}
    */
   private static boolean areAllVnicsConnectedToPortgroups(VirtualNic[] vnics, PortGroup[] portGroups) {
      // Validate.notNull rejects a null array with an exception instead of returning false.
      Validate.notNull(vnics);

      for (VirtualNic vnic : vnics) {
         if (!isVnicConnectedToPortgroup(vnic, portGroups)) {
            return false;
         }
      }

      return true;
   }

   private static Boolean isVnicConnectedToPortgroup(VirtualNic vnic, PortGroup[] portGroups) {
      Validate.notNull(vnic);

      for (PortGroup portGroup : portGroups) {
         // Matching is by port group name, not key, and each vnic's portgroup must be non-null.
         if (vnic.portgroup.equals(portGroup.spec.name)) {
            return true;
         }
      }

      return false;
   }

   /**
    * Returns the port policy for a particular vSwitch's port group.
    * It is assumed the port policy has not been overridden,
    * therefore the switch policy is returned.
    *
    * @param vSwitch
    *           Switch to check for port policy overrides
    * @param pnics
    *           List of all host physical nics to find vSwitch's physical adapters
    * @return vSwitch port policy - vSwitch's spec policy without
    *         any overrides of the port groups security policy.
    */
   public static PortPolicy getPortPolicy(VirtualSwitch vSwitch, PhysicalNic[] pnics) {

      // vSwitch must be non-null. With no computed policy, only the switch's own spec values and
      // defaults are used.
      return getPortPolicy(vSwitch, pnics, vSwitch.spec.policy, null);
   }

   /**
    * Returns the port policy for a particular vSwitch's port group,
    * based on it's and it's vSwitch set and computed port groups policy.
    * @param vSwitch
    * @param pnics
    * @param specPolicy
    * @param computedPolicy
    * @return the port policy for a particular vSwitch's port group
    */
   public static PortPolicy getPortPolicy(
      VirtualSwitch vSwitch,
      PhysicalNic[] pnics,
      NetworkPolicy specPolicy,
      NetworkPolicy computedPolicy) {

      PortPolicy result = new PortPolicy();

      result.security = getSecurityPolicy(specPolicy, computedPolicy);
      result.trafficShaping = getTrafficShapingPolicy(specPolicy, computedPolicy);
      result.teamingAndFailover =
         getNicTeamingAndFailoverPolicy(vSwitch, pnics, specPolicy, computedPolicy);

      return result;
   }

   /**
    * @param specPolicy
    * @return true if nicOrder policy is overridden in port policy spec
    */
   public static boolean isNicOrderOverridden(NetworkPolicy specPolicy) {
      return specPolicy != null
         && specPolicy.nicTeaming != null
         && specPolicy.nicTeaming.nicOrder != null;
   }

   /**
    * @param portgroupPolicy - port groups policy override
    * @param vSwitchPolicy
    * @return a {@link NicOrderPolicy} instance.
    * If portgroupPolicy has an overriden nic order policy, it is returned.
    * Otherwise the port policy for the port group is
    * based on the vSwitch policy and
    * the vSwitch's nicOrder policy is returned.
    */
   public static NicOrderPolicy getNicOrder(NetworkPolicy portgroupPolicy, NetworkPolicy vSwitchPolicy) {
      NicOrderPolicy nicOrder = null;
      // An override counts only when the port group's nicOrder itself is set; the fallback may
      // still return null when neither policy has one.
      if (isNicOrderOverridden(portgroupPolicy)) {
         nicOrder = portgroupPolicy.nicTeaming.nicOrder;
      } else if (vSwitchPolicy != null && vSwitchPolicy.nicTeaming != null) {
         nicOrder = vSwitchPolicy.nicTeaming.nicOrder;
      }
      return nicOrder;
   }

   //----------------------------------------------------------
   // Security policy
   //----------------------------------------------------------

   /**
    * @param specPolicy
    * @param computedPolicy
    * @return security policy based on spec policy and computed policy
    */
   public static Security getSecurityPolicy(NetworkPolicy specPolicy, NetworkPolicy computedPolicy) {
      // specPolicy must not be null; only its security part may be absent.
      SecurityPolicy security = specPolicy.security;
      Security securityPolicy = new Security();
      if (security != null) {
         // BooleanUtils.toBoolean maps a null Boolean to false, so an unset flag reads as not
         // allowed.
         securityPolicy.allowPromiscuous = BooleanUtils.toBoolean(security.allowPromiscuous);
         securityPolicy.forgedTransmits = BooleanUtils.toBoolean(security.forgedTransmits);
         securityPolicy.macChanges = BooleanUtils.toBoolean(security.macChanges);
      }

      // The merge is an OR per flag: a flag ends up true when either the spec or the computed
      // policy has it true. For example, spec allowPromiscuous=false and computed=true gives true,
      // so the computed policy can turn a flag on but never off.
      if (computedPolicy != null && computedPolicy.security != null) {
         SecurityPolicy computedSecurityPolicy = computedPolicy.security;
         securityPolicy.allowPromiscuous = securityPolicy.allowPromiscuous
            || BooleanUtils.toBoolean(computedSecurityPolicy.allowPromiscuous);
         securityPolicy.forgedTransmits = securityPolicy.forgedTransmits
            || BooleanUtils.toBoolean(computedSecurityPolicy.forgedTransmits);
         securityPolicy.macChanges = securityPolicy.macChanges
            || BooleanUtils.toBoolean(computedSecurityPolicy.macChanges);
      }
      return securityPolicy;
   }

   //----------------------------------------------------------
   // Traffic shaping policy
   //----------------------------------------------------------

   /**
    * @param specPolicy
    * @param computedPolicy
    * @return displayable shaping policy object, based on spec and computed  policy
    */
   private static TrafficShaping getTrafficShapingPolicy(NetworkPolicy specPolicy,
                                                         NetworkPolicy computedPolicy) {
      TrafficShapingPolicy shapingPolicy = null;
      // The whole shaping policy is chosen as one unit: if the spec sets any field, it wins
      // outright, and its missing fields fall to the defaults below rather than to the computed
      // policy. A spec holding only enabled=false still counts as set and hides the computed
      // policy.
      if (!isTrafficShapingPolicyNullOrEmpty(specPolicy.shapingPolicy)) {
         shapingPolicy = specPolicy.shapingPolicy;
      } else if (computedPolicy != null && !isTrafficShapingPolicyNullOrEmpty(computedPolicy.shapingPolicy)) {
         shapingPolicy = computedPolicy.shapingPolicy;
      }

      TrafficShaping trafficShaping = new TrafficShaping();

      // Summaries are filled only for an enabled policy; when it is disabled or neither policy has
      // one, the returned TrafficShaping keeps its initial values.
      if (shapingPolicy != null && BooleanUtils.isTrue(shapingPolicy.enabled)) {
         trafficShaping.averageBandwidthSummary = FormatUtil.getBitRateFormatted(
            getLongValue(shapingPolicy.averageBandwidth, DEFAULT_BANDWIDTH * 1000L),
            0, 1, 1000, true);

         trafficShaping.burstSizeSummary = FormatUtil.getDataSizeFormatted(
            getLongValue(shapingPolicy.burstSize, 100000000L),
            0, 1, 1024, true);

         trafficShaping.peakBandwidthSummary = FormatUtil.getBitRateFormatted(
            getLongValue(shapingPolicy.peakBandwidth, DEFAULT_BANDWIDTH * 1000L),
            0, 1, 1000, true);
      }
      return trafficShaping;
   }

   //----------------------------------------------------------
   // NIC Teaming and Failover policy
   //----------------------------------------------------------

   /**
    * @param vSwitch
    * @param pnics
    * @param specPolicy
    * @param computedPolicy
    * @return a new {@link TeamingAndFailover} instance based on vSwitch and spec and computed policy
    */
   private static TeamingAndFailover getNicTeamingAndFailoverPolicy(VirtualSwitch vSwitch,
         PhysicalNic[] pnics, NetworkPolicy specPolicy, NetworkPolicy computedPolicy) {
      TeamingAndFailover teamingAndFailover = new TeamingAndFailover();

      // specPolicy must not be null; a null computedPolicy is allowed.
      NicTeamingPolicy nicTeaming = specPolicy.nicTeaming;
      NicTeamingPolicy computedNicTeaming = null;

      boolean policyAvailable = specPolicy.nicTeaming != null;
      boolean computedPolicyAvailable = computedPolicy != null && computedPolicy.nicTeaming != null;

      if (computedPolicyAvailable) {
         computedNicTeaming = computedPolicy.nicTeaming;
      }

      // Load Balancing
      if (policyAvailable && nicTeaming.policy != null) {
         teamingAndFailover.loadBalancing = nicTeaming.policy;
      } else if (computedPolicyAvailable && computedNicTeaming.policy != null) {
         teamingAndFailover.loadBalancing = computedNicTeaming.policy;
      }

      // Detection criteria
      if (policyAvailable && nicTeaming.failureCriteria != null && nicTeaming.failureCriteria.checkBeacon != null) {
         teamingAndFailover.failureDetection = nicTeaming.failureCriteria.checkBeacon;
      } else if (computedPolicyAvailable
         && computedNicTeaming.failureCriteria != null
         && computedNicTeaming.failureCriteria.checkBeacon != null) {
         teamingAndFailover.failureDetection = computedNicTeaming.failureCriteria.checkBeacon;
      }

      // Notify switches
      if (policyAvailable && nicTeaming.notifySwitches != null) {
         teamingAndFailover.notifySwitches = nicTeaming.notifySwitches;
      } else if (computedPolicyAvailable && computedNicTeaming.notifySwitches != null) {
         teamingAndFailover.notifySwitches = computedNicTeaming.notifySwitches;
      }

      // Failback
      if (policyAvailable && specPolicy.nicTeaming.rollingOrder != null) {
         // Failback is the negation of rollingOrder: rollingOrder=true shows as failback=false.
         teamingAndFailover.failback = !specPolicy.nicTeaming.rollingOrder;
      } else if (computedPolicyAvailable && computedNicTeaming.rollingOrder != null) {
         teamingAndFailover.failback = !computedNicTeaming.rollingOrder;
      }

      // The computed policy takes the role of the vSwitch policy here, so the spec's nic order
      // wins only when it is set, and the computed order is used otherwise.
      NicOrderPolicy nicOrder = getNicOrder(specPolicy, computedPolicy);
      teamingAndFailover.activeAdapters = getActiveNics(nicOrder);
      teamingAndFailover.standByAdapters = getStandbyNics(nicOrder);
      // Unused adapters are the switch's pnics that appear in neither list; the comparison is by
      // device name, for example "vmnic1", not by pnic key.
      teamingAndFailover.unusedAdapters = getUnusedNics(nicOrder, vSwitch, pnics);

      return teamingAndFailover;
   }

   /**
    * @param shapingPolicy
    * @return true if {@code shapingPolicy} is null
    * or all of the param fields are null
    */
   private static boolean isTrafficShapingPolicyNullOrEmpty(TrafficShapingPolicy shapingPolicy) {
      return shapingPolicy == null || (
         shapingPolicy.averageBandwidth == null
            && shapingPolicy.peakBandwidth == null
            && shapingPolicy.burstSize == null
            && shapingPolicy.enabled == null);
   }

   /**
    * Gets the long value of a {@link Long} object or the default value.
    * @param longValue
    * @param defaultValue
    */
   private static long getLongValue(Long longValue, long defaultValue) {
      // Unboxing happens only when the value is non-null, so a null Long safely yields the
      // default.
      return longValue != null ? longValue : defaultValue;
   }

   /**
    * Helper utility method that extracts non null property value from ResultItem
    * @param resItem An instance of ResultItem
    * @param propName Property name
    * @return Property value, null if no such property exists
    */
   public static <T> T getPropertyValue(ResultItem resItem, String propName) {
      PropertyValue propValue = ResultUtil.getPropertyValue(resItem, propName);
      // A property that is present but has a null value is treated the same as a missing one. The
      // cast is unchecked.
      if (propValue != null && propValue.value != null) {
         return (T)propValue.value;
      }
      return null;
   }

   /**
    * Get a SriovInfo for a pnic
    * @param pci            hardware pci
    * @param sriovInfos     array of SriovInfos
    * @return               if there is any sriovInfo for the pnic, returns that sriovInfo
    *                       otherwise returns null
    */
   public static SriovInfo getSriovByPnic(String pci, SriovInfo[] sriovInfos) {
      if (sriovInfos == null || sriovInfos.length == 0) {
         return null;
      }
      for (int index = 0; index < sriovInfos.length; index++) {
         // pci must be non-null once the array has entries; the first info whose id matches wins.
         if (pci.equals(sriovInfos[index].id)) {
            return sriovInfos[index];
         }
      }
      return null;
   }

   /**
    * Generates a name starting with <code>uniqueNamePrefix</code> that is not
    * used by any of the given port groups.
    *
    * @param portGroups
    * @param uniqueNamePrefix
    */
   public static String getUniqueName(PortGroup[] portGroups, String uniqueNamePrefix) {
      if (portGroups == null) {
         return uniqueNamePrefix;
      }

      Set<String> portGroupNames = new HashSet<String>();
      for (PortGroup portGroup : portGroups) {
         // Every port group and its spec must be non-null; names are compared exactly, including
         // case.
         portGroupNames.add(portGroup.spec.name);
      }

      // Suffixes start at 2, so the candidates run prefix, "prefix 2", "prefix 3", and so on. For
      // example, with existing names {"VM Network", "VM Network 2"} the result is "VM Network 3".
      // The loop ends because the name set is finite.
      int i = 2;
      String uniqueName = uniqueNamePrefix;
      while (portGroupNames.contains(uniqueName)) {
         uniqueName = uniqueNamePrefix + " " + i;
         i++;
      }

      return uniqueName;
   }

   /**
    * ********************************************************************************************************************
    * Compares two physical nic names. Consumers of this method can use it for sorting a list of physical nics by their
    * names. This method is going to parse the nic names and convert the numeric parts to numbers for numeric sorting. For
    * example you can use this morethod for sorting a list of Strings:
    *
    * List<String> nicNames = new ArrayList<String>();
    * nicNames.add("vmnic9");
    * nicNames.add("vmnic10");
    * nicNames.add("vmnic2");
    * nicNames.add("vmnic1");
    *
    * Collections.sort(nicNames, new Comparator<String>() {
    *    @Override
    *    public int compare(String obj1, String obj2) {
    *       return NetworkUtil.compareNicDevices(obj1, obj2, "vmnic");
    *    }
    * });
    *
    * The above will produce the following list: [vmnic1, vmnic2, vmnic9, vmnic10]
    *
    * @param nic1        The 1st nic
    * @param nic2        The 2nd nic
    * @param nicPrefix   The nic prefix
    * @return an integer < 0 if lhs is less than rhs, 0 if they are equal, and > 0 if lhs is greater than rhs.
    * *********************************************************************************************************************
    */
   public static int compareNicDevices(String nic1, String nic2, String nicPrefix) {
      // Null names sort before any non-null name, and two nulls are equal.
      if (nic1 == null && nic2 == null) {
         return 0;
      } else if (nic1 == null) {
         return -1;
      } else if (nic2 == null) {
         return 1;
      }

      // replace removes every occurrence of the prefix, not only a leading one.
      String nic1Index = nic1.replace(nicPrefix, "");
      String nic2Index = nic2.replace(nicPrefix, "");

      Integer nic1Number = null;
      Integer nic2Number = null;
      // If either remainder is not a plain integer, both names are compared as whole strings. For
      // example, "vmnic10" against "vmnic9" compares 10 with 9, but "vmnic10" against "vmnicX"
      // compares the raw strings.
      try {
         nic1Number = Integer.parseInt(nic1Index);
         nic2Number = Integer.parseInt(nic2Index);
      } catch (NumberFormatException nfe) {
         return nic1.compareTo(nic2);
      }

      return nic1Number.compareTo(nic2Number);
   }

   /**
    * Gets the user friendly name for the different types of network cards
    *
    * @param adapter
    * @param vmDeviceConfigOption
    */
   public static String getAdapterType(VirtualEthernetCard adapter, VirtualDeviceOption[] vmDeviceConfigOption) {
      String adapterType = null;
      // VirtualVmxnet3 and VirtualVmxnet2 are subclasses of VirtualVmxnet, so they are checked
      // inside this branch before the generic vmxnet label.
      if (adapter instanceof VirtualVmxnet) {
         if (adapter instanceof VirtualVmxnet3) {
            adapterType = NetworkStringUtil.getString("VnicType.vmxnet3");
         } else if (adapter instanceof VirtualVmxnet2) {
            adapterType = NetworkStringUtil.getString("VnicType.vmxnet2");
         } else {
            adapterType = NetworkStringUtil.getString("VnicType.vmxnet");
         }
      } else if (adapter instanceof VirtualE1000) {
         adapterType = NetworkStringUtil.getString("VnicType.e1000");
      } else if (adapter instanceof VirtualPCNet32) {
         adapterType = NetworkStringUtil.getString("VnicType.pcNet32");
         if (vmDeviceConfigOption != null) {
            // Only the first PCNet32 option found decides the label; morphing support replaces the
            // plain pcNet32 name.
            for (VirtualDeviceOption deviceOption : vmDeviceConfigOption) {
               if (deviceOption instanceof VirtualPCNet32Option) {
                  VirtualPCNet32Option vlanceOption = (VirtualPCNet32Option)deviceOption;
                  if (vlanceOption.supportsMorphing) {
                     adapterType = NetworkStringUtil.getString("VnicType.morphing");
                  }
                  break;
               }
            }
         }
      } else if (adapter instanceof VirtualE1000e) {
         adapterType = NetworkStringUtil.getString("VnicType.e1000e");
      } else if (adapter instanceof VirtualSriovEthernetCard) {
         adapterType = NetworkStringUtil.getString("VnicType.sriovPassthru");
      } else {
         // A null adapter also ends here, because instanceof is false for null.
         adapterType = NetworkStringUtil.getString("VnicType.unrecognized");
      }
      return adapterType;
   }

}

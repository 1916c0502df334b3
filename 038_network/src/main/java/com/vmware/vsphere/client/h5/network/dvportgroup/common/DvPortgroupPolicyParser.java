/*
 * Turns vSphere distributed portgroup policy bindings into the UI models for VLAN, security,
 * teaming and failover, traffic shaping, monitoring, resource allocation and blocked ports, and
 * copies a portgroup's override-allowed flags onto port properties. The public static methods are
 * independent and share no state. Most take the portgroup's default port config and return null
 * when it is null. getTeamingAndFailoverPolicy delegates to getFailoverOrderPolicy, and
 * getTrafficShapingPolicies calls getTrafficShapingPolicy once per direction. Private helpers turn
 * missing Boolean, BoolPolicy, LongPolicy and StringPolicy values into false or a given default,
 * so an absent setting reads as off or default.
 */
package com.vmware.vsphere.client.h5.network.dvportgroup.common;

import com.vmware.vim.binding.vim.BoolPolicy;
import com.vmware.vim.binding.vim.DistributedVirtualSwitch.Capability;
import com.vmware.vim.binding.vim.DistributedVirtualSwitch.NicTeamingPolicyMode;
import com.vmware.vim.binding.vim.LongPolicy;
import com.vmware.vim.binding.vim.NumericRange;
import com.vmware.vim.binding.vim.StringPolicy;
import com.vmware.vim.binding.vim.dvs.DistributedVirtualPort;
import com.vmware.vim.binding.vim.dvs.DistributedVirtualPort.Setting;
import com.vmware.vim.binding.vim.dvs.DistributedVirtualPortgroup.PortgroupPolicy;
import com.vmware.vim.binding.vim.dvs.NetworkResourcePool;
import com.vmware.vim.binding.vim.dvs.VmVnicNetworkResourcePool;
import com.vmware.vim.binding.vim.dvs.VmwareDistributedVirtualSwitch.FailureCriteria;
import com.vmware.vim.binding.vim.dvs.VmwareDistributedVirtualSwitch.FeatureCapability;
import com.vmware.vim.binding.vim.dvs.VmwareDistributedVirtualSwitch.IpfixFeatureCapability;
import com.vmware.vim.binding.vim.dvs.VmwareDistributedVirtualSwitch.LacpGroupConfig;
import com.vmware.vim.binding.vim.dvs.VmwareDistributedVirtualSwitch.MacManagementPolicy;
import com.vmware.vim.binding.vim.dvs.VmwareDistributedVirtualSwitch.PvlanMapEntry;
import com.vmware.vim.binding.vim.dvs.VmwareDistributedVirtualSwitch.PvlanSpec;
import com.vmware.vim.binding.vim.dvs.VmwareDistributedVirtualSwitch.SecurityPolicy;
import com.vmware.vim.binding.vim.dvs.VmwareDistributedVirtualSwitch.TrunkVlanSpec;
import com.vmware.vim.binding.vim.dvs.VmwareDistributedVirtualSwitch.UplinkPortTeamingPolicy;
import com.vmware.vim.binding.vim.dvs.VmwareDistributedVirtualSwitch.VMwarePortgroupPolicy;
import com.vmware.vim.binding.vim.dvs.VmwareDistributedVirtualSwitch.VlanIdSpec;
import com.vmware.vim.binding.vim.dvs.VmwareDistributedVirtualSwitch.VlanSpec;
import com.vmware.vim.binding.vim.dvs.VmwareDistributedVirtualSwitch.VmwarePortConfigPolicy;
import com.vmware.vsphere.client.dvpg.api.DvPortgroupPortProperties;
import com.vmware.vsphere.client.h5.network.NumericRangeUtil;
import com.vmware.vsphere.client.h5.network.VlanUtil;
import com.vmware.vsphere.client.h5.network.dvportgroup.common.model.DvpgFailoverPolicyModel;
import com.vmware.vsphere.client.h5.network.dvportgroup.common.model.DvpgMiscPolicyModel;
import com.vmware.vsphere.client.h5.network.dvportgroup.common.model.DvpgMonitoringPolicyModel;
import com.vmware.vsphere.client.h5.network.dvportgroup.common.model.DvpgResourceAllocationPolicyModel;
import com.vmware.vsphere.client.h5.network.dvportgroup.common.model.DvpgSecurityPolicyModel;
import com.vmware.vsphere.client.h5.network.dvportgroup.common.model.DvpgTrafficShapingPolicyModel;
import com.vmware.vsphere.client.h5.network.dvportgroup.common.model.DvpgTrafficShapingPolicyModel.TrafficShapingPolicy;
import com.vmware.vsphere.client.h5.network.dvportgroup.common.model.DvpgVlanPolicyModel;
import com.vmware.vsphere.client.h5.network.util.NetworkStringUtil;
import com.vmware.vsphere.client.h5.network.util.NetworkUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * File contains methods for getting and parsing distributed portgroup policies.
 */
public class DvPortgroupPolicyParser {

   /**
    * VlanUtil derives the VLAN type from the spec. Exactly one of vlanId, the trunk ranges or
    * pvlanId is then filled by checking the spec's subtype. A null spec or another subtype leaves
    * all three at the model's defaults. pvlanConfig is stored as given, whatever the VLAN type.
    */
   public static DvpgVlanPolicyModel getVlanPolicyModel(
            final VmwarePortConfigPolicy defaultPortConfig,
            final PvlanMapEntry[] pvlanConfig) {
      if (defaultPortConfig == null) {
         return null;
      }

      DvpgVlanPolicyModel vlanPolicyModel = new DvpgVlanPolicyModel();
      VlanSpec vlanSpec = defaultPortConfig.vlan;
      vlanPolicyModel.vlanType = VlanUtil.getVlanType(vlanSpec);
      if (vlanSpec instanceof VlanIdSpec) {
         vlanPolicyModel.vlanId = ((VlanIdSpec) vlanSpec).vlanId;
      } else if (vlanSpec instanceof TrunkVlanSpec) {
         // Trunk ranges are kept twice: as the string from NumericRangeUtil for display, and as
         // the raw NumericRange array.
         NumericRange[] trunkRanges = ((TrunkVlanSpec) vlanSpec).vlanId;
         vlanPolicyModel.vlanTrunkRanges = NumericRangeUtil.asString(trunkRanges);
         vlanPolicyModel.vlanTrunkNumericRanges = trunkRanges;
      } else if (vlanSpec instanceof PvlanSpec) {
         vlanPolicyModel.pvlanId = ((PvlanSpec) vlanSpec).pvlanId;
      }

      vlanPolicyModel.pvlanConfig = pvlanConfig;

      return vlanPolicyModel;
   }

   /**
    * The macLearningSupported flag picks the source of the three shared security flags. When it is
    * true they come from macManagementPolicy as plain Booleans. Otherwise they come from
    * securityPolicy as BoolPolicy wrappers. If the chosen section is null, the model keeps its
    * defaults for every flag.
    */
   public static DvpgSecurityPolicyModel getSecurityPolicyModel(
            final VmwarePortConfigPolicy defaultPortConfig,
            final boolean macLearningSupported) {
      if (defaultPortConfig == null) {
         return null;
      }
      DvpgSecurityPolicyModel securityPolicyModel = new DvpgSecurityPolicyModel();
      securityPolicyModel.macLearningSupported = macLearningSupported;

      if (securityPolicyModel.macLearningSupported) {
         if (defaultPortConfig.macManagementPolicy != null) {
            MacManagementPolicy macManagementPolicy = defaultPortConfig.macManagementPolicy;
            // macLearningPolicy is read without a null check, so it must be present whenever
            // macManagementPolicy is set.
            securityPolicyModel.macLearningEnabled = macManagementPolicy.macLearningPolicy.enabled;
            securityPolicyModel.allowPromiscuous = getBooleanValue(macManagementPolicy.allowPromiscuous);
            securityPolicyModel.forgedTransmits = getBooleanValue(macManagementPolicy.forgedTransmits);
            securityPolicyModel.macChanges = getBooleanValue(macManagementPolicy.macChanges);
            // The flooding flag, limit and limit policy are copied only when set, so unset values
            // keep the model's own defaults.
            if (macManagementPolicy.macLearningPolicy.allowUnicastFlooding != null) {
               securityPolicyModel.allowUnicastFlooding = macManagementPolicy.macLearningPolicy.allowUnicastFlooding
                        .booleanValue();
            }
            if (macManagementPolicy.macLearningPolicy.limit != null) {
               securityPolicyModel.limit = macManagementPolicy.macLearningPolicy.limit;
            }
            if (macManagementPolicy.macLearningPolicy.limitPolicy != null) {
               securityPolicyModel.limitPolicy = macManagementPolicy.macLearningPolicy.limitPolicy;
            }
         }
      } else {
         if (defaultPortConfig.securityPolicy != null) {
            SecurityPolicy securityPolicy = defaultPortConfig.securityPolicy;
            securityPolicyModel.allowPromiscuous = getBooleanPolicyValue(securityPolicy.allowPromiscuous);
            securityPolicyModel.forgedTransmits = getBooleanPolicyValue(securityPolicy.forgedTransmits);
            securityPolicyModel.macChanges = getBooleanPolicyValue(securityPolicy.macChanges);
         }
      }

      return securityPolicyModel;
   }

   /**
    * Reads load balancing, beacon probing, notify switches and rolling order from the teaming
    * policy when it exists. The failover order is built even when that policy is null. The
    * caller's list of selectable load balancing modes is passed through unchanged.
    */
   public static DvpgFailoverPolicyModel getTeamingAndFailoverPolicy(
            final VmwarePortConfigPolicy defaultPortConfig,
            final String[] uplinkPortNames,
            final LacpGroupConfig[] lacpGroupConfigs,
            final String[] loadBalancingModes) {
      if (defaultPortConfig == null) {
         return null;
      }
      DvpgFailoverPolicyModel failoverPolicyModel = new DvpgFailoverPolicyModel();
      if (defaultPortConfig.uplinkTeamingPolicy != null) {
         final StringPolicy loadBalancing = defaultPortConfig.uplinkTeamingPolicy.getPolicy();
         if (loadBalancing != null) {
            failoverPolicyModel.loadBalancing = loadBalancing.getValue();
         }

         if (defaultPortConfig.uplinkTeamingPolicy.failureCriteria != null) {
            FailureCriteria criteria = defaultPortConfig.uplinkTeamingPolicy.failureCriteria;
            failoverPolicyModel.beaconProbing = getBooleanPolicyValue(criteria.checkBeacon);
         }
         // getBooleanPolicyValue maps a missing policy or value to false, so absent notify and
         // rolling settings read as disabled.
         failoverPolicyModel.notifySwitches = getBooleanPolicyValue(defaultPortConfig.uplinkTeamingPolicy.notifySwitches);
         failoverPolicyModel.rollingOrder = getBooleanPolicyValue(defaultPortConfig.uplinkTeamingPolicy.rollingOrder);
      }
      failoverPolicyModel.failoverOrder = getFailoverOrderPolicy(
               defaultPortConfig.uplinkTeamingPolicy, uplinkPortNames, lacpGroupConfigs);

      // Covers both a null teaming policy and a policy with no value. Either way the mode falls
      // back to routing based on the originating port ID (loadbalance_srcid).
      if (StringUtils.isEmpty(failoverPolicyModel.loadBalancing)) {
         // additional default check
         failoverPolicyModel.loadBalancing = NicTeamingPolicyMode.loadbalance_srcid.toString();
      }
      failoverPolicyModel.loadBalancingModes = loadBalancingModes;
      return failoverPolicyModel;
   }

   /**
    * Sorts uplinks into active, standby and unused lists. Active and standby come straight from
    * the policy's uplink port order. Unused holds every uplink name and LAG name found in neither
    * list. For example, uplinks [u1, u2, u3] with active [u1] and standby [u3] give unused [u2].
    * The three lists start empty, so callers never see null lists.
    */
   public static DvpgFailoverPolicyModel.FailoverOrder getFailoverOrderPolicy(
            UplinkPortTeamingPolicy uplinkTeamingPolicy,
            String[] uplinkPortNames, LacpGroupConfig[] lacpGroupConfigs) {
      DvpgFailoverPolicyModel.FailoverOrder failoverOrder = new DvpgFailoverPolicyModel.FailoverOrder();
      failoverOrder.activeUplinkPortNames = new ArrayList<String>();
      failoverOrder.standbyUplinkPortNames = new ArrayList<String>();
      failoverOrder.unusedUplinkPortNames = new ArrayList<String>();

      if (uplinkTeamingPolicy != null && uplinkTeamingPolicy.uplinkPortOrder != null) {
         if (!ArrayUtils.isEmpty(uplinkTeamingPolicy.uplinkPortOrder.activeUplinkPort)) {
            // Arrays.asList returns a fixed-size view of the array. That is fine because only the
            // unused list is appended to later.
            failoverOrder.activeUplinkPortNames = Arrays
                     .asList(uplinkTeamingPolicy.uplinkPortOrder.activeUplinkPort);
         }
         if (!ArrayUtils.isEmpty(uplinkTeamingPolicy.uplinkPortOrder.standbyUplinkPort)) {
            failoverOrder.standbyUplinkPortNames = Arrays
                     .asList(uplinkTeamingPolicy.uplinkPortOrder.standbyUplinkPort);
         }
         // uplinkPortNames is iterated without a null check, so it must be non-null whenever the
         // policy has an uplink port order.
         for (String uplinkName : uplinkPortNames) {
            if (!failoverOrder.activeUplinkPortNames.contains(uplinkName)
                     && !failoverOrder.standbyUplinkPortNames.contains(uplinkName)) {
               failoverOrder.unusedUplinkPortNames.add(uplinkName);
            }
         }
      }

      // LAGs are handled even when there is no teaming policy. In that case active and standby are
      // empty, so every named LAG lands in unused. lagNames stays at the model default when no LAG
      // configs exist, and LAGs with a null name are skipped.
      if (!ArrayUtils.isEmpty(lacpGroupConfigs)) {
         failoverOrder.lagNames = new ArrayList<String>();
         for (LacpGroupConfig lacpConfig : lacpGroupConfigs) {
            if (lacpConfig.name != null) {
               failoverOrder.lagNames.add(lacpConfig.name);
               if (!failoverOrder.activeUplinkPortNames.contains(lacpConfig.name)
                        && !failoverOrder.standbyUplinkPortNames.contains(lacpConfig.name)) {
                  failoverOrder.unusedUplinkPortNames.add(lacpConfig.name);
               }
            }
         }
      }
      return failoverOrder;
   }

   /**
    * Each direction goes through getTrafficShapingPolicy, so a missing inbound or outbound policy
    * still yields a populated entry with fixed defaults.
    */
   public static DvpgTrafficShapingPolicyModel getTrafficShapingPolicies(
            final VmwarePortConfigPolicy defaultPortConfig) {
      if (defaultPortConfig == null) {
         return null;
      }

      DvpgTrafficShapingPolicyModel trafficShapingModel = new DvpgTrafficShapingPolicyModel();
      trafficShapingModel.inShapingPolicy =
               getTrafficShapingPolicy(defaultPortConfig.inShapingPolicy);

      trafficShapingModel.outShapingPolicy =
               getTrafficShapingPolicy(defaultPortConfig.outShapingPolicy);

      return trafficShapingModel;
   }

   /**
    * ipfixSupported stays at the model's default unless the capability reports a non-null value.
    * ipfixEnabled is read only when support is true, so on switches without IPFIX it keeps its
    * default.
    */
   public static DvpgMonitoringPolicyModel getIpfixPolicy(
            final VmwarePortConfigPolicy defaultPortConfig,
            final IpfixFeatureCapability ipfixCapability) {
      if (defaultPortConfig == null) {
         return null;
      }

      DvpgMonitoringPolicyModel monitoringPolicyData = new DvpgMonitoringPolicyModel();

      if (ipfixCapability != null && ipfixCapability.ipfixSupported != null) {
         monitoringPolicyData.ipfixSupported = ipfixCapability.ipfixSupported;
      }

      if (monitoringPolicyData.ipfixSupported) {
         monitoringPolicyData.ipfixEnabled = getBooleanPolicyValue(defaultPortConfig.ipfixEnabled);
      }

      return monitoringPolicyData;
   }

   /**
    * Builds the list of selectable network resource pools and the selected key. "-1" stands for
    * the no-pool entry that is always placed first. Uplinks and NIOC versions other than 2 or 3
    * return early with support off and no pool list. Version 3 takes the key from
    * vmVnicNetworkResourcePoolKey and ignores defaultPortConfig. Version 2 reads the key from the
    * port setting instead.
    */
   public static DvpgResourceAllocationPolicyModel getResourceAllocationModel(
            final Setting defaultPortConfig,
            final boolean isUplink,
            final Integer niocVersion,
            final String vmVnicNetworkResourcePoolKey,
            final VmVnicNetworkResourcePool[] vmVnicNetworkResourcePools,
            final NetworkResourcePool[] networkResourcePools) {

      DvpgResourceAllocationPolicyModel resAllocModel = new DvpgResourceAllocationPolicyModel();

      // Resource pools are only supported for NIOC versions 2 and 3
      if (isUplink
               || niocVersion == null
               || (niocVersion.intValue() != 2 && niocVersion
                        .intValue() != 3)) {
         resAllocModel.isNetworkResourcePoolSupported = false;
         return resAllocModel;
      }

      resAllocModel.isNetworkResourcePoolSupported = true;
      // VM vNIC pools exist only under NIOC version 3. Version 2 supports network resource pools
      // but not vNIC pools.
      resAllocModel.isVmVnicResourcePoolSupported = (niocVersion.intValue() == 3);

      ArrayList<DvpgResourceAllocationPolicyModel.NetworkResourcePool> resourcePools =
               new ArrayList<DvpgResourceAllocationPolicyModel.NetworkResourcePool>();
      if (niocVersion.intValue() == 3) {
         resAllocModel.networkResourcePoolKey =
                  vmVnicNetworkResourcePoolKey != null ? vmVnicNetworkResourcePoolKey : "-1";
         if (!ArrayUtils.isEmpty(vmVnicNetworkResourcePools)) {
            for (VmVnicNetworkResourcePool vmVnicResourcePool : vmVnicNetworkResourcePools) {
               resourcePools.add(createResourcePool(vmVnicResourcePool.key,
                        vmVnicResourcePool.name));
            }
         }
      } else if (niocVersion.intValue() == 2) {
         if (defaultPortConfig != null) {
            resAllocModel.networkResourcePoolKey =
                     getStringPolicyValue(
                              defaultPortConfig.networkResourcePoolKey,
                              "-1");
         } else {
            resAllocModel.networkResourcePoolKey = "-1";
         }
         if (!ArrayUtils.isEmpty(networkResourcePools)) {
            for (NetworkResourcePool networkResourcePool : networkResourcePools) {
               // System network resource pools are filtered out by NetworkUtil and are never
               // offered for selection.
               if (!NetworkUtil.isSystemNetworkResourcePool(networkResourcePool.key)) {
                  resourcePools.add(createResourcePool(networkResourcePool.key,
                           networkResourcePool.name));
               }
            }
         }
      }

      // Sort resource pools
      if (resourcePools.size() > 1) {
         // Sorts by name, ignoring case, and requires non-null names. Sorting happens before the
         // no-pool entry is inserted so that entry stays at index 0. For example, [b, A, c]
         // becomes [A, b, c], then [none, A, b, c].
         Collections.sort(resourcePools, new Comparator<DvpgResourceAllocationPolicyModel.NetworkResourcePool>() {

            @Override
            public int compare(DvpgResourceAllocationPolicyModel.NetworkResourcePool nrp1,
                     DvpgResourceAllocationPolicyModel.NetworkResourcePool nrp2) {
               return nrp1.name.compareToIgnoreCase(nrp2.name);
            }
         });
      }

      // Insert default resource pool
      DvpgResourceAllocationPolicyModel.NetworkResourcePool defaultResourcePool =
               new DvpgResourceAllocationPolicyModel.NetworkResourcePool();
      defaultResourcePool.key = "-1";
      defaultResourcePool.name = NetworkStringUtil.getString("dvpg.policy.iorm.pool.none");
      // The inserted entry uses key "-1", the same fallback used for the selected key, so an unset
      // selection matches this first entry.
      resourcePools.add(0, defaultResourcePool);

      // Set the new list of resource pools
      resAllocModel.networkResourcePools = resourcePools;

      return resAllocModel;
   }

   /**
    * Blocked reads as false when the blocked policy or its value is missing.
    */
   public static DvpgMiscPolicyModel getPortBlockedPolicyModel(
            final VmwarePortConfigPolicy defaultPortConfig) {
      if (defaultPortConfig == null) {
         return null;
      }
      DvpgMiscPolicyModel miscPolicyModel = new DvpgMiscPolicyModel();
      miscPolicyModel.arePortsBlocked = getBooleanPolicyValue(defaultPortConfig.blocked);
      return miscPolicyModel;
   }

   /**
    * Mutates dvPortgroupPortProperties in place and returns nothing, so that object must be
    * non-null when policy is non-null. A null policy leaves it untouched. Four flags are always
    * copied; the rest are copied only when the switch and port type support them. Flags that are
    * not copied keep whatever value the properties already held.
    */
   public static void setAdvancedPortPolicies(
            final PortgroupPolicy policy,
            final boolean isUplink,
            final boolean isDvsNetworkOffloadEnabled,
            final Capability dvsCapability,
            final Integer niocVersion,
            DvPortgroupPortProperties dvPortgroupPortProperties) {
      if (policy == null) {
         return;
      }
      dvPortgroupPortProperties.portConfigResetAtDisconnect = policy.portConfigResetAtDisconnect;
      dvPortgroupPortProperties.blockOverrideAllowed = policy.blockOverrideAllowed;
      // Shaping override is copied only for non-uplink portgroups on switches without network
      // offload.
      if (!isUplink && !isDvsNetworkOffloadEnabled) {
         dvPortgroupPortProperties.shapingOverrideAllowed = policy.shapingOverrideAllowed;
      }
      dvPortgroupPortProperties.vendorConfigOverrideAllowed = policy.vendorConfigOverrideAllowed;

      // Traffic filtering counts as available only when offload is off and the switch explicitly
      // reports networkFilterSupported as true. A null anywhere along that chain counts as
      // unsupported.
      boolean isTrafficFilteringAvailable =
               !isDvsNetworkOffloadEnabled
                        && (dvsCapability != null
                                 && dvsCapability.featuresSupported != null 
                                 && dvsCapability.featuresSupported.networkFilterSupported != null
                                 && dvsCapability.featuresSupported.networkFilterSupported);
      if (isTrafficFilteringAvailable) {
         dvPortgroupPortProperties.trafficFilterOverrideAllowed = policy.trafficFilterOverrideAllowed;
      }

      // The remaining override flags exist only on the VMware portgroup policy subtype, so other
      // policy types stop here.
      if (policy instanceof VMwarePortgroupPolicy) {
         VMwarePortgroupPolicy vmwarePolicy = (VMwarePortgroupPolicy) policy;

         // instanceof is false for a null featuresSupported. The cast to FeatureCapability below
         // therefore runs only on a non-null VMware feature set.
         boolean isVmwareImplementation = dvsCapability != null && 
               dvsCapability.featuresSupported instanceof FeatureCapability;
         if (isVmwareImplementation) {
            dvPortgroupPortProperties.vlanOverrideAllowed = vmwarePolicy.vlanOverrideAllowed;
            // Teaming, security and MAC management overrides are skipped for uplink portgroups.
            // Only the VLAN override applies to them.
            if (!isUplink) {
               dvPortgroupPortProperties.uplinkTeamingOverrideAllowed =
                        vmwarePolicy.uplinkTeamingOverrideAllowed;
               dvPortgroupPortProperties.securityPolicyOverrideAllowed =
                        vmwarePolicy.securityPolicyOverrideAllowed;
               dvPortgroupPortProperties.macManagementOverrideAllowed =
                        vmwarePolicy.macManagementOverrideAllowed;
            }

            FeatureCapability supportedFeatures = (FeatureCapability) dvsCapability.featuresSupported;
            // The IPFIX override is copied only when the Boolean ipfixSupported is non-null and
            // true.
            if (supportedFeatures.ipfixSupported != null && supportedFeatures.ipfixSupported) {
               dvPortgroupPortProperties.ipfixOverrideAllowed = vmwarePolicy.ipfixOverrideAllowed;
            }
         }

         // A null capability or feature set counts as no network resource management support.
         boolean networkResourceManagementSupported =
                  dvsCapability != null && 
                  dvsCapability.featuresSupported != null && 
                  dvsCapability.featuresSupported.networkResourceManagementSupported;
         // Limited to non-uplink portgroups under NIOC version 2. This matches
         // getResourceAllocationModel, which reads the pool key from the port setting only for
         // version 2.
         if (!isUplink && networkResourceManagementSupported
                  && niocVersion != null
                  && niocVersion.intValue() == 2) {
            dvPortgroupPortProperties.networkResourcePoolOverrideAllowed =
                     policy.networkResourcePoolOverrideAllowed;
         }
      }
   }

   /**
    * A null policy yields a disabled policy holding the literal defaults 100000, 100000 and 102400
    * unchanged. Otherwise each present value is scaled by integer division, with a field's default
    * used when its value is missing. Bandwidths are divided by 1000 and burst size by 1024. For
    * example, averageBandwidth 2000000 gives 2000 and burstSize 204800 gives 200. A value of 1500
    * truncates to 1.
    */
   public static DvpgTrafficShapingPolicyModel.TrafficShapingPolicy getTrafficShapingPolicy(
            DistributedVirtualPort.TrafficShapingPolicy policy) {

      TrafficShapingPolicy trafficShapingPolicy = new TrafficShapingPolicy();
      if (policy == null) {
         trafficShapingPolicy.averageBandwidth = 100000L;
         trafficShapingPolicy.peakBandwidth = 100000L;
         trafficShapingPolicy.burstSize = 102400L;
         trafficShapingPolicy.enabled = false;
         return trafficShapingPolicy;
      }

      trafficShapingPolicy.averageBandwidth =
               getLongPolicyValue(policy.averageBandwidth, 100000L) / (long) 1000;
      trafficShapingPolicy.peakBandwidth =
               getLongPolicyValue(policy.peakBandwidth, 100000L)
                        / (long) 1000;
      trafficShapingPolicy.burstSize =
               getLongPolicyValue(policy.burstSize, 102400L) / (long) 1024;

      trafficShapingPolicy.enabled = getBooleanPolicyValue(policy.enabled);

      return trafficShapingPolicy;
   }

   /**
    * Builds a pool entry with the given key and name. Used for both vNIC and network pools so both
    * kinds share one model type.
    */
   private static DvpgResourceAllocationPolicyModel.NetworkResourcePool createResourcePool(String key, String name) {
      DvpgResourceAllocationPolicyModel.NetworkResourcePool resourcePool =
               new DvpgResourceAllocationPolicyModel.NetworkResourcePool();
      resourcePool.key = key;
      resourcePool.name = name;
      return resourcePool;
   }

   /**
    * Unboxes a nullable Boolean, treating null as false.
    */
   private static boolean getBooleanValue(Boolean bool) {
      return bool != null && bool;
   }

   /**
    * True only when the policy exists and holds a non-null true value. An absent policy or an
    * unset value both read as false.
    */
   private static boolean getBooleanPolicyValue(BoolPolicy boolPolicy) {
      return boolPolicy != null && boolPolicy.value != null && boolPolicy.value;
   }

   /**
    * Unboxes a LongPolicy, using defaultValue when the policy or its value is null.
    */
   private static long getLongPolicyValue(LongPolicy valuePolicy, long defaultValue) {
      return valuePolicy == null || valuePolicy.value == null ? defaultValue : valuePolicy.value;
  }

   /**
    * Returns the policy's string, or defaultValue when the policy or its value is null. The
    * resource pool code passes "-1" here.
    */
   private static String getStringPolicyValue(StringPolicy valuePolicy, String defaultValue) {
      return valuePolicy == null || valuePolicy.value == null ? defaultValue : valuePolicy.value;
  }

}

/*
 * Turns the policy data fetched for one distributed switch into the policy model used to manage
 * its port groups. getPoliciesData first derives availability flags from the switch's feature
 * capabilities, NIOC version and offload setting. It then calls a per-policy builder only for the
 * policies those flags allow, except traffic shaping and miscellaneous, which are always built.
 * Each builder validates the default port configuration, returns null when it is unusable, and
 * otherwise hands the relevant fields to DvPortgroupPolicyParser. The builders share no state;
 * everything flows through the single input object.
 */
package com.vmware.vsphere.client.h5.network.dvportgroup.manage;

import com.vmware.vim.binding.vim.dvs.VmwareDistributedVirtualSwitch;
import com.vmware.vsphere.client.h5.network.dvportgroup.common.DvPortgroupPolicyParser;
import com.vmware.vsphere.client.h5.network.dvportgroup.common.model.DvpgFailoverPolicyModel;
import com.vmware.vsphere.client.h5.network.dvportgroup.common.model.DvpgMiscPolicyModel;
import com.vmware.vsphere.client.h5.network.dvportgroup.common.model.DvpgMonitoringPolicyModel;
import com.vmware.vsphere.client.h5.network.dvportgroup.common.model.DvpgResourceAllocationPolicyModel;
import com.vmware.vsphere.client.h5.network.dvportgroup.common.model.DvpgSecurityPolicyModel;
import com.vmware.vsphere.client.h5.network.dvportgroup.common.model.DvpgTrafficShapingPolicyModel;
import com.vmware.vsphere.client.h5.network.dvportgroup.common.model.DvpgVlanPolicyModel;
import com.vmware.vsphere.client.h5.network.dvportgroup.manage.model.DvpgPoliciesModel;
import com.vmware.vsphere.client.h5.network.dvportgroup.manage.model.DvpgPolicyTypeModel;
import com.vmware.vsphere.client.h5.network.dvportgroup.manage.model.ManageDvPortgroupsPolicyData;

/**
 * Responsible for converting the fetched {@link ManageDvPortgroupsPolicyData} to
 * the {@link DvpgPoliciesModel}.
 */
public class ManageDvPortgroupsParser {
    /**
     * The input must not be null, because createPolicyTypeModel reads its fields before any null
     * check. Models whose availability flag is false are never assigned on the result. A switch
     * without VMware feature capabilities therefore gets at most the traffic-shaping and misc
     * models, and those may themselves be null.
     */
    public static DvpgPoliciesModel getPoliciesData(
            ManageDvPortgroupsPolicyData manageDvpgPolicyData) {
        DvpgPoliciesModel policiesModel =  new DvpgPoliciesModel();

        // The type model has to be built first, since every conditional below reads its flags.
        policiesModel.policyTypeModel = createPolicyTypeModel(manageDvpgPolicyData);

        if (policiesModel.policyTypeModel.isSecurityPolicyAvailable) {
            policiesModel.securityPolicyModel =
                    createSecurityPolicyModel(manageDvpgPolicyData);
        }
        if (policiesModel.policyTypeModel.isVlanPolicyAvailable) {
            policiesModel.vlanPolicyModel =
                    createVlanPolicyModel(manageDvpgPolicyData);
        }
        // No flag gates this call, including isTrafficShapingPolicyAvailable, which is only
        // recorded in the type model.
        policiesModel.trafficShapingPolicyModel =
                createTrafficShapingPolicyModel(manageDvpgPolicyData);
        if (policiesModel.policyTypeModel.isResAllocPolicyAvailable) {
            policiesModel.resourceAllocationPolicyModel =
                    createResourceAllocationPolicyModel(manageDvpgPolicyData);
        }
        if (policiesModel.policyTypeModel.isFailoverPolicyAvailable) {
            policiesModel.failoverPolicyModel =
                    createFailoverPolicyModel(manageDvpgPolicyData);
        }
        if (policiesModel.policyTypeModel.isMonitoringPolicyAvailable) {
            policiesModel.monitoringPolicyModel =
                    createMonitoringPolicyModel(manageDvpgPolicyData);
        }
        // Also built for every switch; it comes back null when the default port config is not a
        // VMware port config policy.
        policiesModel.miscPolicyModel =
                createMiscPolicyModel(manageDvpgPolicyData);

        return policiesModel;
    }

    /**
     * Create the DvpgPolicyTypeModel.
     */
    private static DvpgPolicyTypeModel createPolicyTypeModel(
            ManageDvPortgroupsPolicyData manageDvpgPolicyData) {

        DvpgPolicyTypeModel policyTypeModel = new DvpgPolicyTypeModel();

        // Policy types that may be enabled based on niocVersion and networkResourceManagement
        boolean netResourceMgmtSupported =
                manageDvpgPolicyData.featuresSupported != null &&
                manageDvpgPolicyData.featuresSupported.networkResourceManagementSupported;
        // Needs both network resource management support and NIOC version 2 or 3. For example,
        // support with version 3 gives true, while version 1 gives false. Short-circuiting means
        // niocVersion is read only when support is true, so it must be non-null in that case.
        policyTypeModel.isResAllocPolicyAvailable  =
                netResourceMgmtSupported &&
                (manageDvpgPolicyData.niocVersion.intValue() == 2 ||
                 manageDvpgPolicyData.niocVersion.intValue() == 3);

        // Traffic shaping is not available when network offload is enabled.
        boolean isNetworkOffloadEnabled = manageDvpgPolicyData.isNetworkOffloadEnabled != null &&
                                          manageDvpgPolicyData.isNetworkOffloadEnabled;
        // A null offload setting counts as disabled, so traffic shaping is available unless
        // offload is explicitly true.
        policyTypeModel.isTrafficShapingPolicyAvailable   = !isNetworkOffloadEnabled;

        // Traffic filter policy is never offered here.
        policyTypeModel.isTrafficFilterPolicyAvailable    = false;

        // Policy types that may be enabled if it is a vmware DVS
        boolean isVmwDvs = manageDvpgPolicyData.featuresSupported != null &&
                           manageDvpgPolicyData.featuresSupported instanceof VmwareDistributedVirtualSwitch.FeatureCapability;
        // The instanceof test also rejects null. For any other capability type these five flags
        // are not assigned and keep the model's initial values.
        if (isVmwDvs) {
            policyTypeModel.isSecurityPolicyAvailable  = true;
            policyTypeModel.isFailoverPolicyAvailable  = true;
            policyTypeModel.isVlanPolicyAvailable      = true;
            // A null ipfixSupported counts as unsupported, and the same null-as-false rule applies
            // to macLearningSupported on the next statement.
            policyTypeModel.isMonitoringPolicyAvailable= ((VmwareDistributedVirtualSwitch.FeatureCapability)manageDvpgPolicyData.featuresSupported). ipfixSupported != null &&
                                                         ((VmwareDistributedVirtualSwitch.FeatureCapability)manageDvpgPolicyData.featuresSupported).ipfixSupported; 
            policyTypeModel.isMacLearningPolicyAvailable = ((VmwareDistributedVirtualSwitch.FeatureCapability)manageDvpgPolicyData.featuresSupported).macLearningSupported != null &&
                                                           ((VmwareDistributedVirtualSwitch.FeatureCapability)manageDvpgPolicyData.featuresSupported).macLearningSupported;
        }

        return policyTypeModel;
    }

    /**
     * Builds the security model from the VMware default port config. It returns null for null
     * input or for any other port config type.
     */
    private static DvpgSecurityPolicyModel createSecurityPolicyModel(
            ManageDvPortgroupsPolicyData manageDvpgPolicyData) {
        if (manageDvpgPolicyData == null ||
            manageDvpgPolicyData.defaultPortConfig == null ||
            !(manageDvpgPolicyData.defaultPortConfig instanceof VmwareDistributedVirtualSwitch.VmwarePortConfigPolicy)) {
            return null;
        }

        VmwareDistributedVirtualSwitch.VmwarePortConfigPolicy defaultPortConfig = (VmwareDistributedVirtualSwitch.VmwarePortConfigPolicy) manageDvpgPolicyData.defaultPortConfig;

        // Get security policies
        VmwareDistributedVirtualSwitch.FeatureCapability featuresSupported = (VmwareDistributedVirtualSwitch.FeatureCapability) manageDvpgPolicyData.featuresSupported;
        // The unchecked cast above holds only because getPoliciesData calls this method when the
        // capabilities are a VMware FeatureCapability. A null macLearningSupported becomes false
        // before it is passed to the parser.
        boolean macLearningSupported = featuresSupported.macLearningSupported != null ? featuresSupported.macLearningSupported : false;

        DvpgSecurityPolicyModel securityPolicyModel =
                DvPortgroupPolicyParser.getSecurityPolicyModel(defaultPortConfig, macLearningSupported);
        return securityPolicyModel;
    }

    /**
     * Builds the VLAN model from the VMware default port config together with the switch's
     * private-VLAN configuration. It returns null when the port config is missing or of another
     * type.
     */
    private static DvpgVlanPolicyModel createVlanPolicyModel(
            ManageDvPortgroupsPolicyData manageDvpgPolicyData) {
        if (manageDvpgPolicyData == null ||
            manageDvpgPolicyData.defaultPortConfig == null ||
            !(manageDvpgPolicyData.defaultPortConfig instanceof VmwareDistributedVirtualSwitch.VmwarePortConfigPolicy)) {
            return null;
        }

        VmwareDistributedVirtualSwitch.VmwarePortConfigPolicy defaultPortConfig = (VmwareDistributedVirtualSwitch.VmwarePortConfigPolicy) manageDvpgPolicyData.defaultPortConfig;

        // Get vlan policies
        DvpgVlanPolicyModel vlanPolicyModel =
                DvPortgroupPolicyParser.getVlanPolicyModel(defaultPortConfig,
                        manageDvpgPolicyData.pvlanConfig);
        return vlanPolicyModel;
    }

    /**
     * Create the traffic-shaping policies model.
     */
    private static DvpgTrafficShapingPolicyModel createTrafficShapingPolicyModel(
            ManageDvPortgroupsPolicyData manageDvpgPolicyData) {

        // This builder runs for every switch, so this guard is what yields null for switches whose
        // default port config is not a VMware port config policy.
        if (manageDvpgPolicyData == null ||
            manageDvpgPolicyData.defaultPortConfig == null ||
            !(manageDvpgPolicyData.defaultPortConfig instanceof VmwareDistributedVirtualSwitch.VmwarePortConfigPolicy)) {
            return null;
        }

        VmwareDistributedVirtualSwitch.VmwarePortConfigPolicy defaultPortConfig = (VmwareDistributedVirtualSwitch.VmwarePortConfigPolicy) manageDvpgPolicyData.defaultPortConfig;

        // Get shaping policies
        DvpgTrafficShapingPolicyModel trafficShapingPolicyModel =
                DvPortgroupPolicyParser.getTrafficShapingPolicies(defaultPortConfig);

        return trafficShapingPolicyModel;
    }

    /**
     * Builds the teaming and failover model from the default port config plus the switch's uplink
     * port names, LACP group configs and load-balancing modes. It follows the same null rules as
     * the other builders.
     */
    private static DvpgFailoverPolicyModel createFailoverPolicyModel(
            ManageDvPortgroupsPolicyData manageDvpgPolicyData) {
        if (manageDvpgPolicyData == null ||
            manageDvpgPolicyData.defaultPortConfig == null ||
            !(manageDvpgPolicyData.defaultPortConfig instanceof VmwareDistributedVirtualSwitch.VmwarePortConfigPolicy)) {
            return null;
        }

        VmwareDistributedVirtualSwitch.VmwarePortConfigPolicy defaultPortConfig = (VmwareDistributedVirtualSwitch.VmwarePortConfigPolicy) manageDvpgPolicyData.defaultPortConfig;

        // Get failover policies
        DvpgFailoverPolicyModel failoverPolicyModel =
                DvPortgroupPolicyParser.getTeamingAndFailoverPolicy(defaultPortConfig,
                        manageDvpgPolicyData.uplinkPortNames,
                        manageDvpgPolicyData.lacpGroupConfigs,
                        manageDvpgPolicyData.loadBalancingModes);
        return failoverPolicyModel;
    }

    /**
     * Create the resource allocation policies model.
     */
    private static DvpgResourceAllocationPolicyModel createResourceAllocationPolicyModel(
            ManageDvPortgroupsPolicyData manageDvpgPolicyData) {

        // Unlike the other builders, this one rejects only nulls and passes the port config on
        // uncast, so any port config type reaches DvPortgroupPolicyParser. The inherit flag is
        // fixed to false and the default allocation id to "-1". These go alongside the NIOC
        // version and both resource pool lists.
        if (manageDvpgPolicyData == null ||
            manageDvpgPolicyData.defaultPortConfig == null) {
            return null;
        }

        // Get resource allocation policies
        DvpgResourceAllocationPolicyModel resourceAllocationPolicyModel =
                DvPortgroupPolicyParser.getResourceAllocationModel(
                        manageDvpgPolicyData.defaultPortConfig,
                        /*inherit?*/ false,
                        manageDvpgPolicyData.niocVersion,
                        /*defaultAllocationId*/ "-1",
                        manageDvpgPolicyData.vmVnicNetworkResourcePools,
                        manageDvpgPolicyData.networkResourcePools );
        return resourceAllocationPolicyModel;
    }

    /**
     * Creates the Monitoring policies model
     */
    private static DvpgMonitoringPolicyModel createMonitoringPolicyModel(
            ManageDvPortgroupsPolicyData manageDvpgPolicyData) {
        // This builder also requires VMware feature capabilities, because the IPFIX capability
        // read below exists only on FeatureCapability. Any failed check yields null.
        if (manageDvpgPolicyData == null ||
            manageDvpgPolicyData.defaultPortConfig == null ||
            !(manageDvpgPolicyData.defaultPortConfig instanceof VmwareDistributedVirtualSwitch.VmwarePortConfigPolicy) ||
            manageDvpgPolicyData.featuresSupported == null ||
            !(manageDvpgPolicyData.featuresSupported instanceof VmwareDistributedVirtualSwitch.FeatureCapability)) {
            return null;
        }

        VmwareDistributedVirtualSwitch.VmwarePortConfigPolicy defaultPortConfig = (VmwareDistributedVirtualSwitch.VmwarePortConfigPolicy) manageDvpgPolicyData.defaultPortConfig;
        // Both casts are safe here because the guard above checked each type.
        VmwareDistributedVirtualSwitch.FeatureCapability featuresSupported = (VmwareDistributedVirtualSwitch.FeatureCapability) manageDvpgPolicyData.featuresSupported;

        // Get IPFIX monitoring policies
        DvpgMonitoringPolicyModel monitoringPolicyModel =
                DvPortgroupPolicyParser.getIpfixPolicy(defaultPortConfig,
                        featuresSupported.ipfixCapability);
        return monitoringPolicyModel;
    }

    /**
     * Creates the Misc Policy model.
     */
    private static DvpgMiscPolicyModel createMiscPolicyModel(
            ManageDvPortgroupsPolicyData manageDvpgPolicyData) {

        // Builds the port-blocked model from the default port config. It returns null when that
        // config is absent or not a VMware port config policy.
        if (manageDvpgPolicyData == null ||
            manageDvpgPolicyData.defaultPortConfig == null ||
            !(manageDvpgPolicyData.defaultPortConfig instanceof VmwareDistributedVirtualSwitch.VmwarePortConfigPolicy)) {
            return null;
        }

        VmwareDistributedVirtualSwitch.VmwarePortConfigPolicy defaultPortConfig = (VmwareDistributedVirtualSwitch.VmwarePortConfigPolicy) manageDvpgPolicyData.defaultPortConfig;

        //Get Port Block Policy
        DvpgMiscPolicyModel miscPolicyModel = DvPortgroupPolicyParser
                .getPortBlockedPolicyModel(defaultPortConfig);
        return miscPolicyModel;
    }
}

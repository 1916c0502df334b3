/*
 * Builds the two models behind a distributed switch's health check monitor view: a per-host
 * summary with status labels, icons and warning counts, and a sorted list of detailed check items.
 * Each public method fetches a typed query binding for the switch reference and fills a new model
 * from it. For the summary, per-host helpers write labels and icons into one item per runtime
 * entry and bump counters on the shared summary object, and those counters are totalled only after
 * every host is done. For the details, uplink maps built from the host members go with each host's
 * results to a parser.
 */
package com.vmware.vsphere.client.h5.network.dvs.healthcheck;

import com.vmware.cis.data.api.QueryService;
import com.vmware.cis.data.api.binding.QueryBindingService;
import com.vmware.vim.binding.vim.DistributedVirtualSwitch.HealthCheckConfig;
import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vim.HostSystem.ConnectionState;
import com.vmware.vim.binding.vim.KeyValue;
import com.vmware.vim.binding.vim.NumericRange;
import com.vmware.vim.binding.vim.dvs.HostMember.HealthCheckResult;
import com.vmware.vim.binding.vim.dvs.HostMember.HostComponentState;
import com.vmware.vim.binding.vim.dvs.HostMember.PnicBacking;
import com.vmware.vim.binding.vim.dvs.HostMember.PnicSpec;
import com.vmware.vim.binding.vim.dvs.HostMember.RuntimeInfo;
import com.vmware.vim.binding.vim.dvs.VmwareDistributedVirtualSwitch.MtuHealthCheckResult;
import com.vmware.vim.binding.vim.dvs.VmwareDistributedVirtualSwitch.TeamingHealthCheckConfig;
import com.vmware.vim.binding.vim.dvs.VmwareDistributedVirtualSwitch.TeamingHealthCheckResult;
import com.vmware.vim.binding.vim.dvs.VmwareDistributedVirtualSwitch.TeamingMatchStatus;
import com.vmware.vim.binding.vim.dvs.VmwareDistributedVirtualSwitch.VlanHealthCheckResult;
import com.vmware.vim.binding.vim.dvs.VmwareDistributedVirtualSwitch.VlanMtuHealthCheckConfig;
import com.vmware.vim.binding.vim.host.HostProxySwitch;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.annotation.ModelMetadata;
import com.vmware.vise.data.query.internal.PropertyProviderBean;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vsphere.client.h5.network.dvs.healthcheck.model.DvsHealthCheckData;
import com.vmware.vsphere.client.h5.network.dvs.healthcheck.model.DvsHealthCheckDetailsData;
import com.vmware.vsphere.client.h5.network.dvs.healthcheck.model.DvsHealthCheckDetailsItemData;
import com.vmware.vsphere.client.h5.network.dvs.healthcheck.model.DvsHealthCheckDetailsQueryBinding;
import com.vmware.vsphere.client.h5.network.dvs.healthcheck.model.DvsHealthCheckHostMembersRuntimeQueryBinding;
import com.vmware.vsphere.client.h5.network.dvs.healthcheck.model.DvsHealthCheckItemData;
import com.vmware.vsphere.client.h5.network.dvs.healthcheck.model.DvsHealthCheckQueryBinding;
import com.vmware.vsphere.client.h5.network.dvs.healthcheck.model.HealthCheckHostMembersQueryBinding;
import com.vmware.vsphere.client.h5.network.util.NetworkStringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.ArrayUtils;

/**
 * Property provider for the properties of VmwareDistributedVirtualSwitch required for monitor's
 * Health Check tab data.
 */
public class DvsHealthCheckPropertyProvider implements PropertyProviderBean {
    /**
     * Icon class names returned to the view: green marks normal or up, yellow marks a warning or a
     * non-up state, and gray marks an unknown result.
     */
    private static final String ICON_GREEN = "vsphere-icon-status-ok";
    private static final String ICON_YELLOW = "vsphere-icon-status-warning";
    private static final String ICON_GRAY = "vsphere-icon-status-unknown";

    /**
     * Prepares and runs the typed bindings; each public method fetches one binding for the switch
     * reference passed in.
     */
    private QueryBindingService _queryBindingService;
    private QueryService _queryService;

    public DvsHealthCheckPropertyProvider(QueryBindingService queryBindingService, QueryService queryService) {
        this._queryBindingService = queryBindingService;
        this._queryService = queryService;
    }

    /**
     * Summary property: one item per host runtime entry, plus counts and an overall status. The
     * monitoring data is filled before the config flags, and the two steps write separate fields
     * of the result.
     */
    @ModelMetadata(
            type = "VmwareDistributedVirtualSwitch",
            propertyNamespace = "dvsHealthCheckMonitor",
            property = "dvsHealthCheckData")
    public DvsHealthCheckData getDvsHealthCheckData(ManagedObjectReference dvsMor) throws Exception {

        // The binding fields read later, runtimeInfos, hostsRuntimeData and healthCheckConfigs,
        // come from this one fetch for the given switch.
        DvsHealthCheckQueryBinding healthCheckQueryBinding = (DvsHealthCheckQueryBinding) _queryBindingService
                .prepare(DvsHealthCheckQueryBinding.class).fetch(dvsMor);

        DvsHealthCheckData healthCheckData = new DvsHealthCheckData();

        setHealthCheckMonitoringData(healthCheckQueryBinding, healthCheckData);

        setHealthCheckConfigStatus(healthCheckData, healthCheckQueryBinding);

        return healthCheckData;
    }

    /**
     * Details property: builds the item list from each host's VLAN, MTU and teaming results. When
     * the binding is null or either the runtime infos or the host members are empty, the model is
     * returned with its items left unset.
     */
    @ModelMetadata(
            type = "VmwareDistributedVirtualSwitch",
            propertyNamespace = "dvsHealthCheckMonitor",
            property = "dvsHealthCheckDetailsData")
    public DvsHealthCheckDetailsData getDvsHealthCheckDetailsData(ManagedObjectReference dvsMor) throws Exception {

        DvsHealthCheckDetailsQueryBinding healthCheckQueryBinding = (DvsHealthCheckDetailsQueryBinding) _queryBindingService
                .prepare(DvsHealthCheckDetailsQueryBinding.class).fetch(dvsMor);

        DvsHealthCheckDetailsData healthVlanCheckData = new DvsHealthCheckDetailsData();

        if (healthCheckQueryBinding != null && ArrayUtils.isNotEmpty(healthCheckQueryBinding.runtimeInfos)
                && ArrayUtils.isNotEmpty(healthCheckQueryBinding.dvsHostMembers)) {
            Map<String, Map<String, String>> hostNamePortPnicMap = new HashMap<String, Map<String, String>>();

            Map<String, Map<String, String>> hostNameKeyPortMap = new HashMap<String, Map<String, String>>();

            // Both maps are keyed by host name and map an uplink port key to the physical NIC
            // device or to the uplink name, for this switch's proxy switches only; the parser
            // receives them through the collections object.
            fillMaps(healthCheckQueryBinding.dvsHostMembers, healthCheckQueryBinding.uuid, hostNamePortPnicMap,
                    hostNameKeyPortMap);
            DvsHealthCheckDetailsDataParser parser = new DvsHealthCheckDetailsDataParser();

            DvsHealthCheckDetailsCollections dvsHealthCheckDetailsCollections = new DvsHealthCheckDetailsCollections();

            dvsHealthCheckDetailsCollections.setHostNamePortKeyPnicMap(hostNamePortPnicMap);

            dvsHealthCheckDetailsCollections.setHostNamePortKeyUplinkMap(hostNameKeyPortMap);

            // The list is read back after the loop, sorted and returned, so it is set on the
            // collections object before any add call receives it.
            dvsHealthCheckDetailsCollections.setDvsHealthCheckDetailsItemDataList(new ArrayList<>());

            for (RuntimeInfo hostRuntimeInfo : healthCheckQueryBinding.runtimeInfos) {
                // Hosts without results are skipped before any lookup, so no managed object or
                // host name is resolved for them.
                if (ArrayUtils.isNotEmpty(hostRuntimeInfo.getHealthCheckResult())) {

                    // The host reference is resolved to a HostSystem only to read its name for the
                    // parser.
                    HostSystem hostSystem = (HostSystem) ManagedObjectUtil.getManagedObject(hostRuntimeInfo.getHost());

                    // The host name and reference are set on the parser before this host's results
                    // are passed in, so the add calls below run with this host set.
                    parser.setHost(hostSystem.getName(), hostRuntimeInfo.getHost());

                    for (HealthCheckResult healthCheckResult : hostRuntimeInfo.getHealthCheckResult()) {
                        // The three type checks are independent, so a result that is none of these
                        // types is ignored.
                        if (healthCheckResult instanceof VlanHealthCheckResult) {
                            parser.addVlanHealthCheckDetails((VlanHealthCheckResult) healthCheckResult,
                                    dvsHealthCheckDetailsCollections);
                        }

                        if (healthCheckResult instanceof MtuHealthCheckResult) {
                            parser.addMtuHealthCheckDetails((MtuHealthCheckResult) healthCheckResult,
                                    dvsHealthCheckDetailsCollections);
                        }

                        if (healthCheckResult instanceof TeamingHealthCheckResult) {
                            parser.addIpHashHealthCheckDetails((TeamingHealthCheckResult) healthCheckResult,
                                    dvsHealthCheckDetailsCollections);
                        }
                    }
                }
            }

            List<DvsHealthCheckDetailsItemData> dvsHealthCheckDetailsItemDataList = dvsHealthCheckDetailsCollections
                    .getDvsHealthCheckDetailsItemDataList();

            // Sorting uses the item type's natural order, which the type must define as Comparable
            // for this call to compile.
            Collections.sort(dvsHealthCheckDetailsItemDataList);

            // The array is filled from the sorted list, so items reach the view in sorted order.
            healthVlanCheckData.detailsItemsData = dvsHealthCheckDetailsItemDataList
                    .toArray(new DvsHealthCheckDetailsItemData[dvsHealthCheckDetailsItemDataList.size()]);
        }

        return healthVlanCheckData;
    }

    // Fills maps of <host_name, Map<port_key, pnic>> and <host_name, Map<port_key, uplink_name>>
    private void fillMaps(HealthCheckHostMembersQueryBinding[] dvsHostMembers, String dvsUuid,
            Map<String, Map<String, String>> hostNamePortPnicMap, Map<String, Map<String, String>> hostNameKeyPortMap) {
        // For each host member and each of its proxy switches, builds both port key maps, but
        // stores them only for a proxy switch whose dvsUuid equals the given switch UUID. A host
        // with no matching proxy switch gets no entry, and if two members share a host name the
        // later one overwrites the earlier.
        for (HealthCheckHostMembersQueryBinding dvsHostMember : dvsHostMembers) {

            if (dvsHostMember.hostProxySwitches != null) {
                for (HostProxySwitch hostProxySwitch : dvsHostMember.hostProxySwitches) {
                    // The backing is cast to PnicBacking, so a backing of another type throws
                    // ClassCastException here; a null or empty pnicSpec array leaves the NIC map
                    // empty.
                    PnicSpec[] pnicSpecs = ((PnicBacking) hostProxySwitch.spec.backing).pnicSpec;
                    Map<String, String> uplinkPortKeyNameMap = new HashMap<String, String>();
                    Map<String, String> uplinkPortKeyPnicMap = new HashMap<String, String>();

                    if (ArrayUtils.isNotEmpty(pnicSpecs)) {
                        for (PnicSpec pnicSpec : pnicSpecs) {
                            uplinkPortKeyPnicMap.put(pnicSpec.uplinkPortKey, pnicSpec.pnicDevice);
                        }
                    }

                    // Uplink names come from the proxy switch's uplink ports, not from the NIC
                    // specs, so a port key can have a name with no NIC entry.
                    for (KeyValue keyValuePair : hostProxySwitch.uplinkPort) {
                        uplinkPortKeyNameMap.put(keyValuePair.key, keyValuePair.value);
                    }

                    // Both maps are built for every proxy switch before this check; only a
                    // matching one is kept, and a later match for the same host replaces an
                    // earlier one.
                    if (hostProxySwitch.dvsUuid.equals(dvsUuid)) {
                        hostNamePortPnicMap.put(dvsHostMember.hostName, uplinkPortKeyPnicMap);
                        hostNameKeyPortMap.put(dvsHostMember.hostName, uplinkPortKeyNameMap);
                    }
                }
            }
        }
    }

    /**
     * Writes the per-host items, then the warning counts, then the overall status. That order
     * matters because the overall status reads counters that setDvsStatus, setHostData and
     * setWarningsCount increment.
     */
    private void setHealthCheckMonitoringData(DvsHealthCheckQueryBinding healthCheckQueryBinding,
            DvsHealthCheckData healthCheckData) throws Exception {

        // Both runtime infos and host runtime data must be non-empty; otherwise the items and
        // counters are not touched and the status is set to normal with a green icon.
        if (healthCheckQueryBinding != null && ArrayUtils.isNotEmpty(healthCheckQueryBinding.runtimeInfos)
                && ArrayUtils.isNotEmpty(healthCheckQueryBinding.hostsRuntimeData)) {

            List<DvsHealthCheckItemData> dvsHealthCheckItemDataList = new ArrayList<DvsHealthCheckItemData>();

            RuntimeInfo[] runtimeInfos = healthCheckQueryBinding.runtimeInfos;
            for (RuntimeInfo hostRuntimeInfo : runtimeInfos) {

                DvsHealthCheckItemData healthCheckItemData = new DvsHealthCheckItemData();

                // Set DVS status
                setDvsStatus(hostRuntimeInfo, healthCheckItemData, healthCheckData);

                // Set Host data
                setHostData(hostRuntimeInfo, healthCheckQueryBinding.hostsRuntimeData, healthCheckItemData,
                        healthCheckData);

                // Set Health Check status
                if (ArrayUtils.isNotEmpty(hostRuntimeInfo.getHealthCheckResult())) {
                    HealthCheckResult[] healthCheckResults = hostRuntimeInfo.getHealthCheckResult();

                    // Each status setter scans the whole result array itself and picks out its own
                    // result type.
                    setMtuHealthCheckStatus(healthCheckResults, healthCheckItemData);

                    setVlanHealthCheckStatus(healthCheckResults, healthCheckItemData);

                    setTeamingAndFailoverHealthCheckStatus(healthCheckResults, healthCheckItemData);
                } else {
                    // With no results, all three checks show unknown with gray icons, so this host
                    // adds nothing to the three warning counters later.
                    healthCheckItemData.mtuHealthStatus = NetworkStringUtil.getString("dvs.healthCheck.status.unknown");
                    healthCheckItemData.mtuHealthStatusIcon = ICON_GRAY;
                    healthCheckItemData.vlanHealthStatus = NetworkStringUtil.getString("dvs.healthCheck.status.unknown");
                    healthCheckItemData.vlanHealthStatusIcon = ICON_GRAY;
                    healthCheckItemData.teamingAndFailoverHealthStatus = NetworkStringUtil
                            .getString("dvs.healthCheck.status.unknown");
                    healthCheckItemData.teamingAndFailoverHealthStatusIcon = ICON_GRAY;
                }

                dvsHealthCheckItemDataList.add(healthCheckItemData);
            }

            healthCheckData.dvsHealthCheckItems = dvsHealthCheckItemDataList
                    .toArray(new DvsHealthCheckItemData[dvsHealthCheckItemDataList.size()]);

            // Runs after the items array is set, because it iterates the stored items.
            setWarningsCount(healthCheckData);

            setOverallHealthCheckStatus(healthCheckData);

        } else {
            // If there are no hosts/runtime data health status is OK
            healthCheckData.normalOverallHealthCheckStatus = true;

            healthCheckData.overallHealthCheckStatusIcon = ICON_GREEN;
        }
    }

    /**
     * Maps the host's proxy switch status string to a label. Only up gives green; down, outOfSync,
     * disconnected, warning and pending all give yellow, and a status not in the map yields a null
     * label.
     */
    private void setDvsStatus(RuntimeInfo hostRuntimeInfo, DvsHealthCheckItemData healthCheckItemData,
            DvsHealthCheckData healthCheckData) {

        Map<String, String> hostProxySwitchStatusMap = getHostProxySwitchStatusMap();

        if (HostComponentState.up.name().equals(hostRuntimeInfo.status)) {
            healthCheckItemData.dvsStatus = hostProxySwitchStatusMap.get(HostComponentState.up.name());
            healthCheckItemData.dvsStatusIcon = ICON_GREEN;
        } else {
            // The raw status string is the lookup key, so it gets a label only when it equals one
            // of the six enum names.
            healthCheckItemData.dvsStatus = hostProxySwitchStatusMap.get(hostRuntimeInfo.status);

            // Only outOfSync is counted here; down or disconnected proxy switches turn yellow but
            // add nothing to the summary counters.
            if (HostComponentState.outOfSync.name().equals(hostRuntimeInfo.status)) {
                healthCheckData.outOfSyncHostsCount++;
            }

            healthCheckItemData.dvsStatusIcon = ICON_YELLOW;
        }
    }

    /**
     * Finds the runtime data whose provider equals this runtime entry's host by a linear scan,
     * taking the first match. With no match, the item's host state, names and icon stay unset and
     * no counter changes.
     */
    private void setHostData(RuntimeInfo hostRuntimeInfo, DvsHealthCheckHostMembersRuntimeQueryBinding[] hostsRuntimeData,
            DvsHealthCheckItemData healthCheckItemData, DvsHealthCheckData healthCheckData) throws Exception {

        DvsHealthCheckHostMembersRuntimeQueryBinding hostRuntimeData = null;

        Map<String, String> hostConnectionStateMap = getHostStateMap();

        // Get host data
        for (DvsHealthCheckHostMembersRuntimeQueryBinding data : hostsRuntimeData) {
            // A null provider never matches.
            if (data.provider != null && data.provider.equals(hostRuntimeInfo.getHost())) {
                hostRuntimeData = data;
                break;
            }
        }

        if (hostRuntimeData != null) {
            // Only disconnected, connected and notResponding have labels; any other connection
            // state gives a null host state unless the host is in maintenance mode.
            String connectionState = hostRuntimeData.hostConnectionState.toString();

            // Maintenance mode replaces the connection label, but the disconnected check below
            // still uses the raw connection state, so a disconnected host in maintenance mode is
            // still counted.
            if (hostRuntimeData.inMaintenanceMode) {
                healthCheckItemData.hostState = NetworkStringUtil.getString("dvs.healthCheck.hostState.maintenance.mode");
            } else {
                healthCheckItemData.hostState = hostConnectionStateMap.get(connectionState);
            }

            if (ConnectionState.disconnected.name().equals(connectionState)) {
                healthCheckData.disconnectedHostsCount++;
            }

            String hostName = hostRuntimeData.name;

            // The comparison is against the localized Connected label, so any other label,
            // including the maintenance mode one, gets the formatted name; for example a
            // disconnected host gets the name format filled with its name and the Disconnected
            // label, while hostName keeps the plain name.
            if (!healthCheckItemData.hostState
                    .equals(NetworkStringUtil.getString("HostListItemData.HostState.Connected"))) {
                healthCheckItemData.hostNameFormated = NetworkStringUtil
                        .getString("dvs.healthCheck.hostState.name.format", hostName, healthCheckItemData.hostState);

                // Host is not connected
                healthCheckItemData.hostName = hostName;
            } else {
                // Host is connected
                healthCheckItemData.hostNameFormated = hostName;

                healthCheckItemData.hostName = healthCheckItemData.hostNameFormated;
            }

            // The icon id is copied as the binding gives it.
            healthCheckItemData.hostIcon = hostRuntimeData.primaryIconId;
        }
    }

    /**
     * Starts at normal and green, then checks each MTU result. A mismatch or any VLAN range not
     * supporting the switch MTU sets warning and stops the scan. An MTU result with no supporting
     * ranges sets unknown but keeps scanning, so a later warning still wins while a later normal
     * result does not undo it.
     */
    private void setMtuHealthCheckStatus(HealthCheckResult[] healthCheckResults,
            DvsHealthCheckItemData healthCheckItemData) {
        healthCheckItemData.mtuHealthStatus = NetworkStringUtil.getString("dvs.healthCheck.status.normal");
        healthCheckItemData.mtuHealthStatusIcon = ICON_GREEN;

        for (HealthCheckResult healthCheckResult : healthCheckResults) {
            if (healthCheckResult instanceof MtuHealthCheckResult) {
                MtuHealthCheckResult mtuHealthCheckResult = (MtuHealthCheckResult) healthCheckResult;

                NumericRange[] vlanNotSupportSwitchMtu = mtuHealthCheckResult.vlanNotSupportSwitchMtu;
                NumericRange[] vlanSupportSwitchMtu = mtuHealthCheckResult.vlanSupportSwitchMtu;
                boolean mtuMismatch = mtuHealthCheckResult.mtuMismatch;

                // For example, two MTU results where the first has empty supported ranges and the
                // second has mtuMismatch true end as warning: the first sets unknown, the second
                // overwrites it and breaks.
                if (mtuMismatch || ArrayUtils.isNotEmpty(vlanNotSupportSwitchMtu)) {
                    healthCheckItemData.mtuHealthStatus = NetworkStringUtil.getString("dvs.healthCheck.status.warning");
                    healthCheckItemData.mtuHealthStatusIcon = ICON_YELLOW;
                    break;
                }

                if (!ArrayUtils.isNotEmpty(vlanSupportSwitchMtu)) {
                    healthCheckItemData.mtuHealthStatus = NetworkStringUtil
                            .getString("dvs.healthCheck.status.unknown");
                    healthCheckItemData.mtuHealthStatusIcon = ICON_GRAY;
                }
            }
        }
    }

    /**
     * Same pattern as the MTU status: normal by default, warning and stop on any untrunked VLAN,
     * and unknown when a VLAN result has no trunked VLANs and no later result is a warning.
     */
    private void setVlanHealthCheckStatus(HealthCheckResult[] healthCheckResults,
            DvsHealthCheckItemData healthCheckItemData) {
        healthCheckItemData.vlanHealthStatus = NetworkStringUtil.getString("dvs.healthCheck.status.normal");
        healthCheckItemData.vlanHealthStatusIcon = ICON_GREEN;

        for (HealthCheckResult healthCheckResult : healthCheckResults) {
            if (healthCheckResult instanceof VlanHealthCheckResult) {
                VlanHealthCheckResult vlanHealthCheckResult = (VlanHealthCheckResult) healthCheckResult;

                if (ArrayUtils.isNotEmpty(vlanHealthCheckResult.untrunkedVlan)) {
                    healthCheckItemData.vlanHealthStatus = NetworkStringUtil.getString("dvs.healthCheck.status.warning");
                    healthCheckItemData.vlanHealthStatusIcon = ICON_YELLOW;
                    break;
                }

                if (!ArrayUtils.isNotEmpty(vlanHealthCheckResult.trunkedVlan)) {
                    healthCheckItemData.vlanHealthStatus = NetworkStringUtil
                            .getString("dvs.healthCheck.status.unknown");
                    healthCheckItemData.vlanHealthStatusIcon = ICON_GRAY;
                }
            }
        }
    }

    /**
     * Unlike the MTU and VLAN setters this one sets no default first: each teaming result without
     * a mismatch sets normal, a mismatch sets warning and ends the scan, and the null check
     * afterward gives unknown when the loop assigned nothing.
     */
    private void setTeamingAndFailoverHealthCheckStatus(HealthCheckResult[] healthCheckResults,
            DvsHealthCheckItemData healthCheckItemData) {
        for (HealthCheckResult healthCheckResult : healthCheckResults) {
            if (healthCheckResult instanceof TeamingHealthCheckResult) {
                TeamingHealthCheckResult teamingHealthCheckResult = (TeamingHealthCheckResult) healthCheckResult;

                // teamingStatus is compared as a string against the enum names, so any other
                // value, including null, counts as no mismatch.
                boolean ipHashMismatch = TeamingMatchStatus.iphashMismatch.name()
                        .equals(teamingHealthCheckResult.teamingStatus);
                boolean nonIphashMismatch = TeamingMatchStatus.nonIphashMismatch.name()
                        .equals(teamingHealthCheckResult.teamingStatus);

                // Either an IP hash or a non-IP hash teaming mismatch, display Warning
                if (ipHashMismatch || nonIphashMismatch) {
                    healthCheckItemData.teamingAndFailoverHealthStatus = NetworkStringUtil
                            .getString("dvs.healthCheck.status.warning");
                    healthCheckItemData.teamingAndFailoverHealthStatusIcon = ICON_YELLOW;
                    break;
                }

                // A later non-mismatch result only rewrites normal over normal; a mismatch
                // anywhere in the array still breaks out as warning.
                healthCheckItemData.teamingAndFailoverHealthStatus = NetworkStringUtil
                        .getString("dvs.healthCheck.status.normal");
                healthCheckItemData.teamingAndFailoverHealthStatusIcon = ICON_GREEN;
            }
        }

        if (healthCheckItemData.teamingAndFailoverHealthStatus == null) {
            healthCheckItemData.teamingAndFailoverHealthStatus = NetworkStringUtil
                    .getString("dvs.healthCheck.status.unknown");
            healthCheckItemData.teamingAndFailoverHealthStatusIcon = ICON_GRAY;
        }
    }

    /**
     * Counts hosts, not results: each item adds at most one to each counter, found by comparing
     * its status string with the localized warning label. Teaming warnings from both IP hash and
     * non-IP hash mismatches go into ipHashMismatchCount.
     */
    private void setWarningsCount(DvsHealthCheckData healthCheckData) {
        for (DvsHealthCheckItemData itemData : healthCheckData.dvsHealthCheckItems) {
            if (NetworkStringUtil.getString("dvs.healthCheck.status.warning").equals(itemData.vlanHealthStatus)) {
                healthCheckData.unsupportedVlansCount++;
            }

            if (NetworkStringUtil.getString("dvs.healthCheck.status.warning").equals(itemData.mtuHealthStatus)) {
                healthCheckData.mtuMismatchCount++;
            }

            if (NetworkStringUtil.getString("dvs.healthCheck.status.warning")
                    .equals(itemData.teamingAndFailoverHealthStatus)) {
                healthCheckData.ipHashMismatchCount++;
            }
        }
    }

    /**
     * Any nonzero value among the five counters makes the overall status not normal with a yellow
     * icon; only all five at zero gives green.
     */
    private void setOverallHealthCheckStatus(DvsHealthCheckData healthCheckData) {
        boolean dvsHealthCheckResultIssues = (healthCheckData.mtuMismatchCount > 0
                || healthCheckData.unsupportedVlansCount > 0 || healthCheckData.ipHashMismatchCount > 0);
        boolean dvsHostConnectivityIssues = (healthCheckData.disconnectedHostsCount > 0
                || healthCheckData.outOfSyncHostsCount > 0);

        if (!dvsHealthCheckResultIssues && !dvsHostConnectivityIssues) {
            healthCheckData.normalOverallHealthCheckStatus = true;
            healthCheckData.overallHealthCheckStatusIcon = ICON_GREEN;
        } else {
            healthCheckData.normalOverallHealthCheckStatus = false;
            healthCheckData.overallHealthCheckStatusIcon = ICON_YELLOW;
        }

        // The total is the plain sum of the five counters; for example 2 MTU, 1 VLAN, 0 teaming, 1
        // disconnected and 0 out of sync give 4 warnings.
        healthCheckData.overallWarningsCount = healthCheckData.mtuMismatchCount
                + healthCheckData.unsupportedVlansCount + healthCheckData.ipHashMismatchCount
                + healthCheckData.disconnectedHostsCount + healthCheckData.outOfSyncHostsCount;
    }

    /**
     * Copies the enable flag from the VLAN and MTU config and from the teaming config. If a config
     * type appears more than once the last one wins, and a missing type leaves its flag unset.
     */
    private void setHealthCheckConfigStatus(DvsHealthCheckData healthCheckData,
            DvsHealthCheckQueryBinding healthCheckQueryBinding) {

        if (ArrayUtils.isNotEmpty(healthCheckQueryBinding.healthCheckConfigs)) {
            for (HealthCheckConfig healthCheckConfig : healthCheckQueryBinding.healthCheckConfigs) {
                if (healthCheckConfig instanceof VlanMtuHealthCheckConfig) {
                    healthCheckData.vlanAndMtuHealthCheckEnabled = healthCheckConfig.enable;
                }

                if (healthCheckConfig instanceof TeamingHealthCheckConfig) {
                    healthCheckData.teamingAndFailoverHealthCheckEnabled = healthCheckConfig.enable;
                }
            }
        }
    }

    /**
     * Builds a new map from connection state names to localized labels on each call; only three
     * states are mapped, and setHostData looks up the state's string form in it.
     */
    private Map<String, String> getHostStateMap() {
        Map<String, String> hostConnectionStateMap = new HashMap<String, String>();
        hostConnectionStateMap.put(ConnectionState.disconnected.name(),
                NetworkStringUtil.getString("HostListItemData.HostState.Disconnected"));
        hostConnectionStateMap.put(ConnectionState.connected.name(),
                NetworkStringUtil.getString("HostListItemData.HostState.Connected"));
        hostConnectionStateMap.put(ConnectionState.notResponding.name(),
                NetworkStringUtil.getString("HostListItemData.HostState.NotResponding"));

        return hostConnectionStateMap;
    }

    /**
     * Builds a new map from proxy switch status names to localized labels on each call, covering
     * six states; setDvsStatus looks up the raw status string in it.
     */
    private Map<String, String> getHostProxySwitchStatusMap() {
        Map<String, String> hostProxySwitchStatusMap = new HashMap<String, String>();
        hostProxySwitchStatusMap.put(HostComponentState.up.name(),
                NetworkStringUtil.getString("HostListItemData.DvsConnectionState.Up"));
        hostProxySwitchStatusMap.put(HostComponentState.down.name(),
                NetworkStringUtil.getString("HostListItemData.DvsConnectionState.Down"));
        hostProxySwitchStatusMap.put(HostComponentState.outOfSync.name(),
                NetworkStringUtil.getString("HostListItemData.DvsConnectionState.OutOfSync"));
        hostProxySwitchStatusMap.put(HostComponentState.disconnected.name(),
                NetworkStringUtil.getString("HostListItemData.DvsConnectionState.Disconnected"));
        hostProxySwitchStatusMap.put(HostComponentState.warning.name(),
                NetworkStringUtil.getString("HostListItemData.DvsConnectionState.Warning"));
        hostProxySwitchStatusMap.put(HostComponentState.pending.name(),
                NetworkStringUtil.getString("HostListItemData.DvsConnectionState.Pending"));

        return hostProxySwitchStatusMap;
    }
}

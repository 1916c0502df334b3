/*
 * Reads and writes the agent VM datastore and network chosen for one host. getFullAgentVmSettings
 * runs a single query whose OR-ed constraints return the host itself, its datastores and its
 * non-uplink networks, requesting the name and the host's two agent VM properties for every item.
 * createDataFromResultSet then sorts the mixed items by type into two option lists, each led by a
 * "--" entry with a null reference, and reads the current selections from the host item. apply
 * sends the chosen datastore and network to the host's EsxAgentHostManager and reports any failure
 * in the returned OperationResult instead of throwing.
 */
package com.vmware.vsphere.client.h5.host.config;

import com.vmware.vim.binding.vim.Datastore;
import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vim.Network;
import com.vmware.vim.binding.vim.OpaqueNetwork;
import com.vmware.vim.binding.vim.dvs.DistributedVirtualPortgroup;
import com.vmware.vim.binding.vim.host.EsxAgentHostManager;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.OperationResult;
import com.vmware.vise.data.Constraint;
import com.vmware.vise.data.common.NameValuePair;
import com.vmware.vise.data.mutation.MutationProvider;
import com.vmware.vise.data.query.Comparator;
import com.vmware.vise.data.query.Conjoiner;
import com.vmware.vise.data.query.PropertyProviderBean;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.data.query.type;
import com.vmware.vise.data.query.util.QueryExecutor;
import com.vmware.vise.data.query.util.QuerySpecBuilder;
import com.vmware.vise.data.query.util.ResultUtil;
import com.vmware.vise.util.ValidationUtil;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vise.vim.commons.MixedUtil;
import com.vmware.vsphere.client.h5.host.config.spec.AgentVmSettingsSpec;

import java.util.ArrayList;
import java.util.List;

/**
 * Data provider and mutation provider for getting and setting agent VM settings
 * and configuration for full agent vm.
 */
public class FullAgentVmSettingsProvider implements PropertyProviderBean,
        MutationProvider {
    /**
     * Property of distributed port groups; only those with the value false are offered as
     * networks.
     */
    private static final String IS_UPLINK_PORTGROUP = "isUplinkPortgroup";
    /**
     * Path to the host's current agent VM datastore; requested for every item but read only from
     * the HostSystem item.
     */
    private static final String HS_AGENT_VM_DATASTORE = "summary.config.agentVmDatastore";
    private static final String HS_AGENT_VM_NETWORK = "summary.config.agentVmNetwork";
    /**
     * Path to the reference of the host's EsxAgentHostManager, which apply resolves on each call.
     */
    private static final String HS_ESX_AGENT_HOST_MANAGER = "configManager.esxAgentHostManager";

    // Query builder
    private final QuerySpecBuilder _querySpecBuilder;

    // Query executor
    private final QueryExecutor _queryExecutor;

    /**
     * Stores the injected executor and builder as given; a null dependency is not rejected here
     * and only fails once a query runs.
     */
    public FullAgentVmSettingsProvider(QueryExecutor queryExecutor,
            QuerySpecBuilder querySpecBuilder) {
        this._querySpecBuilder = querySpecBuilder;
        this._queryExecutor = queryExecutor;
    }

    /**
     * Runs the single query from buildQuery for this host and turns the mixed result set into
     * option lists plus the current selections.
     */
    @type("HostSystem")
    public AgentVmSettingsResult getFullAgentVmSettings(
            ManagedObjectReference hostRef) throws Exception {
        QuerySpec query = buildQuery(hostRef);
        ResultSet rs = _queryExecutor.getData(query);
        return createDataFromResultSet(rs);
    }

    public OperationResult apply(ManagedObjectReference hostRef,
            AgentVmSettingsSpec configSpec) {
        // Only configSpec is checked; hostRef is not validated before use.
        ValidationUtil.paramsNotNull(new Object[] { configSpec });

        OperationResult result = new OperationResult();
        // Set before the try so that a failed result still names the host.
        result.entity = hostRef;

        // Construct config info object to pass to the API
        EsxAgentHostManager.ConfigInfo configInfo = new EsxAgentHostManager.ConfigInfo();

        try {
            // A null datastore or network, as carried by the "--" option, is passed to the API
            // unchanged.
            configInfo.agentVmDatastore = configSpec.datastore;
            configInfo.agentVmNetwork = configSpec.network;

            // Get the managed object reference of the EsxAgentHostManager
            ManagedObjectReference managerRef = (ManagedObjectReference) _queryExecutor
                    .getProperty(hostRef, HS_ESX_AGENT_HOST_MANAGER);
            // The manager is looked up from the host's config manager property on every call
            // rather than cached.
            EsxAgentHostManager manager = (EsxAgentHostManager) ManagedObjectUtil
                    .getManagedObject(managerRef);

            manager.updateConfig(configInfo);
        } catch (Exception e) {
            // Any exception, including a failed manager lookup before updateConfig, becomes a
            // method fault on the result, so callers must check result.error.
            result.error = MixedUtil.getMethodFault(e);
        }

        return result;
    }

    /**
     * Builds one query that returns the host, its eligible networks and its datastores together,
     * so a single round trip serves both option lists and the current selections.
     */
    private QuerySpec buildQuery(ManagedObjectReference hostRef) {
        // Accept only the specified host system
        Constraint hostConstraint = this._querySpecBuilder
                .createObjectIdentityConstraint(hostRef);

        // Get networks constraints
        Constraint networkConstraint = buildNetworkConstraint(hostConstraint);

        // Get datastore constraint
        Constraint datastoreConstraint = buildDatastoreConstraint(hostConstraint);

        // OR union, so the result mixes HostSystem, network and Datastore objects;
        // createDataFromResultSet tells them apart by type.
        Constraint constraint = this._querySpecBuilder
                .combineIntoSingleConstraint(new Constraint[] { hostConstraint,
                        networkConstraint, datastoreConstraint },
                        Conjoiner.OR);

        // The same three properties are requested for every item; for datastores and networks only
        // name is used.
        QuerySpec query = this._querySpecBuilder.buildQuerySpec(constraint,
                new String[] { "name", HS_AGENT_VM_DATASTORE,
                        HS_AGENT_VM_NETWORK });

        return query;
    }

    /**
     * Builds the networks constraint, Networks that are available on the host
     * and are not uplink port groups
     * 
     * @param hostConstraint
     * @return specified constraint for networks
     */
    private Constraint buildNetworkConstraint(Constraint hostConstraint) {
        // Get the Host networks
        Constraint allHostNetworks = this._querySpecBuilder
                .createRelationalConstraint("allNetwork",
                        hostConstraint, true, "AnyNetwork");

        // Select all regular networks
        Constraint nwOnlyConstraint = new Constraint();
        // A bare target type with no property condition, so any Network passes this branch; the
        // AND with allHostNetworks below limits it to the host's networks.
        nwOnlyConstraint.targetType = Network.class.getSimpleName();

        // Select all opaque networks
        Constraint opaqueNwConstraint = new Constraint();
        opaqueNwConstraint.targetType = OpaqueNetwork.class.getSimpleName();

        // Get the non uplink portgroups
        Constraint nonUplinkConstraint = this._querySpecBuilder
                .createPropertyConstraint(
                        DistributedVirtualPortgroup.class.getSimpleName(),
                        IS_UPLINK_PORTGROUP, Comparator.EQUALS, false);

        // A network passes if it is a plain Network, an OpaqueNetwork, or a
        // DistributedVirtualPortgroup whose isUplinkPortgroup is false; an uplink port group
        // matches none of the three and is dropped.
        Constraint nonUplinkNwConstraint = this._querySpecBuilder
                .combineIntoSingleConstraint(new Constraint[] {
                        nwOnlyConstraint, opaqueNwConstraint,
                        nonUplinkConstraint }, Conjoiner.OR);

        // Final becomes networks available on host && non uplinks
        Constraint networkConstraint = this._querySpecBuilder
                .combineIntoSingleConstraint(new Constraint[] {
                        allHostNetworks, nonUplinkNwConstraint }, Conjoiner.AND);

        return networkConstraint;
    }

    /**
     * @param hostConstraint
     * @return specified constraint for datastores
     */
    private Constraint buildDatastoreConstraint(Constraint hostConstraint) {
        // Follows the host's datastore relation to Datastore objects with no further filtering, in
        // the same form as allHostNetworks.
        Constraint dsConstraint = this._querySpecBuilder
                .createRelationalConstraint("datastore",
                        hostConstraint, true, Datastore.class.getSimpleName());

        return dsConstraint;
    }

    /**
     * Returns both lists with a leading "--" entry whose value is null, followed by the datastores
     * and networks in result order, and the host's current datastore and network, which stay null
     * when the host item lacks them.
     */
    private AgentVmSettingsResult createDataFromResultSet(ResultSet resultSet) {
        ManagedObjectReference selectedDatastore = null;
        ManagedObjectReference selectedNetwork = null;
        List<NameValuePair> networks = new ArrayList<NameValuePair>();
        List<NameValuePair> datastores = new ArrayList<NameValuePair>();

        // Label of the placeholder entry that stands for no selection.
        String NO_DATA = "--";

        // Add the No Datastore option
        datastores.add(new NameValuePair(NO_DATA, null));

        // Add the no networks option
        networks.add(new NameValuePair(NO_DATA, null));

        // Items come back in any order; the selections depend only on the host item and not on
        // where it appears.
        for (ResultItem item : resultSet.items) {
            ManagedObjectReference objRef = (ManagedObjectReference) item.resourceObject;
            if (ManagedObjectUtil.isOfType(objRef, HostSystem.class)) {
                PropertyValue selectedDatastoreProp = ResultUtil
                        .getPropertyValue(item, HS_AGENT_VM_DATASTORE);

                // A missing property leaves the selection null, matching the "--" entry's null
                // value.
                if (selectedDatastoreProp == null) {
                    selectedDatastore = null;
                } else {
                    selectedDatastore = (ManagedObjectReference) selectedDatastoreProp.value;
                }

                PropertyValue selectedNetworkProp = ResultUtil.getPropertyValue(
                        item, HS_AGENT_VM_NETWORK);

                if (selectedNetworkProp == null) {
                    selectedNetwork = null;
                } else {
                    selectedNetwork = (ManagedObjectReference) selectedNetworkProp.value;
                }
            } else if (ManagedObjectUtil.isOfType(objRef, Datastore.class)) {
                // Appended after the placeholder, so index 0 of each list is always the "--"
                // entry.
                datastores.add(nameAndObjRef(item, objRef));
            } else if (ManagedObjectUtil.isOfType(objRef, Network.class)
                    || ManagedObjectUtil.isOfType(objRef, OpaqueNetwork.class)
                    || ManagedObjectUtil.isOfType(objRef,
                            DistributedVirtualPortgroup.class)) {
                // Distributed port groups are matched here as well as plain and opaque networks,
                // mirroring the network constraint.
                networks.add(nameAndObjRef(item, objRef));
            }
        }

        return new AgentVmSettingsResult(datastores, selectedDatastore,
                networks, selectedNetwork);
    }

    private NameValuePair nameAndObjRef(ResultItem item,
            ManagedObjectReference objRef) {
        // The name property is read and cast to String for every datastore and network item.
        return new NameValuePair((String) ResultUtil.getPropertyValue(item,
                "name").value, objRef);
    }
}

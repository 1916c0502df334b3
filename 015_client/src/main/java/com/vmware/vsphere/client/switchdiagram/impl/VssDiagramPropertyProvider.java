/*
 * Answers two host-scoped data queries for a standard switch diagram. The first sends one request
 * with two named queries: the host's networks with their names, and the host's VMs with their
 * network relation. It then builds one spec per network, counts the VMs on each, and returns the
 * specs that have a name and a provider. The second asks for the host's VMs that belong to any of
 * the given networks, reads five properties into each VM spec, and keeps VMs that have a name, a
 * provider and devices. Both calls time themselves and log the duration at debug level.
 */
package com.vmware.vsphere.client.switchdiagram.impl;

import com.vmware.vim.binding.vim.Network;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.vm.FaultToleranceConfigInfo;
import com.vmware.vim.binding.vim.vm.device.VirtualDevice;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.Constraint;
import com.vmware.vise.data.query.Conjoiner;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.ObjectIdentityConstraint;
import com.vmware.vise.data.query.PropertyProviderBean;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.QueryUtil;
import com.vmware.vise.data.query.RelationalConstraint;
import com.vmware.vise.data.query.RequestSpec;
import com.vmware.vise.data.query.Response;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.data.query.type;
import com.vmware.vise.util.ArrayUtil;
import com.vmware.vise.util.Predicate;
import com.vmware.vise.util.collection.CollectionUtil;
import com.vmware.vsphere.client.dvs.specs.switchdiagram.StandardNetworkSpec;
import com.vmware.vsphere.client.dvs.specs.switchdiagram.SwitchDiagramVmSpec;
import com.vmware.vsphere.client.networking.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Property provider for Vss Diagram
 */
public class VssDiagramPropertyProvider implements PropertyProviderBean {
    /* Property names */
    private static final String HOST_STANDARD_NETWORK_RELATION = "standardnetwork";
    /* Relation between host and vm */
    private static final String HOST_VM_PROPERTY = "vm";
    /**
     * Read from each VM item in updateVmCounts, where the value is cast to an Object[] of network
     * references; it is the same string as the host-to-network relation.
     */
    private static final String VM_STANDARD_NETWORK_PROPERTY = "standardnetwork";
    private static final String VM_NAME_PROPERTY = "name";
    /**
     * Type-checked as VirtualDevice[] in populateVmProperty; getVmSpecList drops VMs whose value
     * is null or empty.
     */
    private static final String VM_DEVICE_STD_BACKING_PROPERTY
        = "virtualEthernetStandardBacking";
    private static final String VM_POWER_STATE_PROPERTY = "runtime.powerState";
    private static final String VM_FT_INFO_PROPERTY = "config.ftInfo";
    private static final String VM_CONNECTION_STATE_PROPERTY
        = "runtime.connectionState";
    /**
     * Full property list for the VM query in getVmsQuerySpec; populateVmProperty needs a branch
     * for each entry, or the value is fetched but never stored.
     */
    private static final String[] VSS_DIAGRAM_VM_PROPERTIES =
        {VM_NAME_PROPERTY, VM_DEVICE_STD_BACKING_PROPERTY,
         VM_POWER_STATE_PROPERTY, VM_FT_INFO_PROPERTY,
         VM_CONNECTION_STATE_PROPERTY};
    /**
     * Used both as the property fetched for each network and as the field name passed to
     * Util.isFieldInitialized.
     */
    private static final String STANDARD_NETWORK_NAME_PROPERTY = "name";
    /**
     * Network-to-VM relation used to build one constraint per requested network.
     */
    private static final String STANDARD_NETWORK_VM_PROPERTY = "vm";

    /* Query names */
    private static final String VSS_DIAGRAM_VM_NET_QUERY_SPEC = "ns-vssdiagram-vmnet";
    /**
     * Result sets are found by these names rather than by position, so the name set on a query
     * spec must match the name used to look it up.
     */
    private static final String VSS_DIAGRAM_NET_PROPS_QUERY_SPEC = "ns-vssdiagram-network-props";
    private static final String VSS_DIAGRAM_VMS_QUERY_SPEC = "ns-vssdiagram-vms";

    private static Log _logger =
        LogFactory.getLog(VssDiagramPropertyProvider.class);

    /**
     * Only collaborator; each public method makes one getData call at most.
     */
    private final DataService _dataService;

    /**
     * Ctor
     *
     * @param dataService
     */
    public VssDiagramPropertyProvider(DataService dataService) {
        _dataService = dataService;
    }


    /**
     * Getter for StandardNetworkSpec[] property
     *
     * @param hostSystemRef
     * @return StandardNetworkSpec[]
     * @throws Exception
     */
    @type("HostSystem")
    public StandardNetworkSpec[] getStandardNetworkSpec(ManagedObjectReference hostSystemRef)
    throws Exception {
        // Taken before the query is built, so the logged time covers query building, the fetch and
        // all post-processing.
        long startTimeMs = System.currentTimeMillis();
        RequestSpec requestSpec = new RequestSpec();
        // Both queries go in one request, so networks and VMs arrive in a single round trip.
        requestSpec.querySpec = getNetworksAndVmsQuerySpecs(hostSystemRef);

        Response response = _dataService.getData(requestSpec);

        ResultSet pgResults = Util.findResultSetByName(VSS_DIAGRAM_NET_PROPS_QUERY_SPEC,
                response);
        // Each result set is passed to Util.validateResultSet before its items are read.
        Util.validateResultSet(VSS_DIAGRAM_NET_PROPS_QUERY_SPEC, pgResults);
        // The map has to exist before updateVmCounts runs, because counting only increments specs
        // already in it.
        Map<ManagedObjectReference, StandardNetworkSpec> stdNetworkMap =
            getStandardNetworkSpecMap(pgResults);

        ResultSet vmResults = Util.findResultSetByName(VSS_DIAGRAM_VM_NET_QUERY_SPEC,
                response);
        Util.validateResultSet(VSS_DIAGRAM_VM_NET_QUERY_SPEC, vmResults);
        // Example: VM A on net1 and net2, and VM B on net1, give net1 a count of 2 and net2 a
        // count of 1.
        updateVmCounts(stdNetworkMap, vmResults);

        // The result follows HashMap iteration, so the order of the returned networks is not
        // fixed.
        List<StandardNetworkSpec> stdNetworkList = CollectionUtil.filterToList(stdNetworkMap.values(),
                new Predicate<StandardNetworkSpec>() {
                    @Override
                    public boolean evaluate(StandardNetworkSpec spec) {
                        return Util.isFieldInitialized(spec.name != null, spec, STANDARD_NETWORK_NAME_PROPERTY)
                            && Util.isFieldInitialized(spec.provider != null, spec, "provider");
                    }
                });
        // The guard skips summing VM counts when debug logging is off.
        if (_logger.isDebugEnabled()) {
            logStandardNetworkRetrievalDuration(stdNetworkList, System.currentTimeMillis() - startTimeMs);
        }

        return stdNetworkList.toArray(new StandardNetworkSpec[stdNetworkList.size()]);
    }


    /**
     * Getter for SwitchDiagramVmSpec[] property
     *
     * @param hostSystemRef
     * @param networkRefs
     * @return SwitchDiagramVmSpec[]
     * @throws Exception
     */
    @type("HostSystem")
    public SwitchDiagramVmSpec[] getVmsForStandardNetworks(ManagedObjectReference hostSystemRef, Object[] networkRefs)
            throws Exception {
        // A null or empty argument returns an empty array with no query and no timing log.
        if (ArrayUtil.isNullOrEmpty(networkRefs)) {
            return new SwitchDiagramVmSpec[0];
        }

        long startTimeMs = System.currentTimeMillis();
        // This is null when no element of networkRefs is a ManagedObjectReference; then no request
        // is sent, the result is an empty array, and the debug log still runs.
        QuerySpec querySpecVms = getVmsQuerySpec(hostSystemRef, networkRefs);
        Response response = null;
        if (querySpecVms != null) {
            RequestSpec requestSpec = new RequestSpec();
            requestSpec.querySpec = new QuerySpec[]{querySpecVms};

            response = _dataService.getData(requestSpec);
        }

        SwitchDiagramVmSpec[] vmArray;
        // Only the first result set is read, since the request holds exactly one query.
        if (response != null && !ArrayUtil.isNullOrEmpty(response.resultSet)) {
            Util.validateResultSet(VSS_DIAGRAM_VMS_QUERY_SPEC, response.resultSet[0]);
            List<SwitchDiagramVmSpec> vmList = getVmSpecList(response.resultSet[0]);
            vmArray = vmList.toArray(new SwitchDiagramVmSpec[vmList.size()]);
        } else {
            vmArray = new SwitchDiagramVmSpec[0];
        }
        if (_logger.isDebugEnabled()) {
            logVirtualMachineRetrievalDuration(networkRefs, vmArray, System.currentTimeMillis() - startTimeMs);
        }

        return vmArray;
    }

    /**
     * The order of the two specs does not matter, because getStandardNetworkSpec looks up each
     * result set by name.
     */
    private QuerySpec[] getNetworksAndVmsQuerySpecs(ManagedObjectReference hostSystemRef) {
        List<QuerySpec> querySpecs = new ArrayList<>();

        ObjectIdentityConstraint hostConstraint = QueryUtil
                                                  .createObjectIdentityConstraint(hostSystemRef);
        RelationalConstraint hostsVmsConstraint = QueryUtil.createRelationalConstraint(
                HOST_VM_PROPERTY, hostConstraint, true,
                VirtualMachine.class.getSimpleName());
        // Only the network relation is fetched for each VM, which is all that VM counting needs.
        QuerySpec querySpecVms = QueryUtil.buildQuerySpec(hostsVmsConstraint,
                new String[]{HOST_STANDARD_NETWORK_RELATION});
        querySpecVms.name = VSS_DIAGRAM_VM_NET_QUERY_SPEC;
        querySpecs.add(querySpecVms);

        RelationalConstraint hostsNetworksConstraint = QueryUtil.createRelationalConstraint(
                HOST_STANDARD_NETWORK_RELATION, hostConstraint, true,
                Network.class.getSimpleName());
        QuerySpec querySpecNetworks = QueryUtil.buildQuerySpec(
                hostsNetworksConstraint, new String[]{STANDARD_NETWORK_NAME_PROPERTY});
        querySpecNetworks.name = VSS_DIAGRAM_NET_PROPS_QUERY_SPEC;
        querySpecs.add(querySpecNetworks);

        return querySpecs.toArray(new QuerySpec[querySpecs.size()]);
    }

    /**
     * Keys each spec by its network reference so that updateVmCounts can find it directly from the
     * references on a VM.
     */
    private Map<ManagedObjectReference, StandardNetworkSpec> getStandardNetworkSpecMap(
            ResultSet pgResultSet) {
        Map<ManagedObjectReference, StandardNetworkSpec> stdNetworkMap = new HashMap<>();

        // Null items give an empty map, so every network a VM references is then reported as not
        // available.
        if (pgResultSet.items == null) {
            return stdNetworkMap;
        }

        for (ResultItem ri : pgResultSet.items) {
            String networkName = (String) Util.getPropertyValue(ri, STANDARD_NETWORK_NAME_PROPERTY);

            // Items with no name or a non-reference resource are skipped; a duplicate reference
            // replaces the earlier spec.
            if (networkName != null && ri.resourceObject instanceof ManagedObjectReference) {
                StandardNetworkSpec spec = new StandardNetworkSpec();
                spec.name = networkName;
                spec.provider = (ManagedObjectReference) ri.resourceObject;
                // Starts each count at zero so updateVmCounts can increment it.
                spec.vmCount = 0;
                stdNetworkMap.put(spec.provider, spec);
            }
        }

        return stdNetworkMap;
    }

    /**
     * A VM on several networks adds one to each of them, so the counts can sum to more than the
     * number of VMs.
     */
    private void updateVmCounts(Map<ManagedObjectReference, StandardNetworkSpec> stdNetworkMap,
            ResultSet vmResults) {
        if (vmResults.items == null) {
            return;
        }

        for (ResultItem ri : vmResults.items) {
            Object[] networks = (Object[]) Util.getPropertyValue(ri, VM_STANDARD_NETWORK_PROPERTY);
            if (networks != null) {
                for (Object mor : networks) {
                    // A network missing from the map, for example one skipped for lacking a name,
                    // is logged as a warning and not counted.
                    StandardNetworkSpec spec = stdNetworkMap.get(mor);
                    if (spec != null) {
                        spec.vmCount += 1;
                    } else if (_logger.isWarnEnabled()) {
                        _logger.warn(String.format(
                                "Virtual machine %s is assigned to network %s, which is not available on the host.",
                                ri.resourceObject instanceof ManagedObjectReference ? ((ManagedObjectReference) ri.resourceObject).getValue() : null,
                                mor instanceof ManagedObjectReference ? ((ManagedObjectReference) mor).getValue() : null));
                    }
                }
            }
        }
    }

    /**
     * Builds the constraint host VMs AND (network1 VMs OR network2 VMs ...). Example: [n1, "x",
     * n2] gives two OR-ed network constraints; "x" is ignored because it is not a
     * ManagedObjectReference.
     */
    private QuerySpec getVmsQuerySpec(
            ManagedObjectReference hostSystemRef,
            Object[] networkRefs) {
        ObjectIdentityConstraint hostConstraint = QueryUtil
                .createObjectIdentityConstraint(hostSystemRef);
        RelationalConstraint hostsVmsConstraint = QueryUtil.createRelationalConstraint(
                HOST_VM_PROPERTY, hostConstraint, true,
                VirtualMachine.class.getSimpleName());

        List<RelationalConstraint> networksConstraintList = new ArrayList<>();
        for (Object networkObj : networkRefs) {
            if (networkObj instanceof ManagedObjectReference) {
                ObjectIdentityConstraint networkConstraint = QueryUtil
                        .createObjectIdentityConstraint(networkObj);
                RelationalConstraint networkVmsConstraint = QueryUtil.createRelationalConstraint(
                        STANDARD_NETWORK_VM_PROPERTY, networkConstraint, true,
                        VirtualMachine.class.getSimpleName());
                networksConstraintList.add(networkVmsConstraint);
            }
        }

        // Stays null when no usable network reference was given, which tells the caller to skip
        // the request.
        QuerySpec querySpec = null;
        if (!networksConstraintList.isEmpty()) {
            Constraint networksVmsConstraint = QueryUtil.createCompositeConstraint(
                    networksConstraintList
                        .toArray(new RelationalConstraint[networksConstraintList.size()]),
                    Conjoiner.OR);
            Constraint constraint = QueryUtil.createCompositeConstraint(
                    new Constraint[]{hostsVmsConstraint, networksVmsConstraint},
                    Conjoiner.AND);
            querySpec = QueryUtil.buildQuerySpec(constraint, VSS_DIAGRAM_VM_PROPERTIES);
            querySpec.name = VSS_DIAGRAM_VMS_QUERY_SPEC;
        }

        return querySpec;
    }

    private List<SwitchDiagramVmSpec> getVmSpecList(ResultSet vmResultSet) {
        List<SwitchDiagramVmSpec> vmList = new ArrayList<>();

        if (vmResultSet.items == null) {
            return vmList;
        }

        for (ResultItem ri : vmResultSet.items) {
            SwitchDiagramVmSpec vmSpec = new SwitchDiagramVmSpec();
            // The provider is set from the item's resource before properties are read, and the
            // cast assumes that resource is a ManagedObjectReference.
            vmSpec.provider = (ManagedObjectReference) ri.resourceObject;

            for (PropertyValue pv : ri.properties) {
                populateVmProperty(vmSpec, pv);
            }

            // A VM that has no devices with a standard backing fails the devices check and is
            // excluded from the diagram.
            if (Util.isFieldInitialized(vmSpec.name != null, vmSpec, "name")
                    && Util.isFieldInitialized(vmSpec.provider != null, vmSpec, "provider")
                    && Util.isFieldInitialized(!ArrayUtil.isNullOrEmpty(vmSpec.devices),
                        vmSpec, "devices")) {
                vmList.add(vmSpec);
            }
        }

        return vmList;
    }

    /**
     * Each value is matched by both property name and value type; a value with another name or an
     * unexpected type is ignored, and the field keeps its default.
     */
    private void populateVmProperty(SwitchDiagramVmSpec vmSpec, PropertyValue pv) {
        if (Util.checkPropertyValueNameType(pv, VM_NAME_PROPERTY, String.class)) {
            vmSpec.name = (String) pv.value;
        } else if (Util.checkPropertyValueNameType(pv, VM_DEVICE_STD_BACKING_PROPERTY,
                VirtualDevice[].class)) {
            vmSpec.devices = (VirtualDevice[]) pv.value;
        } else if (Util.checkPropertyValueNameType(pv, VM_CONNECTION_STATE_PROPERTY,
                VirtualMachine.ConnectionState.class)) {
            vmSpec.connectionState = (VirtualMachine.ConnectionState) pv.value;
        } else if (Util.checkPropertyValueNameType(pv, VM_FT_INFO_PROPERTY,
                FaultToleranceConfigInfo.class)) {
            vmSpec.ftInfo = (FaultToleranceConfigInfo) pv.value;
        } else if (Util.checkPropertyValueNameType(pv, VM_POWER_STATE_PROPERTY,
                VirtualMachine.PowerState.class)) {
            vmSpec.powerState = (VirtualMachine.PowerState) pv.value;
        }
    }


    private void logStandardNetworkRetrievalDuration(List<StandardNetworkSpec> networkSpecs, long durationMs) {
        // Example: 1500 ms becomes 1.5, which is printed as "1.500s".
        double durationS = durationMs / 1000.0;
        try {
            int networkCount = networkSpecs.size();
            int vmCount = 0;
            // Sums the per-network counts, so a VM on two networks is counted twice in the logged
            // total.
            for (StandardNetworkSpec spec : networkSpecs) {
                vmCount += spec.vmCount;
            }
            String messageFormat = "Standard networks retrieved in %.3fs (Net %d VM %d)";
            _logger.debug(String.format(messageFormat, durationS, networkCount, vmCount));
        } catch (RuntimeException ex) {
            _logger.error("Could not write performance data.", ex);
        }
    }

    private void logVirtualMachineRetrievalDuration(Object[] networkRefs, SwitchDiagramVmSpec[] vmSpecs,
            long durationMs) {
        double durationS = durationMs / 1000.0;
        try {
            // Counts every entry passed in, including entries that were not references and so were
            // left out of the query.
            int networkCount = networkRefs != null ? networkRefs.length : 0;
            int vmCount = vmSpecs != null ? vmSpecs.length : 0;
            String messageFormat = "Virtual machines for standard networks retrieved in %.3fs (VM %d Net %d)";
            _logger.debug(String.format(messageFormat, durationS, vmCount, networkCount));
        } catch (RuntimeException ex) {
            _logger.error("Could not write performance data.", ex);
        }
    }

}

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
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.RelationalConstraint;
import com.vmware.vise.data.query.RequestSpec;
import com.vmware.vise.data.query.Response;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.data.query.internal.PropertyProviderBean;
import com.vmware.vise.data.query.type;
import com.vmware.vise.data.query.util.QueryUtil;
import com.vmware.vsphere.client.network.switchdiagram.api.spec.StandardNetworkSpec;
import com.vmware.vsphere.client.network.switchdiagram.api.spec.SwitchDiagramVmSpec;
import com.vmware.vsphere.client.networking.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Property provider for the Virtual Standard Switch diagram of a host.
 */
public class VssDiagramPropertyProvider implements PropertyProviderBean {

   // The name of the relation between HostSystem and its standard networks
   private static final String HOST_STANDARD_NETWORK_RELATION = "standardnetwork";

   // The name of the property representing relation between HostSystem and Vm
   // as per the framework
   private static final String HOST_VM_PROPERTY = "vm";

   // The name of the property representing relation between VirtualMachine and Network
   // as per the framework
   private static final String VM_STANDARD_NETWORK_PROPERTY = "standardnetwork";
   
   private static final String VM_NAME_PROPERTY = "name";

   private static final String VM_DEVICE_STD_BACKING_PROPERTY = "virtualEthernetStandardBacking";

   // Power state of a virtual machine.
   private static final String VM_POWER_STATE_PROPERTY = "runtime.powerState";

   // ftInfo property of a fault tolerant virtual machine.
   private static final String VM_FT_INFO_PROPERTY = "config.ftInfo";

   // Virtual machine Connection State property.
   private static final String VM_CONNECTION_STATE_PROPERTY = "runtime.connectionState";

   // Virtual Machine properties
   private static final String[] VSS_DIAGRAM_VM_PROPERTIES = new String[] {
      VM_NAME_PROPERTY,
      VM_DEVICE_STD_BACKING_PROPERTY,
      VM_POWER_STATE_PROPERTY,
      VM_FT_INFO_PROPERTY,
      VM_CONNECTION_STATE_PROPERTY
   };

   private static final String STANDARD_NETWORK_NAME_PROPERTY = "name";

   private static final String STANDARD_NETWORK_VM_PROPERTY = "vm";

   private static final String VSS_DIAGRAM_VM_NET_QUERY_SPEC = "ns-vssdiagram-vmnet";
   private static final String VSS_DIAGRAM_NET_PROPS_QUERY_SPEC = "ns-vssdiagram-network-props";
   private static final String VSS_DIAGRAM_VMS_QUERY_SPEC = "ns-vssdiagram-vms";

   private static Log _logger = LogFactory.getLog(VssDiagramPropertyProvider.class);

   private final DataService _dataService;

   public VssDiagramPropertyProvider(final DataService dataService) {
      _dataService = dataService;
   }

   /**
    * Sends both query specs in one request and finds each result set by name, so the order in the
    * request does not matter. Each returned spec carries the network's name, its reference and the
    * number of host VMs attached to it.
    */
   @type("HostSystem")
   public StandardNetworkSpec[] getStandardNetworkSpec(
            final ManagedObjectReference hostSystemRef) throws Exception {

      // The start time is taken unconditionally but only reported when debug logging is on.
      long startTimeMs = System.currentTimeMillis();

      // Make one QuerySpec for HostSystem --> Networks (ManagedEntities) for getting names
      // of networks and their references used in deriving information for their number of VMs.
      // Make one QuerySpec for HostSystem --> VirtualMachines for their Network property that
      // we use when counting VMs for each Network.
      RequestSpec requestSpec = new RequestSpec();

      requestSpec.querySpec = getNetworksAndVmsQuerySpecs(hostSystemRef);
      Response response = _dataService.getData(requestSpec);

      // Name and Networks references for each HostSystem Network
      ResultSet pgResults = Util.findResultSetByName(
               VSS_DIAGRAM_NET_PROPS_QUERY_SPEC,
               response);
      Util.validateResultSet(VSS_DIAGRAM_NET_PROPS_QUERY_SPEC, pgResults);

      // The map is keyed by network reference. The VM counting below finds networks by the
      // references each VM lists, so both must compare equal for a VM to be counted.
      Map<ManagedObjectReference, StandardNetworkSpec> stdNetworkMap =
               getStandardNetworkSpecMap(pgResults);

      // VirtualMachine Network property used in deriving the number of VMs per Network
      ResultSet vmResults = Util.findResultSetByName(
               VSS_DIAGRAM_VM_NET_QUERY_SPEC,
               response);

      Util.validateResultSet(VSS_DIAGRAM_VM_NET_QUERY_SPEC, vmResults);

      // Update number of VMs for each Standard Network
      updateVmCounts(stdNetworkMap, vmResults);

      // Only specs with both name and provider set are returned.
      List<StandardNetworkSpec> stdNetworkList = stdNetworkMap.values().stream()
               .filter(spec ->
                       Util.isFieldInitialized(spec.name != null, spec.getClass(), "name")
                     && Util.isFieldInitialized(spec.provider != null, spec.getClass(), "provider"))
               .collect(Collectors.toList());

      if (_logger.isDebugEnabled()) {
         logStandardNetworkRetrievalDuration(
                 stdNetworkList,
                 System.currentTimeMillis() - startTimeMs);
      }

      // Order follows HashMap iteration, which is unspecified, so callers must not rely on network
      // order.
      return stdNetworkList.toArray(new StandardNetworkSpec[stdNetworkList.size()]);
   }

   @type("HostSystem")
   public SwitchDiagramVmSpec[] getVmsForStandardNetworks(
         final ManagedObjectReference hostSystemRef,
         final Object[] networkRefs) throws Exception {

      // Null or empty network refs return an empty array without querying.
      if (ArrayUtils.isEmpty(networkRefs)) {
         return new SwitchDiagramVmSpec[0];
      }

      long startTimeMs = System.currentTimeMillis();

      QuerySpec querySpecVms = getVmsQuerySpec(hostSystemRef, networkRefs);

      // Retrieve VM information
      Response response = null;
      // The spec is null when no entry of networkRefs is a ManagedObjectReference. No request is
      // made then, and the result is empty.
      if (querySpecVms != null) {
         RequestSpec requestSpec = new RequestSpec();
         requestSpec.querySpec = new QuerySpec[]{querySpecVms};
         response = _dataService.getData(requestSpec);
      }

      SwitchDiagramVmSpec[] vmArray;

      if (response != null && !ArrayUtils.isEmpty(response.resultSet)) {

         // Only one query spec is sent, so only the first result set is read.
         Util.validateResultSet(VSS_DIAGRAM_VMS_QUERY_SPEC, response.resultSet[0]);

         // Make a list of VmSpec
         List<SwitchDiagramVmSpec> vmList = getVmSpecList(response.resultSet[0]);
         vmArray = vmList.toArray(new SwitchDiagramVmSpec[vmList.size()]);

      } else {
         vmArray = new SwitchDiagramVmSpec[0];
      }


      if (_logger.isDebugEnabled()) {
         logVirtualMachineRetrievalDuration(
                 networkRefs,
                 vmArray,
                 System.currentTimeMillis() - startTimeMs);
      }

      return vmArray;
   }

   /**
    * Returns an array of two querySpec object that can be executed to get the information
    * used to derive the StandardNetworkSpec[]
    * @param hostSystemRef the host for which we want to get information about its VMs,
    *    networks and their association
    * @return an array of two querySpec that can be used to retrieve the information from
    *    which we can derive the StandardNetworkSpec[].
    */
   private QuerySpec[] getNetworksAndVmsQuerySpecs(final ManagedObjectReference hostSystemRef) {
      List<QuerySpec> querySpecs = new ArrayList<>();

      // A single constraint used for both querySpecs for the HostSystem in process
      ObjectIdentityConstraint hostConstraint
         = QueryUtil.createObjectIdentityConstraint(hostSystemRef);

      // Create the first querySpec for relationship HostSystem -> vm -> VirtualMachine
      RelationalConstraint hostsVmsConstraint = QueryUtil.createRelationalConstraint(
         HOST_VM_PROPERTY,
         hostConstraint,
         true,
         VirtualMachine.class.getSimpleName());

      QuerySpec querySpecVms = QueryUtil.buildQuerySpec(
         hostsVmsConstraint,
         new String[] {VM_STANDARD_NETWORK_PROPERTY});

      // These names must match the ones passed to findResultSetByName in getStandardNetworkSpec.
      querySpecVms.name = VSS_DIAGRAM_VM_NET_QUERY_SPEC;

      querySpecs.add(querySpecVms);


      // Create the second querySpec for relationship HostSystem -> standardnetwork -> Network
      RelationalConstraint hostsNetworksConstraint = QueryUtil.createRelationalConstraint(
         HOST_STANDARD_NETWORK_RELATION,
         hostConstraint,
         true,
         Network.class.getSimpleName());

      // Since we are looking at TypeInstances that are Network entities now, use the name property
      QuerySpec querySpecNetworks = QueryUtil.buildQuerySpec(
         hostsNetworksConstraint,
         new String[] {STANDARD_NETWORK_NAME_PROPERTY});

      querySpecNetworks.name = VSS_DIAGRAM_NET_PROPS_QUERY_SPEC;

      querySpecs.add(querySpecNetworks);

      return querySpecs.toArray(new QuerySpec[querySpecs.size()]);
   }

   private Map<ManagedObjectReference, StandardNetworkSpec> getStandardNetworkSpecMap(
         final ResultSet pgResultSet) {
      // A map of standard network ManagedObjectReference to StandardNetworkSpec
      Map<ManagedObjectReference, StandardNetworkSpec> stdNetworkMap = new HashMap<>();

      // A host with no standard networks yields an empty map, so every VM network reference is
      // then reported as unavailable.
      if (pgResultSet.items == null) {
         return stdNetworkMap;
      }

      // Read the standard networks from the network query result
      for (ResultItem ri : pgResultSet.items) {

         // Get the name property
         String networkName = (String) Util.getPropertyValue(ri, STANDARD_NETWORK_NAME_PROPERTY);

         // Items lacking a name or a reference resource object are skipped.
         if (networkName != null && ri.resourceObject instanceof ManagedObjectReference) {

            StandardNetworkSpec spec = new StandardNetworkSpec();

            // Network Name
            spec.name = networkName;

            // The network reference is the provider.
            spec.provider = (ManagedObjectReference) ri.resourceObject;

            spec.vmCount = 0;

            // If a network reference appears twice, the later item replaces the earlier one.
            stdNetworkMap.put(spec.provider, spec);
         }
      }

      return stdNetworkMap;
   }

   private void updateVmCounts(
         final Map<ManagedObjectReference, StandardNetworkSpec> stdNetworkMap,
         final ResultSet vmResults) {

      if (vmResults.items == null) {
         return;
      }

      // Each VM adds one to every network it lists. VM1 on [N1, N2] and VM2 on [N1] give N1 = 2
      // and N2 = 1. A network listed twice by one VM is counted twice. Networks missing from the
      // map are only logged at warn level.
      for (ResultItem ri : vmResults.items) {
         Object[] networks = (Object[]) Util.getPropertyValue(ri, VM_STANDARD_NETWORK_PROPERTY);

         if (networks != null) {

            for (Object mor : networks) {
               // Look up the Network the VM is connected to and increment the VM count
               // for that network.
               StandardNetworkSpec spec = stdNetworkMap.get(mor);

               if (spec != null) {
                  spec.vmCount = spec.vmCount + 1;
               } else if (_logger.isWarnEnabled()) {
                  _logger.warn(String.format(
                          "Virtual machine %s is assigned to network %s, which is not available "
                          + "on the host.",
                          ri.resourceObject instanceof ManagedObjectReference
                                  ? ((ManagedObjectReference) ri.resourceObject).getValue() : null,
                          mor instanceof ManagedObjectReference
                                  ? ((ManagedObjectReference) mor).getValue() : null));
               }
            }
         }
      }
   }

   /**
    * Selects VMs that are on the host AND attached to at least one of the given networks.
    * Non-reference entries in networkRefs are ignored. If none remain, the method returns null.
    */
   private QuerySpec getVmsQuerySpec(
         final ManagedObjectReference hostSystemRef,
         final Object[] networkRefs) {

      // Create the querySpec for relationship HostSystem -> vm -> VirtualMachine
      ObjectIdentityConstraint hostConstraint
         = QueryUtil.createObjectIdentityConstraint(hostSystemRef);

      RelationalConstraint hostsVmsConstraint = QueryUtil.createRelationalConstraint(
         HOST_VM_PROPERTY,
         hostConstraint,
         true,
         VirtualMachine.class.getSimpleName());

      List<RelationalConstraint> networksConstraintList = new ArrayList<>();

      for (Object networkObj : networkRefs) {
         if (networkObj instanceof ManagedObjectReference) {

            // Create a list of constraints (one for each network) for relationship
            // Network -> vm -> VirtualMachine
            ObjectIdentityConstraint networkConstraint =
               QueryUtil.createObjectIdentityConstraint(networkObj);

            RelationalConstraint networkVmsConstraint = QueryUtil.createRelationalConstraint(
               STANDARD_NETWORK_VM_PROPERTY,
               networkConstraint,
               true,
               VirtualMachine.class.getSimpleName());

            networksConstraintList.add(networkVmsConstraint);
         }
      }

      QuerySpec querySpec = null;

      if (!networksConstraintList.isEmpty()) {
         // Combine network constraints and then further combine with host constraint
         Constraint networksVmsConstraint =
            QueryUtil.createCompositeConstraint(
               networksConstraintList.toArray(
                  new RelationalConstraint[networksConstraintList.size()]),
               Conjoiner.OR);

         Constraint constraint = QueryUtil.createCompositeConstraint(
            new Constraint[]{hostsVmsConstraint, networksVmsConstraint},
            Conjoiner.AND);

         // Build the query spec for the VM properties.
         querySpec = QueryUtil.buildQuerySpec(
            constraint,
            VSS_DIAGRAM_VM_PROPERTIES);

         querySpec.name = VSS_DIAGRAM_VMS_QUERY_SPEC;
      }

      return querySpec;
   }

   /**
    * Keeps only VMs with a name, a provider and at least one standard-backed device. VMs without
    * such a device are dropped.
    */
   private List<SwitchDiagramVmSpec> getVmSpecList(final ResultSet vmResultSet) {
      // Make a list of VmSpec
      List<SwitchDiagramVmSpec> vmList = new ArrayList<>();
      if (vmResultSet.items == null) {
         return vmList;
      }

      for (ResultItem ri : vmResultSet.items) {
         SwitchDiagramVmSpec vmSpec = new SwitchDiagramVmSpec();

         // VirtualMachine MoRef as a provider
         vmSpec.provider = (ManagedObjectReference) ri.resourceObject;

         // Properties that are not requested, or whose value has an unexpected type, leave the
         // matching field unset.
         for (PropertyValue pv : ri.properties) {
            populateVmProperty(vmSpec, pv);
         }

         if (Util.isFieldInitialized(vmSpec.name != null, vmSpec.getClass(), "name")
             && Util.isFieldInitialized(vmSpec.provider != null, vmSpec.getClass(), "provider")
             && Util.isFieldInitialized(!ArrayUtils.isEmpty(vmSpec.devices),
                                                       vmSpec.getClass(), "devices")) {
            vmList.add(vmSpec);
         }
      }
      return vmList;
   }


   /**
    * Each value is assigned only when both the property name and the value type match. Otherwise
    * the field keeps its default.
    */
   private void populateVmProperty(SwitchDiagramVmSpec vmSpec, PropertyValue pv) {
      // Virtual machine name property
      if (Util.checkPropertyValueNameType(pv, VM_NAME_PROPERTY, String.class)) {
         vmSpec.name = (String) pv.value;

      // Virtual machine's standard backed network devices.
      } else if (Util.checkPropertyValueNameType(
                      pv,
                      VM_DEVICE_STD_BACKING_PROPERTY, VirtualDevice[].class)) {
         vmSpec.devices = (VirtualDevice[]) pv.value;

      // Connection state property of the virtual machine
      } else if (Util.checkPropertyValueNameType(
                    pv,
                    VM_CONNECTION_STATE_PROPERTY, VirtualMachine.ConnectionState.class)) {
         vmSpec.connectionState = (VirtualMachine.ConnectionState) pv.value;

      // Fault tolerance info of the virtual machine
      } else if (Util.checkPropertyValueNameType(
                      pv,
                      VM_FT_INFO_PROPERTY, FaultToleranceConfigInfo.class)) {
         vmSpec.ftInfo = (FaultToleranceConfigInfo) pv.value;

      // Power state of the virtual machine
      } else if (Util.checkPropertyValueNameType(
                      pv,
                      VM_POWER_STATE_PROPERTY,
                      VirtualMachine.PowerState.class)) {
         vmSpec.powerState = (VirtualMachine.PowerState) pv.value;
      }
   }

   private void logStandardNetworkRetrievalDuration(
         final List<StandardNetworkSpec> networkSpecs,
         final long durationMs) {
      try {
         final String messageFormat = "Standard networks retrieved in %.3fs (Net %d VM %d)";
         // Milliseconds are shown as seconds with three decimals: 1234 ms becomes "1.234s".
         double durationS = durationMs / 1000.0D;
         int networkCount = networkSpecs.size();
         int vmCount = 0;
         for (StandardNetworkSpec spec : networkSpecs) {
            // This sums the per-network counts, so a VM on two networks is counted twice and the
            // total can exceed the number of distinct VMs.
            vmCount += spec.vmCount;
         }

         _logger.debug(String.format(messageFormat, durationS, networkCount, vmCount));
      } catch (RuntimeException ex) {
         // Logging failures must not break the data retrieval.
         _logger.error("Could not write performance data.", ex);
      }
   }

   private void logVirtualMachineRetrievalDuration(
         final Object[] networkRefs,
         final SwitchDiagramVmSpec[] vmSpecs,
         final long durationMs) {
      try {
         final String messageFormat =
               "Virtual machines for standard networks retrieved in %.3fs (VM %d Net %d)";
         double durationS = durationMs / 1000.0D;

         int networkCount = networkRefs != null ? networkRefs.length : 0;
         int vmCount = vmSpecs != null ? vmSpecs.length : 0;

         // Arguments are given as VM count then network count, matching the order in the message
         // format.
         _logger.debug(String.format(messageFormat, durationS, vmCount, networkCount));
      } catch (RuntimeException ex) {
         // Logging failures must not break the data retrieval.
         _logger.error("Could not write performance data.", ex);
      }
   }
}

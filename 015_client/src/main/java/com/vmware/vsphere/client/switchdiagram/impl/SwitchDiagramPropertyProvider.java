package com.vmware.vsphere.client.switchdiagram.impl;

import com.vmware.vim.binding.vim.AboutInfo;
import com.vmware.vim.binding.vim.DistributedVirtualSwitch;
import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.dvs.DistributedVirtualPort;
import com.vmware.vim.binding.vim.dvs.DistributedVirtualPortgroup;
import com.vmware.vim.binding.vim.dvs.DistributedVirtualPortgroupInfo;
import com.vmware.vim.binding.vim.dvs.DistributedVirtualSwitchInfo;
import com.vmware.vim.binding.vim.dvs.DistributedVirtualSwitchManager;
import com.vmware.vim.binding.vim.dvs.PortConnectee;
import com.vmware.vim.binding.vim.dvs.PortConnection;
import com.vmware.vim.binding.vim.dvs.PortCriteria;
import com.vmware.vim.binding.vim.dvs.ProductSpec;
import com.vmware.vim.binding.vim.dvs.VmwareDistributedVirtualSwitch;
import com.vmware.vim.binding.vim.host.NetworkInfo;
import com.vmware.vim.binding.vim.host.PciDevice;
import com.vmware.vim.binding.vim.host.PciPassthruInfo;
import com.vmware.vim.binding.vim.host.SriovInfo;
import com.vmware.vim.binding.vim.host.VirtualNic;
import com.vmware.vim.binding.vim.host.VirtualNicManagerInfo;
import com.vmware.vim.binding.vim.vm.FaultToleranceConfigInfo;
import com.vmware.vim.binding.vim.vm.device.VirtualDevice;
import com.vmware.vim.binding.vim.vm.device.VirtualEthernetCard;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.Constraint;
import com.vmware.vise.data.query.Comparator;
import com.vmware.vise.data.query.CompositeConstraint;
import com.vmware.vise.data.query.Conjoiner;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.ObjectIdentityConstraint;
import com.vmware.vise.data.query.OrderingCriteria;
import com.vmware.vise.data.query.OrderingPropertySpec;
import com.vmware.vise.data.query.PropertyProviderBean;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.QueryUtil;
import com.vmware.vise.data.query.RelationalConstraint;
import com.vmware.vise.data.query.RequestSpec;
import com.vmware.vise.data.query.Response;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.data.query.ResultSpec;
import com.vmware.vise.data.query.SortType;
import com.vmware.vise.data.query.type;
import com.vmware.vise.util.ArrayUtil;
import com.vmware.vise.util.StringUtil;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vsphere.client.dvs.impl.DvsPropertyProvider;
import com.vmware.vsphere.client.dvs.specs.switchdiagram.SwitchDiagramDvsSpec;
import com.vmware.vsphere.client.dvs.specs.switchdiagram.SwitchDiagramFilterSpec;
import com.vmware.vsphere.client.dvs.specs.switchdiagram.SwitchDiagramHostSpec;
import com.vmware.vsphere.client.dvs.specs.switchdiagram.SwitchDiagramPortgroupSpec;
import com.vmware.vsphere.client.dvs.specs.switchdiagram.SwitchDiagramSpec;
import com.vmware.vsphere.client.dvs.specs.switchdiagram.SwitchDiagramVmSpec;
import com.vmware.vsphere.client.networking.util.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The class implements a property provider, which assembles the model of the contents
 * (entities and relations) of the DVS Switch Diagram. The diagram contents are loaded
 * according to a filter specification, which can be based on:
 * 1) port keys,
 * 2) virtual machines (optionally together with a host),
 * 3) hosts and port groups - either given explicitly or as a number of items to load.
 * In the last mode VMs can also be loaded on demand for selected port groups and
 * standalone ports.
 */
public class SwitchDiagramPropertyProvider implements PropertyProviderBean {

   static final private String PORTGROUP_RELATION = "portgroup";
   static final private String VM_DVPORTGROUP_RELATION = "dvPortGroup";
   static final private String HOST_RELATION = "host";

   static final private String DVS_CONFIG_PROPERTY = "config";
   static final private String DVS_CAPABILITY_PROPERTY = "capability";
   static final private String DVS_RES_CONTROL_VERSION_PROPERTY = "networkResourceManagementVersion";
   static final private String DVS_LACP_API_VERSION_PROPERTY = "config[@type='VMwareDVSConfigInfo'].lacpApiVersion";
   static final private String DVS_PRODUCT_INFO_PROPERTY = "summary.productInfo";
   static final private String DVS_UPLINK_PORTGROUP_PROPERTY = "config.uplinkPortgroup";
   static final private String DVS_PORTGROUPS_COUNT_PROPERTY = "portgroup._length";
   static final private String DVS_HOSTS_COUNT_PROPERTY = "config.host._length";
   static final private String DVS_VMS_COUNT_PROPERTY = "summary.vm._length";
   static final private String DVS_UUID_PROPERTY = "uuid";
   static final private String DVS_STANDALONE_PORT_COUNT_PROPERTY =
      "config.numStandalonePorts";

   static final private String[] SWITCH_DIAGRAM_DVS_PROPERTIES = {
         DVS_CONFIG_PROPERTY,
         DVS_CAPABILITY_PROPERTY,
         DVS_RES_CONTROL_VERSION_PROPERTY,
         DVS_LACP_API_VERSION_PROPERTY,
         DVS_PRODUCT_INFO_PROPERTY,
         DVS_UPLINK_PORTGROUP_PROPERTY,
         DVS_PORTGROUPS_COUNT_PROPERTY,
         DVS_HOSTS_COUNT_PROPERTY,
         DVS_VMS_COUNT_PROPERTY,
         DVS_UUID_PROPERTY,
         DVS_STANDALONE_PORT_COUNT_PROPERTY
   };

   static final private String HOST_NAME_PROPERTY = "name";
   static final private String HOST_NETWORK_PROPERTY = "config.network";
   static final private String HOST_VM_PROPERTY = "vm";
   static final private String HOST_PCI_DEVICE = "hardware.pciDevice";
   static final private String HOST_PCI_PASSTHRU_INFO =
      "config.pciPassthruInfo";
   static final private String HOST_VNIC_MANAGER_INFO =
      "config.virtualNicManagerInfo";
   static final private String HOST_CONFIG_PRODUCT = "config.product";
   static final private String HOST_IPV6_SUPPORTED =
      "config.capabilities.ipV6Supported";
   static final private String HOST_SUPPORTS_VLAN =
      "config.capabilities.supportsVlan";

   static final private String[] SWITCH_DIAGRAM_HOST_PROPERTIES = {
         HOST_NAME_PROPERTY,
         HOST_NETWORK_PROPERTY,
         HOST_VNIC_MANAGER_INFO,
         HOST_PCI_DEVICE,
         HOST_PCI_PASSTHRU_INFO,
         HOST_CONFIG_PRODUCT,
         HOST_IPV6_SUPPORTED,
         HOST_SUPPORTS_VLAN
   };

   static final private String PORTGROUP_KEY_PROPERTY = "key";
   static final private String PORTGROUP_NAME_PROPERTY = "config.name";
   static final private String PORTGROUP_TYPE_PROPERTY = "config.type";
   static final private String PORTGROUP_NUM_PORTS_PROPERTY =
      "config.numPorts";
   static final private String PORTGROUP_VLAN_PROPERTY =
      "config.defaultPortConfig[@type='VMwareDVSPortSetting'].vlan";
   static final private String PORTGROUP_UPLINK_ORDER_PROPERTY =
      "config.defaultPortConfig[@type='VMwareDVSPortSetting']."
         + "uplinkTeamingPolicy.uplinkPortOrder";
   static final private String PORTGROUP_VM_PROPERTY = "vm";

   static final private String[] SWITCH_DIAGRAM_PORTGROUP_PROPERTIES = {
         PORTGROUP_KEY_PROPERTY,
         PORTGROUP_NAME_PROPERTY,
         PORTGROUP_TYPE_PROPERTY,
         PORTGROUP_NUM_PORTS_PROPERTY,
         PORTGROUP_VLAN_PROPERTY,
         PORTGROUP_UPLINK_ORDER_PROPERTY
   };

   static final private String VM_NAME_PROPERTY = "name";
   static final private String VM_HOST_PROPERTY = "summary.runtime.host";
   static final private String VM_DEVICE_PROPERTY =
      "virtualEthernetDistributedBacking";
   static final private String VM_POWER_STATE_PROPERTY = "runtime.powerState";
   static final private String VM_FT_INFO_PROPERTY = "config.ftInfo";
   static final private String VM_CONNECTION_STATE_PROPERTY =
      "runtime.connectionState";

   static final private String[] SWITCH_DIAGRAM_VM_PROPERTIES = {
         VM_NAME_PROPERTY,
         VM_HOST_PROPERTY,
         VM_DEVICE_PROPERTY,
         VM_POWER_STATE_PROPERTY,
         VM_FT_INFO_PROPERTY,
         VM_CONNECTION_STATE_PROPERTY
      };

   static final private String SWITCH_DIAGRAM_DVS_PROPERTIES_QUERY_SPEC =
      "dvsPropertiesQuerySpec";
   static final private String SWITCH_DIAGRAM_HOST_PROPERTIES_QUERY_SPEC =
      "hostPropertiesQuerySpec";
   static final private String SWITCH_DIAGRAM_PORTGROUP_PROPERTIES_QUERY_SPEC =
      "portgroupPropertiesQuerySpec";
   static final private String SWITCH_DIAGRAM_UPLINK_PORTGROUP_PROPERTIES_QUERY_SPEC =
      "uplinkPortgroupPropertiesQuerySpec";
   static final private String SWITCH_DIAGRAM_VM_PROPERTIES_QUERY_SPEC =
      "vmPropertiesQuerySpec";
   static final private String SWITCH_DIAGRAM_PG_VM_COUNTS_QUERY_SPEC =
      "ns-switchdiagram-pgvmcounts-";
   static final private String SWITCH_DIAGRAM_PG_VM_PROPS_QUERY_SPEC =
      "ns-switchdiagram-pgvmprops-";
   static final private String SWITCH_DIAGRAM_SA_VM_COUNTS_QUERY_SPEC =
      "ns-switchdiagram-savmcounts-";
   static final private String SWITCH_DIAGRAM_SA_VM_PROPS_QUERY_SPEC =
      "ns-switchdiagram-savmprops-";

   // log instance
   private static Log _logger = LogFactory.getLog(
         SwitchDiagramPropertyProvider.class);

   private DataService _dataService;

   private DvsPropertyProvider _dvsPropertyProvider;

   /**
    * Creates an instance of Switch Diagram Property Provider.
    *
    * @param dataService
    *           data service
    * @param dvsPropertyProvider
    *           the DVS property provider
    */
   public SwitchDiagramPropertyProvider(DataService dataService,
         DvsPropertyProvider dvsPropertyProvider) {
      _dataService = dataService;
      _dvsPropertyProvider = dvsPropertyProvider;
   }

   /**
    * Retrieve the properties needed in order to appropriately visualize
    * the DVS in the switch diagram.
    *
    * @param dvsRef
    *           DVS object reference
    * @param switchDiagramFilterSpec
    *           The filter that specifies up to which number of portgroups/
    *           hosts equipment should be loaded / available for loading.
    * @return -
    * @throws Exception
    */
   @type("VmwareDistributedVirtualSwitch,DistributedVirtualSwitch")
   public SwitchDiagramSpec getSwitchDiagramSpec(
         ManagedObjectReference dvsRef,
         SwitchDiagramFilterSpec switchDiagramFilterSpec) throws Exception
   {
      SwitchDiagramSpec resultSpec;

      long startTimeMs = System.currentTimeMillis();

      // Precedence is port keys first, then a non-null vms array even if empty, then hosts and
      // port groups. A null filter goes to the last branch, where getDPHQuerySpec throws
      // IllegalArgumentException.
      if (switchDiagramFilterSpec != null
            && !ArrayUtil.isNullOrEmpty(switchDiagramFilterSpec.portKeys)) {
         resultSpec = getPortFilteredSwitchDiagramSpec(dvsRef,
               switchDiagramFilterSpec);
      } else if (switchDiagramFilterSpec != null
            && switchDiagramFilterSpec.vms != null) {
         resultSpec = getVmFilteredSwitchDiagramSpec(dvsRef,
               switchDiagramFilterSpec);
      } else {
         // if no on demand loading specified we have a regular loading. In both
         // cases the same workflow can be used here. First port groups and
         // hosts are loaded. Then for each the VM counts are retrieved.
         // In the on demand VM loading portgroups and hosts are loaded, but the
         // VM is not. In the full loading, both VM counts for each portgroup
         // are retrieved, as well as VM properties are loaded for all VMs in
         // the selected portgroups.
         resultSpec = getHostPortgroupFilteredSwitchDiagramSpec(dvsRef,
               switchDiagramFilterSpec);
      }

      // Timing is computed and logged only when debug logging is on.
      if (_logger.isDebugEnabled()) {
         long stopTimeMs = System.currentTimeMillis();
         long durationMs = stopTimeMs - startTimeMs;
         logPerformanceData(resultSpec, durationMs);
      }

      return resultSpec;
   }

   /**
    * Retrieves the switch diagram spec for on-demand loading of the VMs of
    * port groups and/or of standalone ports.
    *
    * @param dvsRef
    *           DVS object reference
    * @param switchDiagramFilterSpec
    *           filter specification for the on-demand VM loading
    * @return populated switch diagram spec
    * @throws Exception
    */
   @type("VmwareDistributedVirtualSwitch,DistributedVirtualSwitch")
   public SwitchDiagramSpec getPortgroupVmsOnDemandDiagramSpec(
         ManagedObjectReference dvsRef,
         SwitchDiagramFilterSpec switchDiagramFilterSpec) throws Exception {
      if (switchDiagramFilterSpec == null) {
         throw new IllegalArgumentException(
               "Required switchDiagramFilterSpec not provided.");
      }

      // Validation only logs a warning. An inconsistent spec still proceeds.
      validateFilterSpec(switchDiagramFilterSpec, true);

      return getSwitchDiagramSpec(dvsRef, switchDiagramFilterSpec);
   }

   /**
    * Retrieves the properties and VMs counts for non-uplink portgroups and for hosts specified in
    * the filter specification. Entire infrastructure is then reconstructed with just the properties
    * provided.
    *
    * @param dvsRef
    *           DVS object reference
    * @param switchDiagramFilterSpec
    *           switchDiagramFilterSpec The filter that specifies up to which number of portgroups/
    *           hosts equipment should be loaded / available for loading
    * @return populated switch diagram spec
    * @throws Exception
    */
   public SwitchDiagramSpec getHostPortgroupFilteredSwitchDiagramSpec(
         ManagedObjectReference dvsRef,
         SwitchDiagramFilterSpec switchDiagramFilterSpec) throws Exception {
      Response response;
      Response response2;
      QuerySpec[] dphQuerySpec;
      RequestSpec requestSpec;

      // retrieve DVS properties, list of participating hosts, list of
      // non-uplink Portgroups and uplink portgroup.
      dphQuerySpec = getDPHQuerySpec(dvsRef, switchDiagramFilterSpec);
      response = null;
      // getDPHQuerySpec always adds the DVS query, so the request is always sent and response is
      // non-null below. It also throws on a null filter spec, so switchDiagramFilterSpec is
      // non-null from here on.
      if (dphQuerySpec.length > 0) {
         requestSpec = new RequestSpec();
         requestSpec.querySpec = dphQuerySpec;
         response = _dataService.getData(requestSpec);
      }

      int standalonePortsCount = getRetrievedStandalonePortsCount(response);

      // For each host retrieved get its identity - needed to find ports,
      // needed for drawing the DVS
      ManagedObjectReference[] retrievedHostRefs =
            getRetrievedHostRefs(response);

      // From the query above the port group references of the returned
      // port groups need to be retrieved.
      ManagedObjectReference[] retrievedPortgroupRefs =
            getRetrievedPortgroupRefs(response);

      // Now that all retrieved portgroup and retrieved host refences are
      // known, filter out hosts and portgroups based on filter specification.
      ManagedObjectReference[] filteredHostRefs =
            getFilteredHostRefs(retrievedHostRefs, switchDiagramFilterSpec);

      ManagedObjectReference[] filteredPortgroupRefsForVMCounting =
            getFilteredPortgroupRefsForVMCounting(retrievedPortgroupRefs,
                  switchDiagramFilterSpec);

      ManagedObjectReference[] filteredPortgroupRefsForVMLoading =
            getFilteredPortgroupRefsForVMLoading(retrievedPortgroupRefs,
                  switchDiagramFilterSpec);

      DistributedVirtualSwitch dvs =
            (DistributedVirtualSwitch) ManagedObjectUtil
                  .getManagedObject(dvsRef);

      // Uplink ports are fetched using the fetchPorts method.
      DistributedVirtualPort[] uplinkPorts = null;

      // Host vNIC ports are fetched by their port keys
      DistributedVirtualPort[] vnicPorts = null;

      // Not connected standalone ports.
      DistributedVirtualPort[] standalonePorts = null;
      ManagedObjectReference[] standaloneVmRefs = null;

      // On-demand loading leaves uplink and vNIC ports null, so the diagram gets only VM-related
      // ports.
      if (!switchDiagramFilterSpec.includeOnlyVmsData) {
         uplinkPorts = fetchUplinkPorts(dvs);

         // Fetch the vNIC ports of the retrieved port groups by port key
         String[] appPortgroupKeys =
               getPortgroupKeys(response.resultSet, null);
         String[] portKeys =
               getVnicPortKeys(response.resultSet, appPortgroupKeys);

         vnicPorts = fetchPortsByKey(dvs, portKeys);
      }

      // Only port groups chosen for VM loading get their connected ports fetched. Port groups that
      // are only counted get no ports.
      String[] vmLoadingPortgroupKeys =
            getPortgroupKeys(response.resultSet,
                  filteredPortgroupRefsForVMLoading);

      DistributedVirtualPort[] nonUplinkPorts =
            fetchConnectedNonUplinkPorts(dvs, vmLoadingPortgroupKeys);

      // In full VMs data mode, where there are standalone VMs in the DVS,
      // and the standalone ports count is bigger than 0, standalone ports
      // and standalone VMs are needed as well. In on-demand VMs data
      // loading mode, where there are standalone VMs, and
      // includeStandaloneVmsData is true, the standalone ports and VMs are both
      // needed as well.
      if (standalonePortsCount > 0 ||
            (switchDiagramFilterSpec.includeOnlyVmsData &&
            switchDiagramFilterSpec.includeStandaloneVmsData)) {
         standalonePorts = fetchStandalonePorts(dvs);
         standaloneVmRefs = getPortConnectedEntityRefs(standalonePorts,
               VirtualMachine.class);
      }

      // In order to load VM properties and retrieve the VM counts for
      // port groups we need to execute as many query specs, as many port
      // groups we need.
      Map<String, ManagedObjectReference> queryNameToPortgroupMap =
            new HashMap<>();
      // This fills queryNameToPortgroupMap with the counting query names that populateVmCounts
      // later resolves.
      QuerySpec[] vmQuerySpec =
            getVmsCountAndDataQuerySpec(filteredHostRefs,
                  filteredPortgroupRefsForVMCounting,
                  filteredPortgroupRefsForVMLoading,
                  standaloneVmRefs,
                  switchDiagramFilterSpec,
                  queryNameToPortgroupMap);

      RequestSpec vmRequestSpec = new RequestSpec();
      vmRequestSpec.querySpec = vmQuerySpec;
      response2 = _dataService.getData(vmRequestSpec);

      DistributedVirtualPort[] portgroupPorts;
      // ArrayUtils.addAll returns a copy of the other array when one side is null, so null vNIC or
      // standalone ports are tolerated.
      if (switchDiagramFilterSpec.includeOnlyVmsData) {
         // Draw only the non uplink ports for the already existing port groups
         portgroupPorts = nonUplinkPorts;
      } else {
         // Draw all ports
         portgroupPorts =
               (DistributedVirtualPort[]) ArrayUtils.addAll(
                     nonUplinkPorts,
                     vnicPorts);
      }

      // In full mode without includeStandaloneVmsData, standalone ports are fetched only to find
      // the VMs to count, and they are not drawn.
      if (switchDiagramFilterSpec.includeStandaloneVmsData) {
         // Show the standalone VMs and their standalone ports
         portgroupPorts =
               (DistributedVirtualPort[]) ArrayUtils.addAll(
                     portgroupPorts,
                     standalonePorts);
      }

      SwitchDiagramSpec resultSpec =
         createSwitchDiagramSpec(dvsRef,
               response.resultSet,
               response2.resultSet,
               portgroupPorts,
               uplinkPorts,
               queryNameToPortgroupMap,
               switchDiagramFilterSpec);

      return resultSpec;
   }

   /**
    * Retrieves the properties needed and fills up the populates them into a spec for given dvsRef
    * and the port keys in the filter specification. Entire infrastructure is then reconstructed
    * with just these port keys.
    *
    * @param dvsRef
    *           DVS object reference
    * @param switchDiagramFilterSpec
    *           The filter that specifies up to which number of portgroups/
    *           hosts equipment should be loaded / available for loading
    *
    * @return populated switch diagram spec
    * @throws Exception
    */
   private SwitchDiagramSpec getPortFilteredSwitchDiagramSpec(
         ManagedObjectReference dvsRef,
         SwitchDiagramFilterSpec switchDiagramFilterSpec) throws Exception {
      SwitchDiagramSpec resultSpec = null;

      // Only warns if on-demand parameters are given in this mode; they are then ignored.
      validateFilterSpec(switchDiagramFilterSpec, false);

      Boolean isUplinkPort = false;

      // Fetch the non-uplink ports filtered by the port keys. If none are
      // found, the port keys are looked up among the uplink ports.
      PortCriteria pc = new PortCriteria();
      pc.portKey = switchDiagramFilterSpec.portKeys;
      pc.uplinkPort = false;

      DistributedVirtualPort[] ports =
            _dvsPropertyProvider.getPorts(dvsRef, pc);

      // Only a null result leads to the uplink lookup, not an empty array.
      if (ports == null) {
         pc.uplinkPort = true;
         ports = _dvsPropertyProvider.getPorts(dvsRef, pc);
         if (!ArrayUtil.isNullOrEmpty(ports)) {
            // It is uplink port
            isUplinkPort = true;
         }
      }

      DistributedVirtualPort dvPort = null;

      // A single port is expected. With zero or several results no host, VM or port group is
      // derived.
      if (ports != null && ports.length == 1 && ports[0] != null) {
         dvPort = ports[0];
      }

      // A port proxied by a host other than the first filter host is dropped. The diagram then
      // carries no host, VM or non-uplink port group for it.
      if (!ArrayUtil.isNullOrEmpty(switchDiagramFilterSpec.hosts)
            && dvPort != null
            && dvPort.proxyHost != null
            && !ManagedObjectUtil.areEqual(
                  dvPort.proxyHost,
                  switchDiagramFilterSpec.hosts[0])) {
         dvPort = null;
      }

      ManagedObjectReference hostRef = null;
      ManagedObjectReference vmRef = null;

      if (dvPort != null) {
         hostRef = dvPort.proxyHost;
         // Only a VM vNIC connectee yields a VM. Host vNIC and other connectees leave vmRef null.
         if (dvPort.connectee != null
               && dvPort.connectee.type.equals(
                     PortConnectee.ConnecteeType.vmVnic.toString())) {
            vmRef = dvPort.connectee.connectedEntity;
         }
      }

      // These query SPECS populate attributes of existing items. Hence they are
      // not reconstructing the entire infrastructure.
      // Populates DVS properties, but not ports (no retrieval of ports)
      ArrayList<QuerySpec> querySpecs = new ArrayList<>();

      QuerySpec dvsPropertiesQuerySpec =
            getDvsPropertiesQuerySpec(dvsRef);
      querySpecs.add(dvsPropertiesQuerySpec);

      // Populates host properties, but not ports (no retrieval of ports)
      if (hostRef != null) {
         QuerySpec hostPropertiesQuerySpec =
               QueryUtil.buildQuerySpec(
                     hostRef,
                     SWITCH_DIAGRAM_HOST_PROPERTIES);
         hostPropertiesQuerySpec.name =
               SWITCH_DIAGRAM_HOST_PROPERTIES_QUERY_SPEC;
         querySpecs.add(hostPropertiesQuerySpec);
      }

      if (vmRef != null) {
         QuerySpec vmPropertiesQuerySpec =
               QueryUtil.buildQuerySpec(
                     vmRef,
                     SWITCH_DIAGRAM_VM_PROPERTIES);
         vmPropertiesQuerySpec.name =
               SWITCH_DIAGRAM_VM_PROPERTIES_QUERY_SPEC;
         querySpecs.add(vmPropertiesQuerySpec);
      }

      // Non-uplink portgroups properties and uplink portgroups properties.
      // (Only if the filter is a non-uplink port).
      // Now, this is not doing any retrieval of port information

      if (dvPort != null &&
            !isUplinkPort &&
            dvPort.portgroupKey != null) {
         QuerySpec nonUplinkPortgroupPropertiesQuerySpec =
               getPortgroupByKeyQuerySpec(dvsRef, dvPort.portgroupKey);
         querySpecs.add(nonUplinkPortgroupPropertiesQuerySpec);
      }

      // The uplink port group is always queried, even when the port itself is an uplink port.
      QuerySpec uplinkPortgroupPropertiesQuerySpec =
                  getUplinkPortgroupPropertiesQuerySpec(dvsRef);
      querySpecs.add(uplinkPortgroupPropertiesQuerySpec);

      RequestSpec requestSpec = new RequestSpec();
      requestSpec.querySpec = querySpecs.toArray(new QuerySpec[querySpecs.size()]);

      Response response = _dataService.getData(requestSpec);

      // Still no ports in the response. For simplicity the uplinkports are
      // fetched here.
      DistributedVirtualSwitch dvs =
            (DistributedVirtualSwitch) ManagedObjectUtil.getManagedObject(dvsRef);

      DistributedVirtualPort[] uplinkPorts = fetchUplinkPorts(dvs);

      // Ports are passed unfiltered. createSwitchDiagramSpec keeps only those whose proxy host is
      // in hostSet.
      resultSpec =
            createSwitchDiagramSpec(
                  dvsRef,
                  response.resultSet,
                  null,
                  ports,
                  uplinkPorts,
                  null,
                  switchDiagramFilterSpec);

      // need to include all uplink ports anyway when known.
      if (!isUplinkPort && hostRef == null && vmRef == null) {
         // createSwitchDiagramSpec filters uplink ports by hostSet, and with no host query that
         // set is null. For a plain non-uplink port with no host and no VM, the uplink ports would
         // stay unset without this unfiltered assignment.
         resultSpec.uplinkPorts = uplinkPorts;
      }

      return resultSpec;
   }


   /**
    * Returns the query spec for retrieving properties of a port group for
    * specified dvs and key.
    * @param dvsRef dvs managed object reference
    * @param key portgroup key
    * @return -
    */
   private QuerySpec getPortgroupByKeyQuerySpec(ManagedObjectReference dvsRef,
         String key) {
      Constraint dvsPortgroupsConstraint =  QueryUtil.createConstraintForRelationship(
            dvsRef,
            PORTGROUP_RELATION,
            DistributedVirtualPortgroup.class.getSimpleName());

      Constraint portgroupkeyConstraint = QueryUtil.createPropertyConstraint(
            DistributedVirtualPortgroup.class.getSimpleName(),
            PORTGROUP_KEY_PROPERTY,
            Comparator.EQUALS,
            key);

      // The key is matched only among this switch's port groups. Using the non-uplink query name
      // puts the result into dvsSpec.portgroups.
      Constraint compositeConstraint = QueryUtil.combineIntoSingleConstraint(
            new Constraint[] {dvsPortgroupsConstraint, portgroupkeyConstraint},
               Conjoiner.AND);

      QuerySpec resultSpec = QueryUtil.buildQuerySpec(compositeConstraint,
            SWITCH_DIAGRAM_PORTGROUP_PROPERTIES);
      resultSpec.name = SWITCH_DIAGRAM_PORTGROUP_PROPERTIES_QUERY_SPEC;

      return resultSpec;
   }

   private SwitchDiagramSpec getVmFilteredSwitchDiagramSpec(
         ManagedObjectReference dvsRef,
         SwitchDiagramFilterSpec switchDiagramFilterSpec) throws Exception {
      RequestSpec requestSpec;
      Response response;

      validateFilterSpec(switchDiagramFilterSpec, false);

      ArrayList<QuerySpec> querySpecs = new ArrayList<>();

      // Populates DVS properties, but not ports (no retrieval of ports)
      QuerySpec dvsPropertiesQuerySpec =
            getDvsPropertiesQuerySpec(dvsRef);
      querySpecs.add(dvsPropertiesQuerySpec);

      // Populates host properties, but not ports (no retrieval of ports)
      QuerySpec hostPropertiesQuerySpec =
            getHostProperertiesQuerySpec(dvsRef, switchDiagramFilterSpec);
      querySpecs.add(hostPropertiesQuerySpec);

      // Non-uplink portgroups properties and uplink portgroups properties.
      // Now, this is not doing any retrieval of port information
      QuerySpec nonUplinkPortgroupsQuerySpec =
            getNonUplinkPortgroupsQuerySpec(dvsRef, switchDiagramFilterSpec);
      querySpecs.add(nonUplinkPortgroupsQuerySpec);

      QuerySpec uplinkPortgroupPropertiesQuerySPec =
            getUplinkPortgroupPropertiesQuerySpec(dvsRef);
      querySpecs.add(uplinkPortgroupPropertiesQuerySPec);

      QuerySpec vmPropertiesQuerySpec =
            createVmPropertiesQuerySpec(switchDiagramFilterSpec);

      if (vmPropertiesQuerySpec != null) {
         vmPropertiesQuerySpec.name =
               SWITCH_DIAGRAM_VM_PROPERTIES_QUERY_SPEC;
         querySpecs.add(vmPropertiesQuerySpec);
      }

      requestSpec = new RequestSpec();
      requestSpec.querySpec = querySpecs.toArray(new QuerySpec[querySpecs.size()]);

      response = _dataService.getData(requestSpec);

      String[] portKeys = getVmPortKeys(response.resultSet);

      // Still no ports in the response. The ports filtered by this case
      // portKeys are fetched.
      DistributedVirtualPort[] nonUplinkPorts;
      if (!ArrayUtil.isNullOrEmpty(portKeys)) {
         nonUplinkPorts =
               _dvsPropertyProvider.getPortsByKey(dvsRef, portKeys);
      } else {
         nonUplinkPorts = null;
      }

      // Still no ports in the response. For simplicity the uplink ports are
      // fetched here.
      DistributedVirtualSwitch dvs =
            (DistributedVirtualSwitch) ManagedObjectUtil.getManagedObject(dvsRef);
      DistributedVirtualPort[] uplinkPorts = fetchUplinkPorts(dvs);

      SwitchDiagramSpec resultSpec =
            createSwitchDiagramSpec(
                  dvsRef,
                  response.resultSet,
                  null,
                  nonUplinkPorts,
                  uplinkPorts,
                  null,
                  switchDiagramFilterSpec);

      return resultSpec;
   }

   /**
    * Gets the query spec for VM query to retrieve the info of the VMs specified in the filter,
    * optionally restricted to the first host of the filter.
    * @param switchDiagramFilterSpec .
    * @return -
    */
   private QuerySpec createVmPropertiesQuerySpec(
         SwitchDiagramFilterSpec switchDiagramFilterSpec) {
      QuerySpec resultSpec = null;

      // A null or empty VM list yields null and no VM query.
      if (ArrayUtil.isNullOrEmpty(switchDiagramFilterSpec.vms)) {
         // this is indication of error, returning null as we are asked to fill
         // the data for the specified vms anyway
         return resultSpec;
      }

      if (ArrayUtil.isNullOrEmpty(switchDiagramFilterSpec.hosts)) {
         resultSpec = QueryUtil.buildQuerySpec(
               switchDiagramFilterSpec.vms,
               SWITCH_DIAGRAM_VM_PROPERTIES);
      } else {
         // In this case both VM and Host are specified. Only the first host
         // of the filter is used.
         CompositeConstraint cc = new CompositeConstraint();
         cc.conjoiner = Conjoiner.OR;
         cc.targetType = VirtualMachine.class.getSimpleName();

         Constraint[] vmConstraints =
               new Constraint[switchDiagramFilterSpec.vms.length];
         for (int i = 0; i < switchDiagramFilterSpec.vms.length; i++) {
            ObjectIdentityConstraint oic = new ObjectIdentityConstraint();
            oic.target = switchDiagramFilterSpec.vms[i];
            oic.targetType = VirtualMachine.class.getSimpleName();
            vmConstraints[i] = oic;
         }

         cc.nestedConstraints = vmConstraints;

         ObjectIdentityConstraint hostConstraint = new ObjectIdentityConstraint();
         hostConstraint.target = switchDiagramFilterSpec.hosts[0];
         hostConstraint.targetType =
               QueryUtil.getReferenceType(hostConstraint.target);

         RelationalConstraint rc = new RelationalConstraint();
         rc.constraintOnRelatedObject = hostConstraint;
         rc.targetType = VirtualMachine.class.getSimpleName();
         rc.relation = HOST_VM_PROPERTY;
         // The relation is followed inversely, from the VM to the hosts whose vm property contains
         // it.
         rc.hasInverseRelation = true;

         CompositeConstraint finalConstraint = new CompositeConstraint();
         finalConstraint.conjoiner = Conjoiner.AND;
         finalConstraint.targetType = VirtualMachine.class.getSimpleName();

         Constraint[] constraints =
         {
            cc, rc
         };

         finalConstraint.nestedConstraints = constraints;

         resultSpec = QueryUtil.buildQuerySpec(
               finalConstraint,
               SWITCH_DIAGRAM_VM_PROPERTIES);
      }

      return resultSpec;
   }

   /**
    * Gets the query spec for non-uplink portgroups query. If only non empty portgroups are
    * requested and hosts are specified, the loading includes only portgroups that are used by
    * VMs or services on the specified hosts.
    *
    * @param dvsRef
    *           DVS object reference
    * @param switchDiagramFilterSpec
    *           filter specification
    * @return -
    */
   private QuerySpec getNonUplinkPortgroupsQuerySpec(
         ManagedObjectReference dvsRef,
         SwitchDiagramFilterSpec switchDiagramFilterSpec) {
      QuerySpec portgroupPropertiesQuerySpec = null;

      // A non-null vms array takes precedence over numberOfPortGroups and explicit port groups. It
      // selects the port groups used by any filter VM within this switch.
      if (switchDiagramFilterSpec.vms != null) {
         // Make sure you filter all non-uplink portgroups that the VMs for
         // which the filter applies use.
         Constraint[] nestedConstraints =
               new Constraint[switchDiagramFilterSpec.vms.length];
         for (int i = 0; i < switchDiagramFilterSpec.vms.length; i++) {
            ManagedObjectReference vmRef = switchDiagramFilterSpec.vms[i];
            nestedConstraints[i] = QueryUtil.createConstraintForRelationship(
                  vmRef,
                  VM_DVPORTGROUP_RELATION,
                  DistributedVirtualPortgroup.class.getSimpleName());
         }

         Constraint vmNetworksConstraint =
               QueryUtil.combineIntoSingleConstraint(nestedConstraints, Conjoiner.OR);

         Constraint dvsPortgroupsConstraint = QueryUtil.createConstraintForRelationship(
               dvsRef,
               PORTGROUP_RELATION,
               DistributedVirtualPortgroup.class.getSimpleName());

         Constraint compositeConstraint = QueryUtil.combineIntoSingleConstraint(
               new Constraint[] { vmNetworksConstraint,
                     dvsPortgroupsConstraint }, Conjoiner.AND);

         portgroupPropertiesQuerySpec =
               QueryUtil.buildQuerySpec(compositeConstraint,
                     SWITCH_DIAGRAM_PORTGROUP_PROPERTIES);
      } else if (switchDiagramFilterSpec.numberOfPortGroups > 0) {
         Constraint nonUplinkPortgroupConstraint = null;

         // The non-empty restriction applies only when hosts are given. Otherwise all non-uplink
         // port groups are candidates.
         if (switchDiagramFilterSpec.includeOnlyNonEmptyPortgroups &&
               !ArrayUtil.isNullOrEmpty(switchDiagramFilterSpec.hosts)) {
            nonUplinkPortgroupConstraint =
                  createNonEmptyNonUplinkPortGroupsConstraint(
                        dvsRef,
                        switchDiagramFilterSpec.hosts);
         } else {
            Constraint[] nestedConstraints = new Constraint[2];
            nestedConstraints[0] = QueryUtil.createConstraintForRelationship(
                  dvsRef,
                  PORTGROUP_RELATION,
                  DistributedVirtualPortgroup.class.getSimpleName());

            nestedConstraints[1] = QueryUtil.createConstraintForRelationship(
                  dvsRef,
                  DVS_UPLINK_PORTGROUP_PROPERTY,
                  DistributedVirtualPortgroup.class.getSimpleName());

            // EXCEPT removes the uplink port groups from all port groups of the switch, leaving
            // only the non-uplink ones.
            nonUplinkPortgroupConstraint = QueryUtil
                     .combineIntoSingleConstraint(nestedConstraints, Conjoiner.EXCEPT);
         }

         // Requesting only the key means populatePortgroupProperties creates no spec for these
         // items, since it needs more than one property.
         if (switchDiagramFilterSpec.includeOnlyVmsData) {
            // During on-demand VM loading only the portgroup keys are needed.
            portgroupPropertiesQuerySpec =
                  QueryUtil.buildQuerySpec(
                        nonUplinkPortgroupConstraint,
                        new String [] {
                              PORTGROUP_KEY_PROPERTY
                           });
         } else {
            portgroupPropertiesQuerySpec =
               QueryUtil.buildQuerySpec(
                  nonUplinkPortgroupConstraint,
                  SWITCH_DIAGRAM_PORTGROUP_PROPERTIES);
         }

         // Together with the name ordering below, this returns the first numberOfPortGroups port
         // groups by name, so repeated loads return the same set.
         portgroupPropertiesQuerySpec.resultSpec = new ResultSpec();
         portgroupPropertiesQuerySpec.resultSpec.maxResultCount =
               switchDiagramFilterSpec.numberOfPortGroups;
         portgroupPropertiesQuerySpec.resultSpec.offset = 0;

         // In order for the retrieval not to be arbitrary. The sorting by name
         // is required.
         OrderingCriteria hostsOrderingCriteria = new OrderingCriteria();
         hostsOrderingCriteria.orderingProperties = new OrderingPropertySpec[1];
         hostsOrderingCriteria.orderingProperties[0] = new OrderingPropertySpec();
         hostsOrderingCriteria.orderingProperties[0].propertyNames = new String[] {
            "name"
         };
         hostsOrderingCriteria.orderingProperties[0].orderingType =
               SortType.ASCENDING;
         portgroupPropertiesQuerySpec.resultSpec.order = hostsOrderingCriteria;
      } else if (ArrayUtil.isNullOrEmpty(switchDiagramFilterSpec.portGroups)) {
         _logger.error("getNonUplinkPortgroupsQuerySpec: "
               + "Invalid switch diagram filter spec.");
         return null;
      } else {
         // The RIA sends references already
         if (switchDiagramFilterSpec.includeOnlyVmsData) {
            portgroupPropertiesQuerySpec = QueryUtil
                     .buildQuerySpec(switchDiagramFilterSpec.portGroups, new String[] { "key" });
         } else {
            portgroupPropertiesQuerySpec =
                  QueryUtil.buildQuerySpec(
                        switchDiagramFilterSpec.portGroups,
                        SWITCH_DIAGRAM_PORTGROUP_PROPERTIES);
         }
      }

      if (portgroupPropertiesQuerySpec != null) {
         portgroupPropertiesQuerySpec.name =
               SWITCH_DIAGRAM_PORTGROUP_PROPERTIES_QUERY_SPEC;
      }

      return portgroupPropertiesQuerySpec;
   }

   private QuerySpec getHostProperertiesQuerySpec(
         ManagedObjectReference dvsRef,
         SwitchDiagramFilterSpec switchDiagramFilterSpec) {
      QuerySpec hostPropertiesQuerySpec = null;

      if (switchDiagramFilterSpec.vms != null) {
         // Hosts of the VMs for which the filter applies.
         Constraint[] vmConstraints = new Constraint[switchDiagramFilterSpec.vms.length];

         for (int i = 0; i < switchDiagramFilterSpec.vms.length; i++) {
            ManagedObjectReference vmRef = switchDiagramFilterSpec.vms[i];
            Constraint vmConstraint =
                  QueryUtil.createObjectIdentityConstraint(vmRef);
            vmConstraints[i] = vmConstraint;
         }

         Constraint compositeVmConstraint =
                  QueryUtil.combineIntoSingleConstraint(vmConstraints, Conjoiner.OR);

         // The target type is set so the inverse host relation is evaluated on virtual machines.
         compositeVmConstraint.targetType =
               VirtualMachine.class.getSimpleName();
         Constraint compositeConstraint = QueryUtil.createRelationalConstraint(
               HOST_RELATION,
               compositeVmConstraint,
               true,
               HostSystem.class.getSimpleName());

         hostPropertiesQuerySpec = QueryUtil.buildQuerySpec(
               compositeConstraint,
               SWITCH_DIAGRAM_HOST_PROPERTIES);
      } else if (switchDiagramFilterSpec.numberOfHosts > 0) {
         Constraint hostConstraint =
            QueryUtil.createConstraintForRelationship(
                  dvsRef,
                  HOST_RELATION,
                  HostSystem.class.getSimpleName());
         // An empty property list still returns host references, which is enough to filter ports
         // by host.
         if (switchDiagramFilterSpec.includeOnlyVmsData) {
            // For the on-demand loading no host data is needed, but only
            // the references.
            hostPropertiesQuerySpec = QueryUtil.buildQuerySpec(
                  hostConstraint,
                  new String []{
                  });
         } else {
            hostPropertiesQuerySpec = QueryUtil.buildQuerySpec(
                  hostConstraint,
                  SWITCH_DIAGRAM_HOST_PROPERTIES);
         }

         hostPropertiesQuerySpec.resultSpec = new ResultSpec();
         hostPropertiesQuerySpec.resultSpec.maxResultCount =
               switchDiagramFilterSpec.numberOfHosts;
         hostPropertiesQuerySpec.resultSpec.offset = 0;

         // In order for the retrieval not to be arbitrary. The sorting by name
         // is required.
         OrderingCriteria hostsOrderingCriteria = new OrderingCriteria();
         hostsOrderingCriteria.orderingProperties = new OrderingPropertySpec[1];
         hostsOrderingCriteria.orderingProperties[0] = new OrderingPropertySpec();
         hostsOrderingCriteria.orderingProperties[0].propertyNames = new String[] {
            HOST_NAME_PROPERTY
         };
         hostsOrderingCriteria.orderingProperties[0].orderingType =
               SortType.ASCENDING;
         hostPropertiesQuerySpec.resultSpec.order = hostsOrderingCriteria;
      } else if (ArrayUtil.isNullOrEmpty(switchDiagramFilterSpec.hosts)) {
         _logger
               .error("getHostProperertiesQuerySpec: Invalid switch diagram filter spec.");
         return null;
      } else {
         // The RIA sends references already
         if (switchDiagramFilterSpec.includeOnlyVmsData) {
            // For the on-demand loading no host data is needed, but only
            // the references.
            hostPropertiesQuerySpec = null;
         } else {
            hostPropertiesQuerySpec =
               QueryUtil.buildQuerySpec(
                     switchDiagramFilterSpec.hosts,
                     SWITCH_DIAGRAM_HOST_PROPERTIES);
         }
      }

      // In on-demand mode with explicit hosts, no host query is built. createSwitchDiagramSpec
      // then takes hostSet from the filter hosts.
      if (hostPropertiesQuerySpec != null) {
         hostPropertiesQuerySpec.name =
               SWITCH_DIAGRAM_HOST_PROPERTIES_QUERY_SPEC;
      }

      return hostPropertiesQuerySpec;
   }

   private QuerySpec getUplinkPortgroupPropertiesQuerySpec(
         ManagedObjectReference dvsRef) {
      Constraint uplinkPortgroupConstraint =
            QueryUtil.createConstraintForRelationship(
                  dvsRef,
                  DVS_UPLINK_PORTGROUP_PROPERTY,
                  DistributedVirtualPortgroup.class.getSimpleName());

      QuerySpec uplinkPortgroupPropertiesQuerySpec =
            QueryUtil.buildQuerySpec(
                  uplinkPortgroupConstraint,
                  SWITCH_DIAGRAM_PORTGROUP_PROPERTIES);

      uplinkPortgroupPropertiesQuerySpec.name =
            SWITCH_DIAGRAM_UPLINK_PORTGROUP_PROPERTIES_QUERY_SPEC;

      return uplinkPortgroupPropertiesQuerySpec;
   }

   private QuerySpec getDvsPropertiesQuerySpec(
         ManagedObjectReference dvsRef) {
         return getDvsPropertiesQuerySpec(dvsRef, null);
   }



   private QuerySpec getDvsPropertiesQuerySpec(
         ManagedObjectReference dvsRef,
         SwitchDiagramFilterSpec filter) {

      QuerySpec dvsPropertiesQuerySpec;
      // A null filter, as from getDvsPropertiesQuerySpec(dvsRef), always loads the full DVS
      // property set.
      if (filter != null && filter.includeOnlyVmsData) {
         // for VMs data loading only the uuid is needed
         dvsPropertiesQuerySpec =
               QueryUtil.buildQuerySpec(
                     dvsRef,
                     new String[] {
                           DVS_UUID_PROPERTY
                        });
      } else {
         dvsPropertiesQuerySpec =
               QueryUtil.buildQuerySpec(
                     dvsRef,
                     SWITCH_DIAGRAM_DVS_PROPERTIES);
      }

      dvsPropertiesQuerySpec.name = SWITCH_DIAGRAM_DVS_PROPERTIES_QUERY_SPEC;
      return dvsPropertiesQuerySpec;
   }

   /**
    * Finds result set matching query name and gets it. Querying linearly. Could be optimized if
    * result sets were hashed by query name
    *
    * @param resultSets
    *           query result sets to search
    * @param queryName
    *           querying string
    * @return -
    */
   private ResultSet findResultByQueryName(ResultSet[] resultSets, String queryName) {
      // Returns the first result set with that name, or null if none matches or the array is null.
      ResultSet result = null;
      if (resultSets != null) {
         for (ResultSet rs : resultSets) {
            if (rs != null && rs.queryName != null && rs.queryName.equals(queryName)) {
               result = rs;
               break;
            }
         }
      }
      return result;
   }

   private String[] getPortgroupKeys(
         ResultSet[] resultSets,
         ManagedObjectReference[] portgroupFilterRef) {
      ArrayList<String> result = new ArrayList<String>();
      Set<ManagedObjectReference> portgroupFilterRefSet =
            new HashSet<>();
      // A null filter keeps every port group item. An empty array filters all of them out, because
      // the set is then empty but the filter is not null.
      if (portgroupFilterRef != null) {
         portgroupFilterRefSet.addAll(Arrays.asList(portgroupFilterRef));
      }

      for (ResultSet rs : resultSets) {
         if (rs.queryName.equals(SWITCH_DIAGRAM_PORTGROUP_PROPERTIES_QUERY_SPEC)
               && !ArrayUtil.isNullOrEmpty(rs.items)) {
            for (ResultItem ri : rs.items) {
               if (ri != null && !ArrayUtil.isNullOrEmpty(ri.properties)
                     && (portgroupFilterRef == null || portgroupFilterRefSet
                           .contains(ri.resourceObject))) {
                  for (PropertyValue pv : ri.properties) {
                     if (Util.checkPropertyValueNameType(
                           pv,
                           PORTGROUP_KEY_PROPERTY,
                           String.class)) {
                        result.add((String) pv.value);
                     }
                  }
               }
            }
         }
      }

      return result.toArray(new String[result.size()]);
   }

   private String[] getVmPortKeys(ResultSet[] resultSets) {
      Set<String> portKeys =
            new HashSet<>();

      // Cards are kept only when backed by this switch's uuid.
      String dvsUuid = getDvsUuid(resultSets);

      // Only the first VM properties result set with items is processed
      for (ResultSet rs : resultSets) {
         if (rs.queryName.equals(SWITCH_DIAGRAM_VM_PROPERTIES_QUERY_SPEC)
               && !ArrayUtil.isNullOrEmpty(rs.items)) {
            for (ResultItem ri : rs.items) {
               if (ri.properties != null) {
                  for (PropertyValue pv : ri.properties) {
                     if (Util.checkPropertyValueNameType(
                           pv,
                           VM_DEVICE_PROPERTY,
                           VirtualDevice[].class)) {

                        VirtualDevice[] virtualDeviceArray = (VirtualDevice[]) pv.value;
                        // This overwrites the property value in the result set with only the cards
                        // backed by this switch. populateVmProperty later filters the same value
                        // again, which leaves it unchanged.
                        pv.value = getEthernetCards(virtualDeviceArray, dvsUuid);

                        for (VirtualDevice vd : (VirtualDevice[]) pv.value) {
                           if (vd instanceof VirtualEthernetCard) {
                              VirtualEthernetCard vec =
                                    (VirtualEthernetCard) vd;
                              if (vec.backing != null
                                    && vec.backing instanceof VirtualEthernetCard.DistributedVirtualPortBackingInfo) {
                                 VirtualEthernetCard.DistributedVirtualPortBackingInfo dvpbi =
                                       (VirtualEthernetCard.DistributedVirtualPortBackingInfo) vec.backing;
                                 // If the DVS result carried no uuid, dvsUuid is null and no card
                                 // matches, so no port keys are returned.
                                 if (dvpbi.port != null
                                       && dvpbi.port.portKey != null
                                       && dvpbi.port.switchUuid != null
                                       && dvpbi.port.switchUuid.equals(dvsUuid)) {
                                    portKeys.add(dvpbi.port.portKey);
                                 }
                              }
                           }
                        }
                     }
                  }
               }
            }
            break;
         }
      }

      return portKeys.toArray(new String[portKeys.size()]);
   }

   /**
    * Retrieves the port keys of host vNIC ports.
    *
    * @param resultSets
    *           query result sets
    * @param portgroupKeysFilter
    *           port group keys filter
    * @return retrieved port keys
    */
   private String[] getVnicPortKeys(
         ResultSet[] resultSets, String[] portgroupKeysFilter) {
      Set<String> portKeySet =
            new HashSet<>();

      String dvsUuid = getDvsUuid(resultSets);

      // Without the switch uuid no vNIC can be matched, so null is returned; fetchPortsByKey
      // accepts null.
      if (StringUtil.isNullOrEmpty(dvsUuid)) {
         return null;
      }

      Set<String> portgroupKeyFilterSet =
            new HashSet<>();
      // A null filter leaves the set empty, so no vNIC port key is collected.
      if (portgroupKeysFilter != null) {
            portgroupKeyFilterSet.addAll(Arrays.asList(portgroupKeysFilter));
      }

      for (ResultSet rs : resultSets) {
         if (rs.queryName.equals(SWITCH_DIAGRAM_HOST_PROPERTIES_QUERY_SPEC)
               && !ArrayUtil.isNullOrEmpty(rs.items)) {
            for (ResultItem ri : rs.items) {
               if (ri != null && ri.properties != null) {
                  for (PropertyValue pv : ri.properties) {
                     if (Util.checkPropertyValueNameType(
                           pv,
                           HOST_NETWORK_PROPERTY,
                           NetworkInfo.class)) {

                        NetworkInfo networkInfo = (NetworkInfo) pv.value;
                        if (networkInfo != null) {
                           // Regular and console vNICs are combined. The result is null only when
                           // both are null.
                           VirtualNic[] vnics =
                                 (VirtualNic[]) ArrayUtils.addAll(networkInfo.vnic,
                                       networkInfo.consoleVnic);

                           if (vnics != null) {
                              for (VirtualNic vnic : vnics) {
                                 if (vnic.spec != null
                                       && vnic.spec.distributedVirtualPort != null) {
                                    PortConnection portConnection =
                                          vnic.spec.distributedVirtualPort;
                                    // Only vNICs on this switch and in one of the given port
                                    // groups contribute keys.
                                    if (dvsUuid.equals(portConnection.switchUuid) &&
                                          portgroupKeyFilterSet.contains(portConnection.portgroupKey)) {
                                       portKeySet.add(portConnection.portKey);
                                    }
                                 }
                              }
                           }
                        }
                     }
                  }
               }
            }
         }
      }

      return portKeySet.toArray(new String[portKeySet.size()]);
   }

   /**
    * Finds result set for DVS properties and gets the UUID.
    *
    * @param resultSets
    * @return -
    */
   private String getDvsUuid(ResultSet[] resultSets) {
      // Only the first DVS result set with items is searched. Null is returned if none has a uuid.
      for (ResultSet rs : resultSets) {
         if (rs.queryName.equals(SWITCH_DIAGRAM_DVS_PROPERTIES_QUERY_SPEC)
               && !ArrayUtil.isNullOrEmpty(rs.items)) {
            for (ResultItem ri : rs.items) {
               if (ri.properties != null) {
                  for (PropertyValue pv : ri.properties) {
                     if (Util.checkPropertyValueNameType(
                           pv,
                           DVS_UUID_PROPERTY,
                           String.class)) {

                        return (String) pv.value;
                     }
                  }
               }
            }
            break;
         }
      }

      return null;
   }

   /**
    * Fetches the connected non-uplink ports of the specified port groups.
    *
    * @param dvs
    *           managed dvs
    * @param portgroupKeys
    *           keys of the port groups
    * @return -
    */
   private DistributedVirtualPort[] fetchConnectedNonUplinkPorts(
         DistributedVirtualSwitch dvs,
         String[] portgroupKeys) {
      // No keys give an empty array, not null. A failed fetch still returns null.
      if (ArrayUtils.isEmpty(portgroupKeys)) {
         return new DistributedVirtualPort[0];
      }
      PortCriteria pc = new PortCriteria();
      pc.connected = true;
      // Force fetching inside ports only.
      pc.inside = true;
      pc.portgroupKey = portgroupKeys;
      pc.uplinkPort = false;

      DistributedVirtualPort[] ports = null;
      try {
         // Fetch failures are logged and yield null, so one failed port fetch does not fail the
         // whole diagram.
         ports = dvs.fetchPorts(pc);
      } catch (Exception e) {
         _logger.error("Fetching non-uplink connected ports failed: " + e.getMessage());
      }

      return ports;
   }

   /**
    * Calls fetch Ports method on VC.
    *
    * @param dvs
    * @return -
    */
   private DistributedVirtualPort[] fetchUplinkPorts(DistributedVirtualSwitch dvs) {
      PortCriteria pc = new PortCriteria();
      pc.uplinkPort = true;

      DistributedVirtualPort[] ports = null;
      try {
         ports = dvs.fetchPorts(pc);
      } catch (Exception e) {
         _logger.error("Fetching uplink ports failed: " + e.getMessage());
      }

      return ports;
   }

   /**
    * Gets the non-uplink ports that are not inside a port group
    *
    * @param dvs
    *           Managed DVS
    * @return -
    */
   private DistributedVirtualPort[] fetchStandalonePorts(DistributedVirtualSwitch dvs) {
      PortCriteria pc = new PortCriteria();
      pc.inside = false;
      pc.uplinkPort = false;

      DistributedVirtualPort[] ports = null;
      try {
         ports = dvs.fetchPorts(pc);
      } catch (Exception e) {
         _logger.error("Fetching standalone ports failed: " + e.getMessage());
      }

      return ports;
   }

   /**
    * Calls fetchPorts for DistributedVirtualSwitch with specific port keys
    *
    * @param dvs
    *           managed dvs
    * @param portKeys
    *           port keys to fetch
    * @return -
    */
   private DistributedVirtualPort[] fetchPortsByKey(DistributedVirtualSwitch dvs,
         String[] portKeys) {

      // Null and empty keys give null. Callers pass the result to ArrayUtils.addAll, which accepts
      // null.
      if (ArrayUtil.isNullOrEmpty(portKeys)) {
         return null;
      }

      PortCriteria pc = new PortCriteria();
      pc.portKey = portKeys;
      pc.connected = true;

      DistributedVirtualPort[] ports = null;
      try {
         ports = dvs.fetchPorts(pc);
      } catch (Exception e) {
         _logger.error("Fetching ports by port keys failed: " + e.getMessage());
      }

      return ports;
   }

   /**
    * Assembles DVS switch diagram spec from the result set.
    *
    * @param dvsRef
    *           DVS object reference
    * @param dvsProperties
    *           DVS Property list (DVS, Host, PG, Uplink PG)
    * @param vmProperties
    *           VM counts and/or VM Properties.
    * @param nonUplinkPorts
    *           non-uplink ports, kept only for the hosts found
    * @param uplinkPorts
    *           uplink ports, kept only for the hosts found
    * @param countingQueryNameToPortgroupMap
    *           Map to be used in order to find out the portgroup whose VM count a counting query
    *           contains.
    * @param switchDiagramFilterSpec
    *           filter specified by the UI.
    * @return -
    */
   private SwitchDiagramSpec createSwitchDiagramSpec(
         ManagedObjectReference dvsRef,
         ResultSet[] dvsProperties,
         ResultSet[] vmProperties,
         DistributedVirtualPort[] nonUplinkPorts,
         DistributedVirtualPort[] uplinkPorts,
         Map<String, ManagedObjectReference> countingQueryNameToPortgroupMap,
         SwitchDiagramFilterSpec switchDiagramFilterSpec) {
      // Parses resultItems and initialized spec
      SwitchDiagramSpec resultSpec =
            new SwitchDiagramSpec();
      resultSpec.dvsSpec = new SwitchDiagramDvsSpec();
      resultSpec.dvsSpec.provider = dvsRef;

      Set<ManagedObjectReference> hostSet = null;

      String dvsUuid = getDvsUuid(dvsProperties);

      // Each result set is routed by its query name. A later set of the same kind overwrites the
      // earlier spec field.
      for (ResultSet rs : dvsProperties) {
         if (SWITCH_DIAGRAM_DVS_PROPERTIES_QUERY_SPEC.equals(rs.queryName)) {
            populateDvsProperties(resultSpec.dvsSpec, rs);
         } else if (SWITCH_DIAGRAM_HOST_PROPERTIES_QUERY_SPEC.equals(rs.queryName)) {
            hostSet = populateHostProperties(resultSpec.dvsSpec, rs);
         } else if (SWITCH_DIAGRAM_PORTGROUP_PROPERTIES_QUERY_SPEC.equals(rs.queryName)) {
            populatePortgroupProperties(resultSpec.dvsSpec, rs, false);
         } else if (SWITCH_DIAGRAM_UPLINK_PORTGROUP_PROPERTIES_QUERY_SPEC.equals(rs.queryName)) {
            populatePortgroupProperties(resultSpec.dvsSpec, rs, true);
         } else if (SWITCH_DIAGRAM_VM_PROPERTIES_QUERY_SPEC.equals(rs.queryName)) {
            populateVmProperties(resultSpec.dvsSpec, rs, dvsUuid);
         }
      }

      // hostSet could be initialized if in previous step there was a result
      // for hosts. Otherwise, when only VMs data is loaded, the hosts of the
      // filter are used.
      if (hostSet == null) {
         // With no host result set, the hosts come from the filter, but only in on-demand mode.
         // Otherwise hostSet stays null and neither uplink nor non-uplink ports are populated.
         if (switchDiagramFilterSpec.includeOnlyVmsData) {
            if (!ArrayUtil.isNullOrEmpty(switchDiagramFilterSpec.hosts)) {
               hostSet = new HashSet<ManagedObjectReference>(Arrays.asList(switchDiagramFilterSpec.hosts));
            }
         }
      }

      populateDvsConfigTarget(resultSpec.dvsSpec);
      populateUplinkPorts(resultSpec, uplinkPorts, hostSet);
      populateNonUplinkPorts(resultSpec, nonUplinkPorts, hostSet);
      // When vmProperties is non-null, this replaces dvsSpec.vms that the loop above may have set
      // from a VM properties result set. The host/port group mode sends no such set in
      // dvsProperties. The port and VM filter modes pass null here, so their VMs are kept.
      populateVmProperties(resultSpec.dvsSpec, vmProperties, dvsUuid);
      populateVmCounts(resultSpec.dvsSpec, vmProperties, countingQueryNameToPortgroupMap);

      // the true means - the graph includes only Vms data. No portgroups,
      // ports and hosts.
      resultSpec.includesOnlyVmsData = switchDiagramFilterSpec.includeOnlyVmsData;

      return resultSpec;
   }

   private void populateDvsConfigTarget(SwitchDiagramDvsSpec dvsSpec) {
      if (dvsSpec != null && dvsSpec.hosts != null) {
         DistributedVirtualSwitchManager.DvsConfigTarget dvsConfigTarget =
               new DistributedVirtualSwitchManager.DvsConfigTarget();
         String dvsName = (dvsSpec.config == null ? null : dvsSpec.config.name);
         String dvsUuid = (dvsSpec.config == null ? null : dvsSpec.config.uuid);
         dvsConfigTarget.distributedVirtualSwitch =
               new DistributedVirtualSwitchInfo[] { new DistributedVirtualSwitchInfo(
                     dvsName, dvsUuid, dvsSpec.provider, null) };
         // Only non-uplink port groups go into the config target. It is built after the result
         // loop so hosts and port groups are already populated.
         if (dvsSpec.portgroups != null) {
            dvsConfigTarget.distributedVirtualPortgroup =
                  new DistributedVirtualPortgroupInfo[dvsSpec.portgroups.length];
            for (int i = 0; i < dvsSpec.portgroups.length; i++) {
               SwitchDiagramPortgroupSpec pgSpec = dvsSpec.portgroups[i];
               // Empty names and types are passed on as null.
               String pgName = (StringUtil.isNullOrEmpty(pgSpec.name) ? null : pgSpec.name);
               String pgType = (StringUtil.isNullOrEmpty(pgSpec.type) ? null : pgSpec.type);
               DistributedVirtualPortgroupInfo pgInfo =
                     new DistributedVirtualPortgroupInfo(dvsName, dvsUuid, pgName, pgSpec.key,
                           pgType, false, pgSpec.provider, null);
               dvsConfigTarget.distributedVirtualPortgroup[i] = pgInfo;
            }
         }
         // All host specs share this one DvsConfigTarget instance.
         for (SwitchDiagramHostSpec spec : dvsSpec.hosts) {
            spec.dvsConfigTarget = dvsConfigTarget;
         }
      }
   }

   private Constraint createNonEmptyNonUplinkPortGroupsConstraint(
         ManagedObjectReference dvsRef,
         ManagedObjectReference[] hosts) {
      if (dvsRef == null || hosts == null) {
         return null;
      }

      ObjectIdentityConstraint[] hostConstraints =
            new ObjectIdentityConstraint[hosts.length];
      for (int i = 0; i < hosts.length; i++) {
         ManagedObjectReference hostRef = hosts[i];
         ObjectIdentityConstraint hostOic = new ObjectIdentityConstraint();
         hostOic.target = hostRef;
         hostOic.targetType = HostSystem.class.getSimpleName();
         hostConstraints[i] = hostOic;
      }

      CompositeConstraint hostsConstraint =
            QueryUtil.createCompositeConstraint(hostConstraints, Conjoiner.OR);
      hostsConstraint.targetType = HostSystem.class.getSimpleName();

      // Get the VMs for the hosts
      RelationalConstraint hostVmsConstraint =
            QueryUtil.createRelationalConstraint("vm", hostsConstraint, true,
                  VirtualMachine.class.getSimpleName());

      // Get the port groups for the VMs
      RelationalConstraint vmPortGroupsConstraint =
            QueryUtil.createRelationalConstraint("dvPortGroup", hostVmsConstraint,
                  true, DistributedVirtualPortgroup.class.getSimpleName());

      ObjectIdentityConstraint dvsOic = new ObjectIdentityConstraint();
      dvsOic.target = dvsRef;

      // Get the dv port groups for the dvs
      RelationalConstraint dvsPortGroups =
            QueryUtil.createRelationalConstraint("portgroup", dvsOic,
                  true, DistributedVirtualPortgroup.class.getSimpleName());

      // Get service port groups for the hosts
      RelationalConstraint hostServicePortGroups =
            QueryUtil.createRelationalConstraint("serviceDvpg", hostsConstraint,
                  true, DistributedVirtualPortgroup.class.getSimpleName());

      // Non empty port groups for the for the hosts
      CompositeConstraint nonEmptyPgsConstraint =
            QueryUtil.createCompositeConstraint(new Constraint[] {
                  hostServicePortGroups, vmPortGroupsConstraint
            }, Conjoiner.OR);

      // Non empty port groups for the dvs and hosts
      CompositeConstraint nonEmptyPgsInDvsConstraint =
            QueryUtil.createCompositeConstraint(new Constraint[] {
                  nonEmptyPgsConstraint, dvsPortGroups
            }, Conjoiner.AND);

      return nonEmptyPgsInDvsConstraint;
   }

   private void populateUplinkPorts(
         SwitchDiagramSpec switchDiagramSpec,
         DistributedVirtualPort[] uplinkPorts,
         Set<ManagedObjectReference> hostSet) {
      // A null hostSet leaves uplinkPorts unset; it does not empty them.
      if (uplinkPorts == null || hostSet == null) {
         return;
      }

      ArrayList<DistributedVirtualPort> resultPorts =
            new ArrayList<>();

      for (DistributedVirtualPort dvPort : uplinkPorts) {
         // Ports with a null proxy host never match and are dropped.
         if (hostSet.contains(dvPort.proxyHost)) {
            resultPorts.add(dvPort);
         }
      }

      switchDiagramSpec.uplinkPorts =
            resultPorts.toArray(new DistributedVirtualPort[resultPorts.size()]);
   }

   private void populateNonUplinkPorts(
         SwitchDiagramSpec switchDiagramSpec,
         DistributedVirtualPort[] nonUplinkPorts,
         Set<ManagedObjectReference> hostSet) {
      if (nonUplinkPorts == null || hostSet == null) {
         return;
      }

      ArrayList<DistributedVirtualPort> resultPorts =
            new ArrayList<>();

      for (DistributedVirtualPort dvPort : nonUplinkPorts) {
         if (hostSet.contains(dvPort.proxyHost)) {
            resultPorts.add(dvPort);
         }
      }

      switchDiagramSpec.nonUplinkPorts =
            resultPorts.toArray(new DistributedVirtualPort[resultPorts.size()]);
   }

   /**
    * Populates VM properties from multiple query result objects
    *
    * @param dvsSpec
    *           DVS Spec being updated
    * @param vmProperties
    *           VM dynamic properties from VC
    * @param dvsUuid
    */
   private void populateVmProperties(SwitchDiagramDvsSpec dvsSpec, ResultSet[] vmProperties,
         String dvsUuid) {
      if (vmProperties == null) {
         return;
      }
      HashMap<ManagedObjectReference, SwitchDiagramVmSpec> vmSpecsMap =
         new HashMap<>();

      for (ResultSet result : vmProperties) {
         for (ResultItem item : result.items) {
            for (PropertyValue pv : item.properties) {
               // Specs are keyed by VM reference, so a VM returned by several queries or chunks
               // becomes one spec with merged properties.
               ManagedObjectReference vmRef = (ManagedObjectReference) pv.resourceObject;
               SwitchDiagramVmSpec vmSpec = vmSpecsMap.get(vmRef);
               if (vmSpec == null) {
                  vmSpec = new SwitchDiagramVmSpec();
                  vmSpec.provider = vmRef;
                  vmSpecsMap.put(vmRef, vmSpec);
               }
               populateVmProperty(vmSpec, pv, dvsUuid);
            }
         }
      }

      Collection<SwitchDiagramVmSpec> values = vmSpecsMap.values();
      dvsSpec.vms = values.toArray(new SwitchDiagramVmSpec[values.size()]);
   }

   private void populateVmProperty(SwitchDiagramVmSpec vmSpec,
         PropertyValue pv, String dvsUuid) {
      if (Util.checkPropertyValueNameType(pv, VM_NAME_PROPERTY, String.class)) {
         vmSpec.name = (String) pv.value;
      } else if (Util.checkPropertyValueNameType(pv, VM_DEVICE_PROPERTY, VirtualDevice[].class)) {
         vmSpec.devices = getEthernetCards(((VirtualDevice[]) pv.value), dvsUuid);
      } else if (Util.checkPropertyValueNameType(pv,
            VM_CONNECTION_STATE_PROPERTY,
            VirtualMachine.ConnectionState.class)) {
         vmSpec.connectionState = (VirtualMachine.ConnectionState) pv.value;
      } else if (Util.checkPropertyValueNameType(
            pv,
            VM_FT_INFO_PROPERTY,
            FaultToleranceConfigInfo.class)) {
         vmSpec.ftInfo = (FaultToleranceConfigInfo) pv.value;
      } else if (Util.checkPropertyValueNameType(
            pv,
            VM_POWER_STATE_PROPERTY,
            VirtualMachine.PowerState.class)) {
         vmSpec.powerState = (VirtualMachine.PowerState) pv.value;
      } else if (Util.checkPropertyValueNameType(
            pv,
            VM_HOST_PROPERTY,
            ManagedObjectReference.class)) {
         vmSpec.host = (ManagedObjectReference) pv.value;
      }
   }

   private void populateVmProperties(
         SwitchDiagramDvsSpec dvsSpec,
         ResultSet resultSet,
         String dvsUuid) {
      // A null set leaves dvsSpec.vms unchanged. A present set replaces it, even when it holds no
      // items.
      if (resultSet == null) {
         return;
      }

      ArrayList<SwitchDiagramVmSpec> vmSpecs =
            new ArrayList<>();

      if (!ArrayUtil.isNullOrEmpty(resultSet.items)) {
         for (ResultItem ri : resultSet.items) {
            if (ri != null && ri.resourceObject != null
                  && ri.resourceObject instanceof ManagedObjectReference) {
               SwitchDiagramVmSpec vmSpec = new SwitchDiagramVmSpec();
               vmSpec.provider = (ManagedObjectReference) ri.resourceObject;
               vmSpecs.add(vmSpec);

               if (!ArrayUtil.isNullOrEmpty(ri.properties)) {
                  for (PropertyValue pv : ri.properties) {
                     populateVmProperty(vmSpec, pv, dvsUuid);
                  }
               }
            }
         }
      }
      dvsSpec.vms = vmSpecs.toArray(new SwitchDiagramVmSpec[vmSpecs.size()]);
   }

   /**
    * Populates portgroup infrastructure VM counts.
    * @param dvsSpec dvs spec
    * @param vmProperties VM properties result set
    * @param queryNameToPortgroupMap mapping query name to portgroup reference
    */
   private void populateVmCounts(SwitchDiagramDvsSpec dvsSpec, ResultSet[] vmProperties,
         Map<String, ManagedObjectReference> queryNameToPortgroupMap) {
      // Without the map, as in the port and VM filter modes, no counts are assigned and
      // standaloneVmsCount keeps its value.
      if (vmProperties == null || queryNameToPortgroupMap == null) {
         return;
      }

      Map<ManagedObjectReference, Integer> portgroupVmsCountMap = new HashMap<>();
      int standaloneVmsCount = 0;
      for(ResultSet resultSet : vmProperties) {
         if (resultSet.queryName != null) {
            // Result sets are matched by prefix because each name carries a numeric suffix. The
            // exact name is then the key into queryNameToPortgroupMap, which
            // getVmsCountAndDataQuerySpec filled with the same names.
            if (resultSet.queryName.contains(SWITCH_DIAGRAM_PG_VM_COUNTS_QUERY_SPEC)) {
               // portgroup to vm count mapping
               ManagedObjectReference portGroup =
                  queryNameToPortgroupMap.get(resultSet.queryName);
               portgroupVmsCountMap.put(portGroup,
                     resultSet.totalMatchedObjectCount);
            } else if (resultSet.queryName.contains(SWITCH_DIAGRAM_SA_VM_COUNTS_QUERY_SPEC)) {
               // standalone vm count is the sum of all standalone vm counts
               standaloneVmsCount += resultSet.totalMatchedObjectCount;
            }
         }
      }
      if (dvsSpec.portgroups != null) {
         for (SwitchDiagramPortgroupSpec portgroupSpec : dvsSpec.portgroups) {
            // Port groups without a counting query, such as those selected for VM loading, keep
            // their existing vmsCount.
            if (portgroupVmsCountMap.containsKey(portgroupSpec.provider)) {
               portgroupSpec.vmsCount = portgroupVmsCountMap.get(portgroupSpec.provider);
            }
         }
      }
      dvsSpec.standaloneVmsCount = standaloneVmsCount;
   }

   private VirtualDevice[] getEthernetCards(
         VirtualDevice[] virtualDeviceArray, String dvsUuid) {
      ArrayList<VirtualDevice> virtualEthernetCards =
            new ArrayList<>();

      if (virtualDeviceArray != null) {
         for (VirtualDevice vd : virtualDeviceArray) {
            if (vd instanceof VirtualEthernetCard) {
               VirtualEthernetCard vec =
                     (VirtualEthernetCard) vd;
               // instanceof is false for a null backing, so such cards are skipped.
               if (vec.backing instanceof VirtualEthernetCard.DistributedVirtualPortBackingInfo) {
                  VirtualEthernetCard.DistributedVirtualPortBackingInfo dvpbi =
                        (VirtualEthernetCard.DistributedVirtualPortBackingInfo) vec.backing;
                  // A null dvsUuid matches no card, so the result is empty.
                  if (dvpbi.port != null
                        && dvpbi.port.switchUuid != null
                        && dvpbi.port.switchUuid.equals(dvsUuid)) {
                     virtualEthernetCards.add(vd);
                  }
               }
            }
         }
      }

      // The returned array's runtime type is VirtualEthernetCard[], even though the declared type
      // is VirtualDevice[].
      VirtualEthernetCard[] resultArray = new VirtualEthernetCard[virtualEthernetCards.size()];

      return virtualEthernetCards.toArray(resultArray);
   }

   private void populatePortgroupProperties(SwitchDiagramDvsSpec dvsSpec,
         ResultSet portgroupProperties, Boolean isUplink) {
      List<SwitchDiagramPortgroupSpec> portgroupSpecList = new ArrayList<SwitchDiagramPortgroupSpec>();
      if (portgroupProperties != null && !ArrayUtil.isNullOrEmpty(portgroupProperties.items)) {
         for (int i = 0; i < portgroupProperties.items.length; i++) {
            ResultItem ri = portgroupProperties.items[i];
            // An item needs at least two properties to become a spec. An item that carries only
            // the key, as the on-demand key-only query returns, produces no port group spec.
            if (ri != null && ri.properties != null && ri.properties.length > 1 &&
                  ri.resourceObject instanceof ManagedObjectReference) {
               SwitchDiagramPortgroupSpec spgSpec = new SwitchDiagramPortgroupSpec();
               portgroupSpecList.add(spgSpec);
               spgSpec.provider = (ManagedObjectReference) ri.resourceObject;
               for (PropertyValue pv : ri.properties) {
                  if (Util.checkPropertyValueNameType(pv, PORTGROUP_NAME_PROPERTY, String.class)) {
                     spgSpec.name = (String) pv.value;
                  } else if (Util.checkPropertyValueNameType(pv,
                        PORTGROUP_KEY_PROPERTY,
                        String.class)) {
                     spgSpec.key = (String) pv.value;
                  } else if (Util.checkPropertyValueNameType(pv,
                        PORTGROUP_TYPE_PROPERTY,
                        String.class)) {
                     spgSpec.type = (String) pv.value;
                  } else if (Util.checkPropertyValueNameType(pv,
                        PORTGROUP_NUM_PORTS_PROPERTY,
                        Integer.class)) {
                     spgSpec.numPorts = (Integer) pv.value;
                  } else if (Util.checkPropertyValueNameType(pv,
                        PORTGROUP_VLAN_PROPERTY,
                        VmwareDistributedVirtualSwitch.VlanSpec.class)) {
                     spgSpec.vlan = (VmwareDistributedVirtualSwitch.VlanSpec) pv.value;
                  } else if (Util.checkPropertyValueNameType(pv,
                        PORTGROUP_UPLINK_ORDER_PROPERTY,
                        VmwareDistributedVirtualSwitch.UplinkPortOrderPolicy.class)) {
                     spgSpec.uplinkPortOrder =
                           (VmwareDistributedVirtualSwitch.UplinkPortOrderPolicy) pv.value;
                  } else {
                     _logger.warn("Unexpected property returned: " + pv.propertyName);
                  }
               }
            }
         }
      }

      SwitchDiagramPortgroupSpec[] portgroupSpecs =
            portgroupSpecList.toArray(new SwitchDiagramPortgroupSpec[portgroupSpecList.size()]);
      // The flag decides whether the specs become the uplink or the non-uplink port groups.
      if (isUplink) {
         dvsSpec.uplinkPortgroups = portgroupSpecs;
      } else {
         dvsSpec.portgroups = portgroupSpecs;
      }
   }

   private Set<ManagedObjectReference> populateHostProperties(SwitchDiagramDvsSpec dvsSpec,
         ResultSet hostProperties) {
      Set<ManagedObjectReference> hostSet = new HashSet<ManagedObjectReference>();
      List<SwitchDiagramHostSpec> hostSpecList = new ArrayList<SwitchDiagramHostSpec>();
      if (hostProperties != null && !ArrayUtil.isNullOrEmpty(hostProperties.items)) {
         for (int i = 0; i < hostProperties.items.length; i++) {
            ResultItem ri = hostProperties.items[i];
            if (ri != null) {
               ManagedObjectReference hostRef = null;
               if (ri.resourceObject != null
                     && ri.resourceObject instanceof ManagedObjectReference) {
                  hostRef = (ManagedObjectReference) ri.resourceObject;
                  // Every returned host goes into hostSet, even one without properties. The
                  // on-demand query asks for no host properties, so there hostSet still filters
                  // ports while dvsSpec.hosts stays empty.
                  hostSet.add(hostRef);

                  // A host spec is created only when properties came back.
                  if (!ArrayUtil.isNullOrEmpty(ri.properties)) {
                     SwitchDiagramHostSpec switchDiagramHostSpec = new SwitchDiagramHostSpec();
                     hostSpecList.add(switchDiagramHostSpec);
                     switchDiagramHostSpec.provider = hostRef;
                     for (PropertyValue pv : ri.properties) {
                        if (Util.checkPropertyValueNameType(pv, HOST_NAME_PROPERTY, String.class)) {
                           switchDiagramHostSpec.name = (String) pv.value;
                        } else if (Util.checkPropertyValueNameType(pv,
                              HOST_NETWORK_PROPERTY,
                              NetworkInfo.class)) {
                           switchDiagramHostSpec.network = (NetworkInfo) pv.value;
                        } else if (Util.checkPropertyValueNameType(pv,
                              HOST_IPV6_SUPPORTED,
                              Boolean.class)) {
                           switchDiagramHostSpec.ipV6Supported = (Boolean) pv.value;
                        } else if (Util.checkPropertyValueNameType(pv,
                              HOST_PCI_DEVICE,
                              PciDevice[].class)) {
                           switchDiagramHostSpec.pciDevice = (PciDevice[]) pv.value;
                        } else if (Util.checkPropertyValueNameType(pv,
                              HOST_PCI_PASSTHRU_INFO,
                              PciPassthruInfo[].class)) {
                           // Only SR-IOV entries of the passthrough info are kept.
                           switchDiagramHostSpec.sriov =
                                 filterSriovInfo((PciPassthruInfo[]) pv.value);
                        } else if (Util.checkPropertyValueNameType(pv,
                              HOST_VNIC_MANAGER_INFO,
                              VirtualNicManagerInfo.class)) {
                           switchDiagramHostSpec.vnicManagerInfo = (VirtualNicManagerInfo) pv.value;
                        } else if (Util.checkPropertyValueNameType(pv,
                              HOST_CONFIG_PRODUCT,
                              AboutInfo.class)) {
                           switchDiagramHostSpec.product = (AboutInfo) pv.value;
                        } else if (Util.checkPropertyValueNameType(pv,
                              HOST_SUPPORTS_VLAN,
                              Boolean.class)) {
                           switchDiagramHostSpec.supportsVlan = (Boolean) pv.value;
                        }
                     }
                  }
               }
            }
         }
      }
      dvsSpec.hosts = hostSpecList.toArray(new SwitchDiagramHostSpec[hostSpecList.size()]);
      return hostSet;
   }

   private void populateDvsProperties(SwitchDiagramDvsSpec dvsSpec, ResultSet dvsPropertiesResultSet) {
      if (dvsPropertiesResultSet != null && !ArrayUtil.isNullOrEmpty(dvsPropertiesResultSet.items)) {
         // Only the first item is read, since the query targets one switch.
         ResultItem ri = dvsPropertiesResultSet.items[0];
         if (ri != null && !ArrayUtil.isNullOrEmpty(ri.properties)) {
            for (PropertyValue pv : ri.properties) {
               if (Util.checkPropertyValueNameType(pv,
                     DVS_CONFIG_PROPERTY,
                     DistributedVirtualSwitch.ConfigInfo.class)) {
                  dvsSpec.config = (DistributedVirtualSwitch.ConfigInfo) pv.value;
               } else if (Util.checkPropertyValueNameType(pv,
                     DVS_CAPABILITY_PROPERTY,
                     DistributedVirtualSwitch.Capability.class)) {
                  dvsSpec.capability = (DistributedVirtualSwitch.Capability) pv.value;
               } else if (Util.checkPropertyValueNameType(pv,
                     DVS_RES_CONTROL_VERSION_PROPERTY,
                     Integer.class)) {
                  dvsSpec.networkResourceManagementVersion = (Integer) pv.value;
               } else if (Util.checkPropertyValueNameType(pv,
                     DVS_LACP_API_VERSION_PROPERTY,
                     String.class)) {
                  dvsSpec.lacpApiVersion = (String) pv.value;
               } else if (Util.checkPropertyValueNameType(pv,
                     DVS_PRODUCT_INFO_PROPERTY,
                     ProductSpec.class)) {
                  dvsSpec.productInfo = (ProductSpec) pv.value;
               } else if (Util.checkPropertyValueNameType(pv,
                     DVS_PORTGROUPS_COUNT_PROPERTY,
                     Integer.class)) {
                  dvsSpec.totalNumberOfPortgroups = (Integer) pv.value;
               } else if (Util.checkPropertyValueNameType(pv,
                     DVS_HOSTS_COUNT_PROPERTY,
                     Integer.class)) {
                  dvsSpec.totalNumberOfHosts = (Integer) pv.value;
               } else if (Util.checkPropertyValueNameType(pv,
                     DVS_VMS_COUNT_PROPERTY,
                     Integer.class)) {
                  dvsSpec.totalNumberOfVms = (Integer) pv.value;
               }
            }

            if (dvsSpec.config != null && dvsSpec.config.uplinkPortgroup != null) {
               // The port group count read above includes uplink port groups, so they are
               // subtracted after the loop. Example: portgroup._length 6 with 2 uplink port groups
               // gives 4.
               dvsSpec.totalNumberOfPortgroups -= dvsSpec.config.uplinkPortgroup.length;
            }
         }
      }
   }

   /**
    * From the pci passthru info table filters the sriov cards
    * @param pciPassthruList input passthrough info list
    * @return sriov entries
    */
   private SriovInfo[] filterSriovInfo(PciPassthruInfo[] pciPassthruList) {
      List<SriovInfo> sriovList = new ArrayList<SriovInfo>();

      // Null input gives null. Input without SR-IOV entries gives an empty array.
      if (pciPassthruList == null) {
         return null;
      }

      for (PciPassthruInfo pci : pciPassthruList) {
         if (pci instanceof SriovInfo) {
            sriovList.add((SriovInfo) pci);
         }
      }

      return sriovList.toArray(new SriovInfo[sriovList.size()]);
   }

   /**
    * Filters the retrieved host refs based on the host filter
    * @param retrievedPortgroupRefs retrieved host refs
    * @param switchDiagramFilterSpec filter
    * @return -
    */
   private ManagedObjectReference[] getFilteredHostRefs(
         ManagedObjectReference[] retrievedPortgroupRefs,
         SwitchDiagramFilterSpec switchDiagramFilterSpec) {
      // The first argument carries the retrieved host references. Filter hosts, when given,
      // replace them entirely.
      if (ArrayUtil.isNullOrEmpty(switchDiagramFilterSpec.hosts)) {
         // host filter is empty so all host refs would
         // go out.
         return retrievedPortgroupRefs;
      } else {
         return switchDiagramFilterSpec.hosts;
      }
   }

   /**
    * Filter portgroups need to be visually presented and their VMs counts need to be retrieved
    * @param retrievedPortgroupRefs retrieved portgroup references
    * @param switchDiagramFilterSpec filter
    * @return references
    */
   private ManagedObjectReference[] getFilteredPortgroupRefsForVMCounting(
         ManagedObjectReference[] retrievedPortgroupRefs,
         SwitchDiagramFilterSpec switchDiagramFilterSpec) {
      return getFilteredPortgroupRefs(retrievedPortgroupRefs, switchDiagramFilterSpec, false);
   }

   /**
    * Filter portgroups for which the VMs need to be loaded.
    * @param retrievedPortgroupRefs retrieved portgroup references
    * @param switchDiagramFilterSpec filter
    * @return references
    */
   private ManagedObjectReference[] getFilteredPortgroupRefsForVMLoading(
         ManagedObjectReference[] retrievedPortgroupRefs,
         SwitchDiagramFilterSpec switchDiagramFilterSpec) {
      return getFilteredPortgroupRefs(retrievedPortgroupRefs, switchDiagramFilterSpec, true);
   }

   /**
    * Getting the filtered portgroups either for VM counting or VM loading, based on the provided
    * switch diagram filter spec.
    *
    * @param retrievedPortgroupRefs
    *           the references of the retrieved port groups (corresponding to the number
    *           of port group or specific port groups filter)
    * @param switchDiagramFilterSpec
    *           the switch diagram filter
    * @param forLoading
    *           flag showing whether retrieved the port refs for VM loading or counting
    * @return filtered VM loading or counting port references
    */
   @SuppressWarnings({
         "unchecked",
         "rawtypes"
   })
   private ManagedObjectReference[] getFilteredPortgroupRefs(
         ManagedObjectReference[] retrievedPortgroupRefs,
         SwitchDiagramFilterSpec switchDiagramFilterSpec, boolean forLoading) {
      Set<ManagedObjectReference> portgroupForVMLoadingRefSet =
            new HashSet<>();

      if (!ArrayUtil.isNullOrEmpty(switchDiagramFilterSpec.portgroupsForVmLoading)) {
            portgroupForVMLoadingRefSet.addAll(Arrays.asList(switchDiagramFilterSpec.portgroupsForVmLoading));
      }

      ManagedObjectReference[] availPortgroupRefs;

      // Explicit port groups in the filter take precedence over the retrieved ones.
      if (!ArrayUtil.isNullOrEmpty(switchDiagramFilterSpec.portGroups)) {
         // Specific port groups provided by RIA
         availPortgroupRefs = switchDiagramFilterSpec.portGroups;
      } else {
         // Port groups derived based on port group quantity, again provided by
         // RIA.
         availPortgroupRefs = retrievedPortgroupRefs;
      }

      List<ManagedObjectReference> filteredPortgroupRefList =
            new ArrayList<>();

      for (ManagedObjectReference availPortgroupRef : availPortgroupRefs) {
         boolean includePortgroup;
         // The XOR keeps a port group for loading only when it is in portgroupsForVmLoading, and
         // for counting only when it is not, so each available port group lands in exactly one
         // list. Example: available A, B, C and portgroupsForVmLoading {B} give counting A, C and
         // loading B. With an empty portgroupsForVmLoading, loading gets none and counting gets
         // all.
         if (forLoading ^ portgroupForVMLoadingRefSet.contains(availPortgroupRef)) {
            includePortgroup = false;
         } else {
            includePortgroup = true;
         }

         if (includePortgroup) {
            filteredPortgroupRefList.add(availPortgroupRef);
         }
      }

      return filteredPortgroupRefList.toArray(new ManagedObjectReference[filteredPortgroupRefList.size()]);
   }

   private ManagedObjectReference[] getRetrievedPortgroupRefs(Response response) {
      if (response == null || response.resultSet == null) {
         return null;
      } else {
         List<ManagedObjectReference> refList =
               new ArrayList<>();
         for (ResultSet rs : response.resultSet) {
            // Only the non-uplink port group query is read, since the uplink query uses a
            // different name.
            if (SWITCH_DIAGRAM_PORTGROUP_PROPERTIES_QUERY_SPEC.equals(rs.queryName)) {
               if (rs != null
                     && !ArrayUtil.isNullOrEmpty(rs.items)) {
                  for (int i = 0; i < rs.items.length; i++) {
                     ResultItem ri = rs.items[i];
                     if (ri != null && ri.resourceObject instanceof ManagedObjectReference) {
                        refList.add((ManagedObjectReference) ri.resourceObject);
                     }
                  }
               }
            }
         }
         return refList.toArray(new ManagedObjectReference[refList.size()]);
      }
   }

   private ManagedObjectReference[] getRetrievedHostRefs(Response response) {
      if (response == null || response.resultSet == null) {
         return null;
      } else {
         List<ManagedObjectReference> refList =
               new ArrayList<>();
         for (ResultSet rs : response.resultSet) {
            // The order follows the query result, which is by name in the count-based mode.
            if (SWITCH_DIAGRAM_HOST_PROPERTIES_QUERY_SPEC.equals(rs.queryName)) {
               if (rs != null
                     && !ArrayUtil.isNullOrEmpty(rs.items)) {
                  for (int i = 0; i < rs.items.length; i++) {
                     ResultItem ri = rs.items[i];
                     if (ri != null && ri.resourceObject instanceof
                           ManagedObjectReference) {
                        refList.add((ManagedObjectReference) ri.resourceObject);
                     }
                  }
               }
            }
         }
         return refList.toArray(new ManagedObjectReference[refList.size()]);
      }
   }

   /**
    * Creates a set of query specs. One query spec containing the DVS properties, one query spec
    * containing the Host Properties, one query spec containing non-uplink portgroup properties and,
    * unless only VMs data is requested, one query spec containing uplink portgroup properties.
    *
    * @param dvsRef
    *           DVS object reference
    * @param switchDiagramFilterSpec
    *           DVS switch diagram filter specification
    * @return Query spec set
    */
   private QuerySpec[] getDPHQuerySpec(
         ManagedObjectReference dvsRef,
         SwitchDiagramFilterSpec switchDiagramFilterSpec) {
      if (dvsRef == null) {
         throw new IllegalArgumentException(
               "Required dvsRef parameter not provided");
      }

      if (switchDiagramFilterSpec == null) {
         throw new IllegalArgumentException(
               "Required switchDiagramFilterSpec parameter not provided");
      }

      ArrayList<QuerySpec> dphQuerySpecs = new ArrayList<QuerySpec>();

      // Populates DVS properties, but not ports (no retrieval of ports)
      QuerySpec dvsPropertiesQuerySpec =
            getDvsPropertiesQuerySpec(dvsRef, switchDiagramFilterSpec);
      dphQuerySpecs.add(dvsPropertiesQuerySpec);

      // Populates host properties, but not ports (no retrieval of ports)
      QuerySpec hostPropertiesQuerySpec =
            getHostProperertiesQuerySpec(dvsRef, switchDiagramFilterSpec);
      // The host and port group builders may return null, and those queries are then omitted.
      if (hostPropertiesQuerySpec != null) {
         dphQuerySpecs.add(hostPropertiesQuerySpec);
      }

      // Non-uplink portgroups properties and uplink portgroups properties.
      // Now, this is not doing any retrieval of port information
      QuerySpec nonUplinkPortgroupsQuerySpec =
            getNonUplinkPortgroupsQuerySpec(dvsRef, switchDiagramFilterSpec);
      if (nonUplinkPortgroupsQuerySpec != null) {
         dphQuerySpecs.add(nonUplinkPortgroupsQuerySpec);
      }

      // The uplink port group query is omitted in on-demand mode.
      if (!switchDiagramFilterSpec.includeOnlyVmsData) {
         QuerySpec uplinkPortgroupPropertiesQuerySPec =
               getUplinkPortgroupPropertiesQuerySpec(dvsRef);
         dphQuerySpecs.add(uplinkPortgroupPropertiesQuerySPec);
      }

      return dphQuerySpecs.toArray(new QuerySpec[dphQuerySpecs.size()]);
   }

   /**
    * Constructs the VM query specs: one VM counting query for every port group to count (VMs of
    * the port group on the given hosts), one VM properties query for the port groups selected for
    * VM loading, and VM counting or VM properties queries for the standalone VMs, split in chunks
    * of at most 70 VMs.
    *
    * @param hostRefs
    *           host references
    * @param portgroupVMCountingRefs
    *           port groups whose VMs are counted
    * @param portgroupVMLoading
    *           port groups whose VMs are loaded
    * @param standaloneVMs
    *           standalone VM references
    * @param switchDiagramFilterSpec
    *           filter specification
    * @param queryNameToPortgroupMap
    *           filled with the counting query name to port group mapping
    * @return -
    */
   private QuerySpec[] getVmsCountAndDataQuerySpec(ManagedObjectReference[] hostRefs,
         ManagedObjectReference[] portgroupVMCountingRefs,
         ManagedObjectReference[] portgroupVMLoading,
         ManagedObjectReference[] standaloneVMs,
         SwitchDiagramFilterSpec switchDiagramFilterSpec,
         Map<String, ManagedObjectReference> queryNameToPortgroupMap) {
      if (hostRefs == null) {
         throw new IllegalArgumentException(
               "Required hostRefs parameter is not provided.");
      } else if (hostRefs.length > 70) {
         _logger.warn(String.format("More (%d) than the recommended maximum of %d nested " +
               "host identity constraints is provided. This may have adverse " +
               "performance impact.",
               hostRefs.length,
               70));
      }

      // At least one of the two port group arrays is required; empty arrays pass this check.
      if (portgroupVMCountingRefs == null && portgroupVMLoading == null) {
         throw new IllegalArgumentException(
               "Both portgroupVMCountingRefs and portgroupVMLoading "
                     + "parameters are not provided.At least one of them is required.");
      } else {
         if (portgroupVMCountingRefs != null
               && portgroupVMCountingRefs.length > 70) {
            _logger.warn(String.format("More (%d) than the recommended maximum of %d nested " +
                  "portgroup identity constraints is provided. This may have adverse " +
                  "performance impact.",
                  portgroupVMCountingRefs.length,
                  70));
         }


         if (portgroupVMLoading != null &&
               portgroupVMLoading.length > 70) {
            _logger.warn(String.format("More (%d) than the recommended maximum of %d nested " +
                  "portgroup identity constraints is provided. This may have adverse " +
                  "performance impact.",
                  portgroupVMLoading.length,
                  70));
         }
      }


      if (switchDiagramFilterSpec == null) {
         throw new IllegalArgumentException(
               "Required switchDiagramFilterSpec parameter not provided");
      }

      if (queryNameToPortgroupMap == null) {
         throw new IllegalArgumentException(
               "Required queryNameToPortgroupMap parameter not provided");
      }

      List<QuerySpec> querySpecList =
            new ArrayList<QuerySpec>();
      int queryId = 0;
      int i = 0;

      // Construct conjunction of hosts with VMs
      ObjectIdentityConstraint[] hostConstraint =
            new ObjectIdentityConstraint[hostRefs.length];
      for (ManagedObjectReference hostMor : hostRefs) {
         hostConstraint[i++] = QueryUtil.createObjectIdentityConstraint(hostMor);
      }

      CompositeConstraint hostsConstraint =
            QueryUtil.createCompositeConstraint(hostConstraint, Conjoiner.OR);

      // This VMs-on-the-hosts constraint is reused in every counting, loading and standalone
      // intersection, so all of them are limited to the selected hosts.
      RelationalConstraint hostsVmsConstraint =
            QueryUtil.createRelationalConstraint(
                  "vm",
                  hostsConstraint,
                  true,
                  VirtualMachine.class.getSimpleName());

      // The section for conjuncted portgroups with host vms constraint.
      if (!switchDiagramFilterSpec.includeOnlyVmsData &&
            !ArrayUtil.isNullOrEmpty(portgroupVMCountingRefs)) {
         // Counting queries are built only outside on-demand mode.
         for (ManagedObjectReference portgroupMor : portgroupVMCountingRefs) {
            ObjectIdentityConstraint portgroupConstraint =
                  QueryUtil.createObjectIdentityConstraint(portgroupMor);

            RelationalConstraint portgroupVmsConstraint =
                  QueryUtil.createRelationalConstraint(
                        "vm",
                        portgroupConstraint,
                        true,
                        VirtualMachine.class.getSimpleName());

            CompositeConstraint vmsIntersectionConstraint =
                  QueryUtil.createCompositeConstraint(
                        new Constraint[] {
                              portgroupVmsConstraint, hostsVmsConstraint
                           },
                        Conjoiner.AND);

            vmsIntersectionConstraint.targetType =
                  VirtualMachine.class.getSimpleName();
            QuerySpec querySpec = QueryUtil.buildQuerySpec(
                  vmsIntersectionConstraint, new String[] {});
            querySpec.resultSpec = new ResultSpec();
            // No items are needed here. populateVmCounts reads only totalMatchedObjectCount from
            // this result set.
            querySpec.resultSpec.maxResultCount = 0;
            // queryId is shared by all four query name prefixes, so every name in the request is
            // unique. Example: two counted port groups, one loading query and two standalone
            // chunks give pgvmcounts-0, pgvmcounts-1, pgvmprops-2, savmcounts-3 and savmcounts-4,
            // each after the "ns-switchdiagram-" prefix.
            querySpec.name = SWITCH_DIAGRAM_PG_VM_COUNTS_QUERY_SPEC + queryId++;
            querySpecList.add(querySpec);

            // map query names to port groups to assign to the diagram later
            // the Vms counters
            queryNameToPortgroupMap.put(querySpec.name, portgroupMor);
         }
      }

      // The section for the VMs of the port groups selected for loading
      if (!ArrayUtil.isNullOrEmpty(portgroupVMLoading)) {
         ObjectIdentityConstraint[] portgroupConstraint =
               new ObjectIdentityConstraint[portgroupVMLoading.length];
         i = 0;
         for (ManagedObjectReference portgroupMor : portgroupVMLoading) {
            portgroupConstraint[i++] = QueryUtil.createObjectIdentityConstraint(portgroupMor);
         }

         CompositeConstraint portgroupsConstraint =
               QueryUtil.createCompositeConstraint(portgroupConstraint, Conjoiner.OR);

         RelationalConstraint portgroupVmsConstraint =
               QueryUtil.createRelationalConstraint("vm", portgroupsConstraint,
                     true, VirtualMachine.class.getSimpleName());

         CompositeConstraint vmsIntersectionConstraint =
               QueryUtil.createCompositeConstraint(new Constraint[] {
                     portgroupVmsConstraint,hostsVmsConstraint
                  }, Conjoiner.AND);

         vmsIntersectionConstraint.targetType =
               VirtualMachine.class.getSimpleName();
         QuerySpec querySpec = QueryUtil.buildQuerySpec(
               vmsIntersectionConstraint, SWITCH_DIAGRAM_VM_PROPERTIES);
         querySpec.name = SWITCH_DIAGRAM_PG_VM_PROPS_QUERY_SPEC + queryId++;

         querySpecList.add(querySpec);
      }

      if (!ArrayUtil.isNullOrEmpty(standaloneVMs)) {
         int currentRefPos = 0;
         boolean hasChunk = true;
         while (hasChunk) {
            // Standalone VMs are split into chunks of at most 70 identity constraints. The loop
            // runs again only while more than 70 refs remain. Example: 150 refs give chunks of 70,
            // 70 and 10; exactly 70 gives one chunk, and 140 gives two.
            int chunkSize = standaloneVMs.length  - currentRefPos;
            if (chunkSize > 70) {
               chunkSize = 70;
            } else {
               hasChunk = false;
            }
            ObjectIdentityConstraint[] standaloneVmConstraint =
                  new ObjectIdentityConstraint[chunkSize];
            // currentRefPos advances across chunks, so each standalone VM is used exactly once.
            for (int j = 0; j < chunkSize; j++){
               standaloneVmConstraint[j] = QueryUtil.createObjectIdentityConstraint(
                     standaloneVMs[currentRefPos++]);
            }

            CompositeConstraint standaloneVmsConstraint = QueryUtil.createCompositeConstraint(
               standaloneVmConstraint, Conjoiner.OR);

            CompositeConstraint standaloneVmsIntersectionConstraint = QueryUtil.createCompositeConstraint(
               new Constraint[] {standaloneVmsConstraint, hostsVmsConstraint
               }, Conjoiner.AND);
            standaloneVmsIntersectionConstraint.targetType = VirtualMachine.class
               .getSimpleName();
            QuerySpec querySpec = null;
            // Without includeStandaloneVmsData a chunk only counts VMs, and the counts are summed
            // in populateVmCounts. With it, the chunk loads VM properties instead.
            if (!switchDiagramFilterSpec.includeStandaloneVmsData) {
               querySpec = QueryUtil.buildQuerySpec(standaloneVmsIntersectionConstraint,
                  new String[] {});
               querySpec.name = SWITCH_DIAGRAM_SA_VM_COUNTS_QUERY_SPEC + queryId++;
            } else {
               querySpec = QueryUtil.buildQuerySpec(standaloneVmsIntersectionConstraint,
                  SWITCH_DIAGRAM_VM_PROPERTIES);
               querySpec.name = SWITCH_DIAGRAM_SA_VM_PROPS_QUERY_SPEC + queryId++;
            }
            querySpecList.add(querySpec);
         }
      }
      return querySpecList.toArray(new QuerySpec[querySpecList.size()]);
   }

   /**
    * Validates filter specification.
    * @param switchDiagramFilterSpec filter spec to check
    * @param onDemandVMLoading whether check it for on demand VM loading
    */
   private void validateFilterSpec(SwitchDiagramFilterSpec switchDiagramFilterSpec,
         boolean onDemandVMLoading) {
      // On-demand loading expects includeOnlyVmsData and either port groups for loading or
      // standalone VM data. A mismatch is only logged.
      if (onDemandVMLoading) {
         if (!switchDiagramFilterSpec.includeOnlyVmsData
               || (ArrayUtil.isNullOrEmpty(
                     switchDiagramFilterSpec.portgroupsForVmLoading)
               && !switchDiagramFilterSpec.includeStandaloneVmsData)) {
            _logger.warn("Invalid diagram filter specification. The specified parameters " +
                  "does not provide proper configuration for on-demand loading.");
         }
      } else if (!ArrayUtil.isNullOrEmpty(switchDiagramFilterSpec.portgroupsForVmLoading)
            || switchDiagramFilterSpec.includeOnlyVmsData) {
         _logger.warn("Invalid diagram filter specification. The specified parameters for " +
               "VM on-demand loading are only applicable for port groups and hosts " +
               "based filters. They will be ignored");
      }
   }

   /**
    * Retrieves number of standalone ports from a result of dvs properties query
    *
    * @param response
    *           response from VC
    * @return number of standalone ports, 0 if not available
    */
   private int getRetrievedStandalonePortsCount(Response response) {
      // response is never null here, because the DVS query is always sent.
      ResultSet dvsProps =
            findResultByQueryName(response.resultSet,
                  SWITCH_DIAGRAM_DVS_PROPERTIES_QUERY_SPEC);
      // The count is read only from a single DVS item. Otherwise 0 is returned and no standalone
      // ports are fetched in full mode.
      if (dvsProps != null
            && dvsProps.items != null
            && dvsProps.items.length == 1) {
         Integer standalonePortCount =
               (Integer) Util.getPropertyValue(dvsProps.items[0],
                     DVS_STANDALONE_PORT_COUNT_PROPERTY);
         if (standalonePortCount != null) {
            return standalonePortCount;
         }
      }

      return 0;
   }

   /**
    * Retrieves port connected references of specified type.
    * @param ports distributed virtual ports to check
    * @param managedObjectType Null for retrieving references of any managed object type not only of
    *           the specified
    * @return retrieved references
    */
   private ManagedObjectReference[] getPortConnectedEntityRefs(
         DistributedVirtualPort[] ports, Class<?> managedObjectType) {
      // A null ports array, which is what a failed fetch returns, gives null. The standalone
      // section in getVmsCountAndDataQuerySpec then adds no queries.
      if (ports != null)
      {
         List<ManagedObjectReference> refsList =
               new ArrayList<>(ports.length);

         for (DistributedVirtualPort port : ports) {
            if (port != null
                  && port.connectee != null
                  && port.connectee.connectedEntity != null) {

               if (managedObjectType != null) {
                  // The managed object type is compared to the class simple name, for example
                  // VirtualMachine.
                  if (managedObjectType.getSimpleName().equals(
                        port.connectee.connectedEntity.getType())) {
                     refsList.add(port.connectee.connectedEntity);
                  }
               } else {
                  refsList.add(port.connectee.connectedEntity);
               }
            }
         }
         return refsList.toArray(new ManagedObjectReference[refsList.size()]);
      }
      return null;
   }

   /**
    * Logs performance data.
    *
    * @param resultSpec switch diagram spec retrieved.
    * @param durationMs milliseconds retrieval time.
    */
   private void logPerformanceData(SwitchDiagramSpec resultSpec, long durationMs) {
      // The VM figure adds loaded VM specs, per port group counts and the standalone count.
      // Example: 3 loaded, counts 5 and 2, standalone 4 give VM 14. A loaded VM can also be inside
      // a port group count.
      double durationS = durationMs / 1000.0d;
      String messageFormat = "Retrieved in %.3fs (H %d PG %d VM %d p %d)";

      try {
         // Precalculate message data
         int hostCount = resultSpec.dvsSpec.hosts == null ? 0 : resultSpec.dvsSpec.hosts.length;
         int pgCount = resultSpec.dvsSpec.portgroups == null ? 0
               : resultSpec.dvsSpec.portgroups.length;
         int vmCount = resultSpec.dvsSpec.vms == null ? 0 : resultSpec.dvsSpec.vms.length;

         // vms counted in the port groups are added as well.
         if (resultSpec.dvsSpec.portgroups != null) {
            for (SwitchDiagramPortgroupSpec pgSpec : resultSpec.dvsSpec.portgroups) {
               if (pgSpec != null) {
                  vmCount += pgSpec.vmsCount;
               }
            }
         }
         // standalone Vms are counted as well;
         vmCount += resultSpec.dvsSpec.standaloneVmsCount;

         int nonUplinkPortCount = resultSpec.nonUplinkPorts == null ? 0
               : resultSpec.nonUplinkPorts.length;
         int uplinkPortCount = resultSpec.uplinkPorts == null ? 0
               : resultSpec.uplinkPorts.length;
         int portCount = nonUplinkPortCount + uplinkPortCount;

         _logger.debug(String.format(
                  messageFormat,
                  durationS,
                  hostCount,
                  pgCount,
                  vmCount,
                  portCount));
      } catch (RuntimeException ex) {
         // Failures while building the log line are caught so they never break the returned
         // result.
         _logger.error("Could not write performance data.", ex);
      }
   }
}

/*
 * Builds the data behind a distributed switch diagram. It runs data-service queries for the
 * switch, its hosts, portgroups and VMs, and fetches ports straight from the switch object.
 * getSwitchDiagramSpec picks one of three retrieval paths from the filter: by port key, by VM
 * list, or by hosts and portgroups, the last with an optional VM-only on-demand mode. Each path
 * builds named QuerySpecs, sends them in a RequestSpec, and passes the named ResultSets plus the
 * fetched ports to createSwitchDiagramSpec. That method dispatches result sets by query name into
 * a SwitchDiagramSpec, so query names are the contract between the builders and the populate
 * methods, and a set with an unknown name is ignored.
 */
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
import com.vmware.vim.binding.vim.dvs.HostMember;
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
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.RelationalConstraint;
import com.vmware.vise.data.query.RequestSpec;
import com.vmware.vise.data.query.Response;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.data.query.ResultSpec;
import com.vmware.vise.data.query.SortType;
import com.vmware.vise.data.query.internal.PropertyProviderBean;
import com.vmware.vise.data.query.type;
import com.vmware.vise.data.query.util.QueryUtil;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vsphere.client.dvs.impl.DvsPropertyProvider;
import com.vmware.vsphere.client.network.switchdiagram.api.spec.SwitchDiagramDvsSpec;
import com.vmware.vsphere.client.network.switchdiagram.api.spec.SwitchDiagramFilterSpec;
import com.vmware.vsphere.client.network.switchdiagram.api.spec.SwitchDiagramHostSpec;
import com.vmware.vsphere.client.network.switchdiagram.api.spec.SwitchDiagramPortgroupSpec;
import com.vmware.vsphere.client.network.switchdiagram.api.spec.SwitchDiagramSpec;
import com.vmware.vsphere.client.network.switchdiagram.api.spec.SwitchDiagramVmSpec;
import com.vmware.vsphere.client.networking.util.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Keeps no per-request state: everything a call builds lives in locals, and the only fields are
 * the two injected services and the static logger. Calls can therefore share one instance, as long
 * as the injected services allow it.
 */
public class SwitchDiagramPropertyProvider implements PropertyProviderBean {

   // relations
   private static final String PORTGROUP_RELATION = "portgroup";
   /**
    * Relation from a VM to the distributed portgroups its NICs use. It is followed forward when
    * selecting the portgroups of filter VMs, and as an inverse relation when finding the
    * portgroups of VMs on given hosts.
    */
   private static final String VM_DVPORTGROUP_RELATION = "dvPortGroup";
   /**
    * Serves as the switch-to-host relation in the host-count branch and, inverted, as the
    * VM-to-host relation in the VM-filtered host query.
    */
   private static final String HOST_RELATION = "host";

   // dvs properties for diagram
   private static final String DVS_CONFIG_PROPERTY = "config";
   /**
    * Switch capability and resource-management version are copied onto the dvs spec as they come
    * back and are not interpreted here.
    */
   private static final String DVS_CAPABILITY_PROPERTY = "capability";
   private static final String DVS_RES_CONTROL_VERSION_PROPERTY = "networkResourceManagementVersion";
   /**
    * A type-qualified path: only a config of the VMware switch config type yields a value, so
    * other switch types leave lacpApiVersion unset on the spec.
    */
   private static final String DVS_LACP_API_VERSION_PROPERTY = "config[@type='VMwareDVSConfigInfo'].lacpApiVersion";
   private static final String DVS_PRODUCT_INFO_PROPERTY = "summary.productInfo";
   private static final String DVS_UPLINK_PORTGROUP_PROPERTY = "config.uplinkPortgroup";
   /**
    * The _length suffix asks the data service for the array length instead of the array.
    * populateDvsProperties later subtracts the uplink portgroups from this count, because the raw
    * length includes them.
    */
   private static final String DVS_PORTGROUPS_COUNT_PROPERTY = "portgroup._length";
   /**
    * The full host member list is not in the default switch property array. It is requested only
    * in VM-only mode when the filter reports NSX portgroups, and it lands in dvsSpec.hostMembers.
    */
   private static final String DVS_HOSTS_PROPERTY = "config.host";
   private static final String DVS_HOSTS_COUNT_PROPERTY = "config.host._length";
   /**
    * The switch-wide VM total, stored as totalNumberOfVms. Per-portgroup and standalone VM counts
    * come from separate count queries in the second round.
    */
   private static final String DVS_VMS_COUNT_PROPERTY = "summary.vm._length";
   private static final String DVS_UUID_PROPERTY = "uuid";
   /**
    * Read by getRetrievedStandalonePortsCount to decide whether standalone ports need to be
    * fetched from the switch at all. A zero or missing value skips that fetch.
    */
   private static final String DVS_STANDALONE_PORT_COUNT_PROPERTY = "config.numStandalonePorts";


   /**
    * Default switch property set for every path except VM-only mode. In that mode
    * getDvsPropertiesQuerySpec trims the request to the uuid, plus host members for NSX filters.
    */
   private static final String[] SWITCH_DIAGRAM_DVS_PROPERTIES = {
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

   // host properties for diagram
   private static final String HOST_NAME_PROPERTY = "name";
   /**
    * Holds the host's vmknics. getVnicPortKeys reads it to find vmknic ports on this switch, and
    * populateHostProperties also stores it on the host spec.
    */
   private static final String HOST_NETWORK_PROPERTY = "config.network";
   /**
    * Not part of the host property set. It is used only as the host-to-VM relation when VM queries
    * are constrained to a set of hosts.
    */
   private static final String HOST_VM_PROPERTY = "vm";
   private static final String HOST_PCI_DEVICE = "hardware.pciDevice";
   /**
    * Arrives as PciPassthruInfo[] and is reduced to its SR-IOV entries by filterSriovInfo before
    * it is stored on the host spec.
    */
   private static final String HOST_PCI_PASSTHRU_INFO = "config.pciPassthruInfo";
   private static final String HOST_VNIC_MANAGER_INFO = "config.virtualNicManagerInfo";
   private static final String HOST_CONFIG_PRODUCT = "config.product";
   private static final String HOST_IPV6_SUPPORTED = "config.capabilities.ipV6Supported";
   private static final String HOST_SUPPORTS_VLAN = "config.capabilities.supportsVlan";

   /**
    * Property set for full host queries. The VM-only numberOfHosts branch requests none of these,
    * only host identities, and the VM-only explicit-hosts branch builds no host query at all.
    */
   private static final String[] SWITCH_DIAGRAM_HOST_PROPERTIES = {
      HOST_NAME_PROPERTY,
      HOST_NETWORK_PROPERTY,
      HOST_VNIC_MANAGER_INFO,
      HOST_PCI_DEVICE,
      HOST_PCI_PASSTHRU_INFO,
      HOST_CONFIG_PRODUCT,
      HOST_IPV6_SUPPORTED,
      HOST_SUPPORTS_VLAN
   };

   // portgroup properties for diagram
   private static final String PORTGROUP_KEY_PROPERTY = "key";
   private static final String PORTGROUP_NAME_PROPERTY = "config.name";
   private static final String PORTGROUP_TYPE_PROPERTY = "config.type";
   /**
    * Both type-qualified paths read the VMware port setting of the default port config. Portgroups
    * whose default config is of another type return no value for them, leaving vlan and
    * uplinkPortOrder unset.
    */
   private static final String PORTGROUP_VLAN_PROPERTY =
                  "config.defaultPortConfig[@type='VMwareDVSPortSetting'].vlan";
   private static final String PORTGROUP_UPLINK_ORDER_PROPERTY =
            "config.defaultPortConfig[@type='VMwareDVSPortSetting'].uplinkTeamingPolicy.uplinkPortOrder";
         /**
          * Portgroup-to-VM relation used by the VM count and VM loading queries. It is not in the
          * portgroup property set, so VM lists are never fetched as portgroup properties.
          */
         private static final String PORTGROUP_VM_PROPERTY = "vm";
   private static final String PORTGROUP_BACKING_TYPE_PROPERTY = "config.backingType";

   /**
    * Shared by the uplink and non-uplink portgroup queries; in VM-only mode non-uplink queries ask
    * only for the key. populatePortgroupProperties needs more than one property per item before it
    * builds a spec, so key-only items yield no spec.
    */
   private static final String[] SWITCH_DIAGRAM_PORTGROUP_PROPERTIES = {
      PORTGROUP_KEY_PROPERTY,
      PORTGROUP_NAME_PROPERTY,
      PORTGROUP_TYPE_PROPERTY,
      PORTGROUP_VLAN_PROPERTY,
      PORTGROUP_UPLINK_ORDER_PROPERTY,
      PORTGROUP_BACKING_TYPE_PROPERTY,
   };

   // vm properties for diagram
   private static final String VM_NAME_PROPERTY = "name";
   /**
    * The VM's runtime host reference, copied to the VM spec's host field.
    */
   private static final String VM_HOST_PROPERTY = "summary.runtime.host";
   /**
    * Yields the VM's VirtualDevice[]. Both getVmPortKeys and populateVmProperty reduce it to the
    * ethernet cards whose distributed port backing names this switch's uuid.
    */
   private static final String VM_DEVICE_PROPERTY = "virtualEthernetDistributedBacking";
   private static final String VM_POWER_STATE_PROPERTY = "runtime.powerState";
   private static final String VM_FT_INFO_PROPERTY = "config.ftInfo";
   private static final String VM_CONNECTION_STATE_PROPERTY = "runtime.connectionState";

   /**
    * Full VM property set, used for explicit VM lists, for the VMs of loading portgroups, and for
    * standalone VMs when their data is requested.
    */
   private static final String[] SWITCH_DIAGRAM_VM_PROPERTIES = {
      VM_NAME_PROPERTY,
      VM_HOST_PROPERTY,
      VM_DEVICE_PROPERTY,
      VM_POWER_STATE_PROPERTY,
      VM_FT_INFO_PROPERTY,
      VM_CONNECTION_STATE_PROPERTY
   };

   // Query spec names
   private static final String SWITCH_DIAGRAM_DVS_PROPERTIES_QUERY_SPEC = "dvsPropertiesQuerySpec";
   /**
    * These fixed names tag result sets so that createSwitchDiagramSpec and the key extractors can
    * find them. getDvsUuid and getVmPortKeys read only the first matching set that has items.
    */
   private static final String SWITCH_DIAGRAM_HOST_PROPERTIES_QUERY_SPEC = "hostPropertiesQuerySpec";
   private static final String SWITCH_DIAGRAM_PORTGROUP_PROPERTIES_QUERY_SPEC = "portgroupPropertiesQuerySpec";
   private static final String SWITCH_DIAGRAM_UPLINK_PORTGROUP_PROPERTIES_QUERY_SPEC =
                                  "uplinkPortgroupPropertiesQuerySpec";
   private static final String SWITCH_DIAGRAM_VM_PROPERTIES_QUERY_SPEC = "vmPropertiesQuerySpec";
   /**
    * These four names are prefixes. getVmsCountAndDataQuerySpec appends a running query id, giving
    * names such as ns-switchdiagram-pgvmcounts-0 and -1, and populateVmCounts matches them with
    * contains rather than equals.
    */
   private static final String SWITCH_DIAGRAM_PG_VM_COUNTS_QUERY_SPEC = "ns-switchdiagram-pgvmcounts-";
   private static final String SWITCH_DIAGRAM_PG_VM_PROPS_QUERY_SPEC = "ns-switchdiagram-pgvmprops-";
   private static final String SWITCH_DIAGRAM_SA_VM_COUNTS_QUERY_SPEC = "ns-switchdiagram-savmcounts-";
   private static final String SWITCH_DIAGRAM_SA_VM_PROPS_QUERY_SPEC = "ns-switchdiagram-savmprops-";

   // recommended maximum of nested identity constraints in a single query
   private static final int MAX_NESTED_CONSTRAINTS = 70;


   private static Log _logger = LogFactory.getLog(SwitchDiagramPropertyProvider.class);

   /**
    * _dataService runs the batched property queries. _dvsPropertyProvider serves port lookups by
    * criteria or key in the port and VM paths, while the host/portgroup path fetches ports
    * straight from the switch object.
    */
   private DataService _dataService;
   private DvsPropertyProvider _dvsPropertyProvider;

   public SwitchDiagramPropertyProvider(
                 DataService dataService,
                 DvsPropertyProvider dvsPropertyProvider) {
      _dataService = dataService;
      _dvsPropertyProvider = dvsPropertyProvider;
   }

   /**
    * Retrieve the SwitchDiagramDvsSpecs, i.e. all the properties needed to construct a SandboxDvs
    * corresponding to dvsRef, without loading it.
    *
    * The filterSpec argument specifies which part of the diagram is being retrieved
    * and which properties are needed.
    *
    * Depending on the filter specification the diagram retrieval behavior can be one of the following:
    *
    * 1. Port based retrieval, if the portKeys property is not empty.
    *
    * 2. VM based retrieval, if the vms property is provided.
    *
    * 3. Host and portgroup based retrieval otherwise.
    *
    * @param dvsRef the distributed virtual switch managed entity reference.
    * @param switchDiagramFilterSpec the filter spec with specifications which is being retrieved
    * and which properties are needed.
    * @return SwitchDiagramSpec with properties needed to construct a
    * {@link com.vmware.vsphere.client.network.sandbox.api.diagram.SandboxDvs} corresponding to
    * dvsRef, without loading it.
    * @throws Exception on failure.
    */
   @type(value = "VmwareDistributedVirtualSwitch,DistributedVirtualSwitch")
   public SwitchDiagramSpec getSwitchDiagramSpec(ManagedObjectReference dvsRef,
                                           SwitchDiagramFilterSpec switchDiagramFilterSpec)
                                           throws Exception {
      // The start time is taken on every call, but the duration is only computed and reported when
      // debug logging is on.
      long startTimeMs = System.currentTimeMillis();

      SwitchDiagramSpec resultSpec;

      // Port keys take precedence, so a filter with both portKeys and vms goes down the port path
      // and ignores vms. A non-null but empty vms array still selects the VM path.
      if (!ArrayUtils.isEmpty(switchDiagramFilterSpec.portKeys)) {
         resultSpec = getPortFilteredSwitchDiagramSpec(dvsRef, switchDiagramFilterSpec);
      } else if (switchDiagramFilterSpec != null && switchDiagramFilterSpec.vms != null) {
         resultSpec = getVmFilteredSwitchDiagramSpec(dvsRef, switchDiagramFilterSpec);
      } else {
         // The fallback path, also reached from on-demand VM loading. It returns null when the
         // data service gives no response to the first round.
         resultSpec = getHostPortgroupFilteredSwitchDiagramSpec(dvsRef, switchDiagramFilterSpec);
      }

      if (_logger.isDebugEnabled()) {
         long stopTimeMs = System.currentTimeMillis();
         long durationMs = stopTimeMs - startTimeMs;

         // logPerformanceData catches its own runtime failures, so a null resultSpec here is
         // logged as an error instead of failing the request.
         logPerformanceData(resultSpec, durationMs);
      }

      return resultSpec;
   }

   /**
    * Retrieve the SwitchDiagramDvsSpecs, i.e. all the properties needed to construct a SandboxDvs
    * corresponding to dvsRef, without loading it.
    *
    * The filterSpec argument specifies the port group for which the VMs are retrieved and
    * which properties are needed.
    *
    * Depending on the filter specification the diagram retrieval behavior can be one of the following:
    *
    * 1. Only the portgroup VMs are retrieved:
    * -- no uplink portgroup data is retrieved
    * -- no host data is retrieved
    * -- if the portgroupsForVmLoading array of the filterSpec is not empty then VM data is
    *    retrieved only for those port groups
    * -- if portgroupsForVmLoading is empty and includeStandaloneVmsData is true then only the
    *    standalone VM data is retrieved.
    *
    * @param dvsRef the distributed virtual switch managed entity reference.
    * @param switchDiagramFilterSpec the filter spec with specifications which is being retrieved
    * and which properties are needed.
    * @return SwitchDiagramSpec with VM only related properties needed to construct
    * a {@link com.vmware.vsphere.client.network.sandbox.api.diagram.SandboxDvs}
    * corresponding to dvsRef, without loading it.
    * @throws Exception on failure.
    */
   @type(value = "VmwareDistributedVirtualSwitch,DistributedVirtualSwitch")
   public SwitchDiagramSpec getPortgroupVmsOnDemandDiagramSpec(ManagedObjectReference dvsRef,
         SwitchDiagramFilterSpec switchDiagramFilterSpec) throws Exception {
      // Unlike getSwitchDiagramSpec, this entry point rejects a null filter up front instead of
      // failing deeper in the call.
      if (switchDiagramFilterSpec == null) {
         throw new IllegalArgumentException("Required switchDiagramFilterSpec not provided.");
      }

      // Do extra validation for the switchDiagramFilterSpec
      // in order to warn for incorrect parameters related to VM on-demand loading
      validateFilterSpec(switchDiagramFilterSpec, true);

      // Validation only logs warnings, so the request then runs through the normal dispatch. A
      // filter that also carries portKeys or vms still takes those paths rather than the on-demand
      // one.
      return getSwitchDiagramSpec(dvsRef, switchDiagramFilterSpec);
   }

   /**
    * The VM figure adds the loaded VM specs, the per-portgroup counts and the standalone count.
    * With 3 loaded VMs, portgroup counts of 4 and 5, and 2 standalone VMs it logs VM 14. The port
    * figure is uplink plus non-uplink ports.
    */
   private void logPerformanceData(final SwitchDiagramSpec resultSpec, final long durationMs) {
      // Milliseconds become seconds for the three-decimal format, so 1234 ms is logged as 1.234s.
      double durationS = (double) durationMs / 1000.0;
      String messageFormat = "Retrieved in %.3fs (H %d PG %d VM %d p %d)";

      try {
         int hostCount =
              (resultSpec.dvsSpec.hosts == null ? 0 : resultSpec.dvsSpec.hosts.length);
         int pgCount =
              (resultSpec.dvsSpec.portgroups == null ? 0 : resultSpec.dvsSpec.portgroups.length);
         int vmCount =
              (resultSpec.dvsSpec.vms == null ? 0 : resultSpec.dvsSpec.vms.length);

         if (resultSpec.dvsSpec.portgroups != null) {
            for (SwitchDiagramPortgroupSpec pgSpec : resultSpec.dvsSpec.portgroups) {
               if (pgSpec != null) {
                  vmCount += pgSpec.vmsCount;
               }
            }
         }
         vmCount += resultSpec.dvsSpec.standaloneVmsCount;

         int nonUplinkPortCount =
              (resultSpec.nonUplinkPorts == null ? 0 : resultSpec.nonUplinkPorts.length);
         int uplinkPortCount =
              (resultSpec.uplinkPorts == null ? 0 : resultSpec.uplinkPorts.length);
         int portCount = nonUplinkPortCount + uplinkPortCount;

         _logger.debug(String.format(messageFormat, durationS, hostCount, pgCount, vmCount, portCount));
      } catch (RuntimeException ex) {
         // Any runtime failure, such as a null spec or dvsSpec, is logged and swallowed so that
         // gathering diagnostics never fails the request.
         _logger.error("Could not write performance data.", ex);
      }
   }

   /**
    * Runs in two rounds. The first queries the switch, its hosts and its portgroups. The second
    * uses the hosts and portgroups that came back to build VM count and VM property queries. Ports
    * are fetched from the switch object between the rounds, and everything is merged by
    * createSwitchDiagramSpec.
    */
   public SwitchDiagramSpec getHostPortgroupFilteredSwitchDiagramSpec(ManagedObjectReference dvsRef,
         SwitchDiagramFilterSpec switchDiagramFilterSpec) throws Exception {
      // getDPHQuerySpec throws IllegalArgumentException for a null dvsRef or filter before any
      // query is sent.
      QuerySpec[] dhpQuerySpec = getDPHQuerySpec(dvsRef, switchDiagramFilterSpec);

      Response dphResponse = null;
      // getDPHQuerySpec always includes the switch query, so the array built here is never empty.
      if (dhpQuerySpec.length > 0) {
         RequestSpec requestSpec = new RequestSpec();
         requestSpec.querySpec = dhpQuerySpec;

         dphResponse = _dataService.getData(requestSpec);
      }

      if (dphResponse == null) {
         return null;
      }

      // The standalone port count comes from the switch properties. In VM-only mode that property
      // is not requested, so the count reads as 0.
      int standalonePortsCount = getRetrievedStandalonePortsCount(dphResponse);
      ManagedObjectReference[] retrievedHostRefs = getRetrievedHostRefs(dphResponse);
      ManagedObjectReference[] retrievedPortgroupRefs = getRetrievedPortgroupRefs(dphResponse);

      // Without filter hosts, the hosts returned by the first round are used. Otherwise the filter
      // hosts win, even when the host query returned nothing, which is the VM-only case with
      // explicit hosts.
      ManagedObjectReference[] filteredHostRefs =
                                     getFilteredHostRefs(retrievedHostRefs, switchDiagramFilterSpec);
      // Each candidate portgroup lands in exactly one of the two lists: the counting list when it
      // is not in portgroupsForVmLoading, the loading list when it is.
      ManagedObjectReference[] filteredPortgroupRefsForVMCounting =
         getFilteredPortgroupRefsForVMCounting(retrievedPortgroupRefs, switchDiagramFilterSpec);

      ManagedObjectReference[] filteredPortgroupRefsForVMLoading =
         getFilteredPortgroupRefsForVMLoading(retrievedPortgroupRefs, switchDiagramFilterSpec);

      // The switch managed object is needed for the fetchPorts calls below, because ports are not
      // part of the data-service queries.
      DistributedVirtualSwitch dvs =
               (DistributedVirtualSwitch) ManagedObjectUtil.getManagedObject(dvsRef);

      DistributedVirtualPort[] uplinkPorts = null;
      DistributedVirtualPort[] vnicPorts = null;
      DistributedVirtualPort[] standalonePorts = null;
      ManagedObjectReference[] standaloneVmRefs = null;

      // Uplink ports and vmknic ports are skipped in VM-only mode, since that mode returns no host
      // or uplink data to the caller.
      if (!switchDiagramFilterSpec.includeOnlyVmsData && dphResponse != null) {
         uplinkPorts = fetchUplinkPorts(dvs);

         // A null filter returns the keys of every non-uplink portgroup in the response, so vmknic
         // ports are collected for all retrieved portgroups. Uplink portgroups sit in a
         // differently named result set and never match.
         String[] appPortgroupKeys =
                  getPortgroupKeys(dphResponse.resultSet, null);
         String[] portKeys = getVnicPortKeys(dphResponse.resultSet, appPortgroupKeys);
         // Only connected ports with those vmknic keys are fetched. The result is null when no
         // keys were found.
         vnicPorts = fetchPortsByKey(dvs, portKeys);
      }

      String[] vmLoadingPortgroupKeys = null;
      if (dphResponse != null) {
         // Only portgroups chosen for VM loading get their connected ports fetched. An empty
         // loading list gives an empty key array, for which fetchConnectedNonUplinkPorts returns
         // no ports rather than all of them.
         vmLoadingPortgroupKeys = getPortgroupKeys(dphResponse.resultSet, filteredPortgroupRefsForVMLoading);
      }
      // The result may be null if the switch call failed; the merges further down treat a null
      // array as no ports.
      DistributedVirtualPort[] nonUplinkPorts = fetchConnectedNonUplinkPorts(dvs, vmLoadingPortgroupKeys);

      // Standalone ports are fetched when the switch reports some, or when VM-only mode asks for
      // standalone VMs, because in that mode the count property was never requested.
      if (standalonePortsCount > 0
          || (switchDiagramFilterSpec.includeOnlyVmsData && switchDiagramFilterSpec.includeStandaloneVmsData)){
         standalonePorts = fetchStandalonePorts(dvs);
         // Only connectees whose reference type equals VirtualMachine are kept; ports connected to
         // other kinds of entities are dropped.
         standaloneVmRefs = getPortConnectedEntityRefs(standalonePorts, VirtualMachine.class);
      }

      // getVmsCountAndDataQuerySpec fills this map with the generated count query names, and
      // populateVmCounts reads it to attach each count to its portgroup.
      Map<String, ManagedObjectReference> queryNameToPortgroupMap =
                                                   new HashMap<String, ManagedObjectReference>();
      // hostRefs must not be null. When the first round returned no host set, the retrieved refs
      // are an empty array, so the VM queries run without a host restriction.
      QuerySpec[] vmQuerySpec = getVmsCountAndDataQuerySpec(
                                   filteredHostRefs,
                                   filteredPortgroupRefsForVMCounting,
                                   filteredPortgroupRefsForVMLoading,
                                   standaloneVmRefs,
                                   switchDiagramFilterSpec,
                                   queryNameToPortgroupMap);

      RequestSpec vmRequestSpec = new RequestSpec();
      vmRequestSpec.querySpec = vmQuerySpec;

      // The VM round is a separate request because its constraints depend on the refs returned by
      // the first round.
      Response vmResponse = _dataService.getData(vmRequestSpec);

      DistributedVirtualPort[] portgroupPorts = null;
      // In VM-only mode no vmknic ports were fetched, so only the connected portgroup ports are
      // passed on.
      if (switchDiagramFilterSpec.includeOnlyVmsData) {
            portgroupPorts = nonUplinkPorts;
      } else {
            // commons-lang addAll copies both arrays into a new one and accepts either side being
            // null; it returns null only when both are null.
            portgroupPorts = (DistributedVirtualPort[]) org.apache.commons.lang.ArrayUtils
                  .addAll(nonUplinkPorts, vnicPorts);
      }

      // Standalone ports join the port list only when standalone VM data is requested. With only a
      // standalone count they serve solely to build the count queries.
      if (switchDiagramFilterSpec.includeStandaloneVmsData) {
         portgroupPorts =
               (DistributedVirtualPort[]) org.apache.commons.lang.ArrayUtils
                     .addAll(portgroupPorts, standalonePorts);
      }

      // The first-round sets carry switch, host and portgroup data. vmResponse carries the count
      // and VM property sets, which reach createSwitchDiagramSpec through the separate
      // vmProperties argument.
      SwitchDiagramSpec resultSpec = createSwitchDiagramSpec(dvsRef,
            dphResponse == null ? new ResultSet[0] : dphResponse.resultSet,
            vmResponse.resultSet,
            portgroupPorts,
            uplinkPorts,
            queryNameToPortgroupMap,
            switchDiagramFilterSpec);

      return resultSpec;
   }

   /**
    * Builds a diagram around a single port. It resolves the port, then queries only its switch,
    * host, VM and portgroup, plus all uplink portgroups. When the keys do not resolve to exactly
    * one port, only the switch and uplink portgroup data is queried.
    */
   private SwitchDiagramSpec getPortFilteredSwitchDiagramSpec(
         ManagedObjectReference dvsRef,
         SwitchDiagramFilterSpec switchDiagramFilterSpec) throws Exception {
      // this method should not be used when VM only data is requested
      validateFilterSpec(switchDiagramFilterSpec, false);

      SwitchDiagramSpec resultSpec = null;

      // First try to fetch non-uplink ports
      Boolean isUplinkPort = false;
      // Non-uplink ports are tried first. The uplink lookup happens only when this call returns
      // null, not when it returns an empty array.
      PortCriteria pc = new PortCriteria();
      pc.portKey = switchDiagramFilterSpec.portKeys;
      pc.uplinkPort = false;

      // A null result here is what triggers the uplink retry below.
      DistributedVirtualPort[] ports = _dvsPropertyProvider.getPorts(dvsRef, pc);

      if (ports == null) {
         pc.uplinkPort = true;
         ports = _dvsPropertyProvider.getPorts(dvsRef, pc);

         if (!ArrayUtils.isEmpty(ports)) {
            isUplinkPort = true;
         }
      }

      DistributedVirtualPort dvPort = null;

      // We only need port properties, if a single port has been found.
      // Do not consider multiple ports.
      if (ports != null && ports.length == 1 && ports[0] != null) {
         dvPort = ports[0];
      }

      // Only ports on the filtered host are considered.
      if (!ArrayUtils.isEmpty(switchDiagramFilterSpec.hosts)
            && dvPort != null
            && dvPort.proxyHost != null
            && !ManagedObjectUtil.areEqual(dvPort.proxyHost, switchDiagramFilterSpec.hosts[0])) {
         // Only the first filter host is compared. A port proxied by another host is dropped, and
         // a port with no proxy host is kept.
         dvPort = null;
      }

      ManagedObjectReference hostRef = null;
      ManagedObjectReference vmRef = null;

      if (dvPort != null) {
         // If we have found a port, that port can be assigned to a host, or to a VM.
         // In case it is uplink port, we are not going to find a VM, because the port key is only
         // used to filter VMNICs. In this case no portgroup properties are needed.
         hostRef = dvPort.proxyHost;

         // Only a VM vnic connectee yields a VM ref. Other connectee types leave vmRef null, so no
         // VM is queried.
         if (dvPort.connectee != null
               && dvPort.connectee.type.equals(PortConnectee.ConnecteeType.vmVnic.toString())) {
            vmRef = dvPort.connectee.connectedEntity;
         }
      }

      // Compose the query

      ArrayList<QuerySpec> querySpecs = new ArrayList<>();

      // The one-argument overload passes a null filter, so the full switch property set is always
      // requested here.
      QuerySpec dvsPropertiesQuerySpec = getDvsPropertiesQuerySpec(dvsRef);
      querySpecs.add(dvsPropertiesQuerySpec);

      if (hostRef != null) {
         QuerySpec hostPropertiesQuerySpec = QueryUtil.buildQuerySpec(
               hostRef, SWITCH_DIAGRAM_HOST_PROPERTIES);
         // Naming this query as the host properties query lets createSwitchDiagramSpec build the
         // host set from it, and that set then filters the ports.
         hostPropertiesQuerySpec.name = SWITCH_DIAGRAM_HOST_PROPERTIES_QUERY_SPEC;

         querySpecs.add(hostPropertiesQuerySpec);
      }

      if (vmRef != null) {
         QuerySpec vmPropertiesQuerySpec = QueryUtil.buildQuerySpec(vmRef,
               SWITCH_DIAGRAM_VM_PROPERTIES);
         vmPropertiesQuerySpec.name = SWITCH_DIAGRAM_VM_PROPERTIES_QUERY_SPEC;

         querySpecs.add(vmPropertiesQuerySpec);
      }

      // Uplink ports also carry a portgroup key, so isUplinkPort is what keeps their portgroup out
      // of the non-uplink portgroup list.
      if (dvPort != null && !isUplinkPort && dvPort.portgroupKey != null) {
         // Only query portgroup for the port if it is a DVPG port. Ignore uplink portgroups, because
         // they are queried separately below.
         QuerySpec nonUplinkPortgroupPropertiesQuerySpec = getPortgroupByKeyQuerySpec(dvsRef, dvPort.portgroupKey);
         querySpecs.add(nonUplinkPortgroupPropertiesQuerySpec);
      }

      // Uplink portgroups are always queried.
      QuerySpec uplinkPortgroupPropertiesQuerySpec = getUplinkPortgroupPropertiesQuerySpec(dvsRef);
      querySpecs.add(uplinkPortgroupPropertiesQuerySpec);

      RequestSpec requestSpec = new RequestSpec();
      requestSpec.querySpec = querySpecs.toArray(new QuerySpec[querySpecs.size()]);

      Response response = _dataService.getData(requestSpec);

      // Uplink ports are fetched separately from the switch.
      DistributedVirtualSwitch dvs = (DistributedVirtualSwitch) ManagedObjectUtil
            .getManagedObject(dvsRef);
      // All uplink ports of the switch. createSwitchDiagramSpec keeps only those whose proxy host
      // is in the queried host set.
      DistributedVirtualPort[] uplinkPorts = fetchUplinkPorts(dvs);

      // The found ports, uplink ones included, are passed as the non-uplink list and filtered
      // later by host set. No count map is passed, so no VM counts are set.
      resultSpec = createSwitchDiagramSpec(dvsRef, response.resultSet, null, ports,
                                uplinkPorts, null, switchDiagramFilterSpec);

      // Without a host or VM for a non-uplink port, all uplink ports are returned unfiltered.
      if (!isUplinkPort && hostRef == null && vmRef == null) {
         // When no host was queried, createSwitchDiagramSpec had no host set and left uplinkPorts
         // unset, so the full list is assigned here. A lookup that found uplink ports skips this
         // step.
         resultSpec.uplinkPorts = uplinkPorts;
      }

      return resultSpec;

   }

   /**
    * A portgroup query, which queries a port group of the dvs by port group key.
    * @param dvsRef the distributed virtual switch whose portgroup needs to be fetched.
    * @param key portgroup key whose portgroup needs to be fetched.
    * @return the portgroup properties query spec
    */
   private QuerySpec getPortgroupByKeyQuerySpec(
                           ManagedObjectReference dvsRef,
                           String key) {
      // Scoping to the switch's portgroup relation limits the key match to portgroups of this
      // switch.
      Constraint dvsPortgroupsConstraint = QueryUtil.createConstraintForRelationship(dvsRef,
                     PORTGROUP_RELATION,
                     DistributedVirtualPortgroup.class.getSimpleName());

      Constraint portgroupkeyConstraint = QueryUtil.createPropertyConstraint(
                  DistributedVirtualPortgroup.class.getSimpleName(),
                  PORTGROUP_KEY_PROPERTY,
                  Comparator.EQUALS,
                  key);

      Constraint compositeConstraint =
                        QueryUtil.combineIntoSingleConstraint(new Constraint[] { dvsPortgroupsConstraint,
                                                                                 portgroupkeyConstraint},
                                                               Conjoiner.AND);

      QuerySpec resultSpec = QueryUtil.buildQuerySpec(compositeConstraint,
                        SWITCH_DIAGRAM_PORTGROUP_PROPERTIES);

      // The non-uplink portgroup name makes createSwitchDiagramSpec store this result in
      // dvsSpec.portgroups.
      resultSpec.name = SWITCH_DIAGRAM_PORTGROUP_PROPERTIES_QUERY_SPEC;

      return resultSpec;
   }

   /**
    * Builds a diagram for a given VM list in one request: the switch, the hosts of those VMs, the
    * portgroups those VMs use on this switch, the uplink portgroups and the VM properties. Port
    * keys read from the VMs' ethernet cards then drive a port lookup through the dvs property
    * provider.
    */
   private SwitchDiagramSpec getVmFilteredSwitchDiagramSpec(
         ManagedObjectReference dvsRef,
         SwitchDiagramFilterSpec switchDiagramFilterSpec) throws Exception {
      // this method should not be used when VM only data is requested
      validateFilterSpec(switchDiagramFilterSpec, false);

      ArrayList<QuerySpec> querySpecs = new ArrayList<>();

      QuerySpec dvsPropertiesQuerySpec = getDvsPropertiesQuerySpec(dvsRef);
      querySpecs.add(dvsPropertiesQuerySpec);

      // Dispatch reaches this path only with non-null vms, so the host builder always takes its
      // vms branch here. The same holds for the portgroup builder below.
      QuerySpec hostPropertiesQuerySpec = getHostProperertiesQuerySpec(dvsRef, switchDiagramFilterSpec);
      querySpecs.add(hostPropertiesQuerySpec);

      QuerySpec nonUplinkPortgroupsQuerySpec =
                  getNonUplinkPortgroupsQuerySpec(dvsRef, switchDiagramFilterSpec);
      querySpecs.add(nonUplinkPortgroupsQuerySpec);

      QuerySpec uplinkPortgroupPropertiesQuerySPec = getUplinkPortgroupPropertiesQuerySpec(dvsRef);
      querySpecs.add(uplinkPortgroupPropertiesQuerySPec);

      // The builder returns null when vms is empty. In that case no VM result set exists and
      // getVmPortKeys finds no keys.
      QuerySpec vmPropertiesQuerySpec = createVmPropertiesQuerySpec(switchDiagramFilterSpec);
      if (vmPropertiesQuerySpec != null) {
         vmPropertiesQuerySpec.name = SWITCH_DIAGRAM_VM_PROPERTIES_QUERY_SPEC;
         querySpecs.add(vmPropertiesQuerySpec);
      }

      RequestSpec requestSpec = new RequestSpec();
      requestSpec.querySpec = querySpecs.toArray(new QuerySpec[querySpecs.size()]);

      Response response = _dataService.getData(requestSpec);

      // Reads the switch uuid from the same response and keeps only ports of this switch. It also
      // rewrites the VM device property values in place to the filtered ethernet cards.
      String[] portKeys = getVmPortKeys(response.resultSet);

      DistributedVirtualPort[] nonUplinkPorts;
      if (!ArrayUtils.isEmpty(portKeys)) {
         // Ports are looked up by key only when some keys were found; otherwise no non-uplink
         // ports are shown.
         nonUplinkPorts = _dvsPropertyProvider.getPortsByKey(dvsRef, portKeys);
      } else {
         nonUplinkPorts = null;
      }

      // Uplink ports come from the switch object, unlike the non-uplink ports, which come through
      // the provider.
      DistributedVirtualSwitch dvs = (DistributedVirtualSwitch) ManagedObjectUtil
            .getManagedObject(dvsRef);
      DistributedVirtualPort[] uplinkPorts = fetchUplinkPorts(dvs);

      // As in the port path, a null vmProperties and a null count map mean that VM specs come only
      // from the named VM properties result set.
      SwitchDiagramSpec resultSpec = createSwitchDiagramSpec(
            dvsRef, response.resultSet, null, nonUplinkPorts, uplinkPorts,
            null, switchDiagramFilterSpec);

      return resultSpec;
   }

   /**
    * Without hosts the VMs are queried by identity. With hosts the VM identities are ORed and then
    * ANDed with the VMs related to the first filter host, so VMs on other hosts drop out.
    */
   private QuerySpec createVmPropertiesQuerySpec(SwitchDiagramFilterSpec switchDiagramFilterSpec) {
      QuerySpec resultSpec = null;
      // No VMs means no query, and the caller then sends no VM result set.
      if (ArrayUtils.isEmpty(switchDiagramFilterSpec.vms)) {
         return resultSpec;
      }
      if (ArrayUtils.isEmpty(switchDiagramFilterSpec.hosts)) {
         resultSpec = QueryUtil.buildQuerySpec(switchDiagramFilterSpec.vms,
               SWITCH_DIAGRAM_VM_PROPERTIES);
      } else {
         CompositeConstraint cc = new CompositeConstraint();
         cc.conjoiner = Conjoiner.OR;
         cc.targetType = VirtualMachine.class.getSimpleName();

         // One identity constraint per VM; the enclosing composite ORs them, so any listed VM
         // matches.
         Constraint[] vmConstraints = new Constraint[switchDiagramFilterSpec.vms.length];
         for (int i = 0; i < switchDiagramFilterSpec.vms.length; i++) {
            ObjectIdentityConstraint oic = new ObjectIdentityConstraint();
            oic.target = switchDiagramFilterSpec.vms[i];
            oic.targetType = VirtualMachine.class.getSimpleName();
            vmConstraints[i] = oic;
         }
         cc.nestedConstraints = vmConstraints;

         ObjectIdentityConstraint hostConstraint = new ObjectIdentityConstraint();
         // Only hosts[0] is used; any further filter hosts have no effect on this constraint.
         hostConstraint.target = switchDiagramFilterSpec.hosts[0];
         hostConstraint.targetType = QueryUtil.getReferenceType(hostConstraint.target);

         RelationalConstraint rc = new RelationalConstraint();
         rc.constraintOnRelatedObject = hostConstraint;
         rc.targetType = VirtualMachine.class.getSimpleName();
         // The inverse of the host's vm relation: it selects the VMs that the target host lists in
         // its vm property.
         rc.relation = "vm";
         rc.hasInverseRelation = true;

         CompositeConstraint finalConstraint = new CompositeConstraint();
         finalConstraint.conjoiner = Conjoiner.AND;
         finalConstraint.targetType = VirtualMachine.class.getSimpleName();
         Constraint[] constraints = { cc, rc };
         finalConstraint.nestedConstraints = constraints;

         resultSpec = QueryUtil.buildQuerySpec(finalConstraint, SWITCH_DIAGRAM_VM_PROPERTIES);
      }
      return resultSpec;
   }

   /**
    * Selects non-uplink portgroups in one of three ways: those used by the filter VMs, the first N
    * by name, or an explicit portgroup list. It returns null, with an error logged, when none of
    * these applies.
    */
   private QuerySpec getNonUplinkPortgroupsQuerySpec(
                              ManagedObjectReference dvsRef,
                              SwitchDiagramFilterSpec switchDiagramFilterSpec) {
      QuerySpec portgroupPropertiesQuerySpec = null;

      if (switchDiagramFilterSpec.vms != null) {
         // Query is made for vms specified by the filter; the filter can have 0 or more vms
         Constraint[] nestedConstraints = new Constraint[switchDiagramFilterSpec.vms.length];
         for(int i = 0; i < switchDiagramFilterSpec.vms.length; i++){
            ManagedObjectReference vmRef = switchDiagramFilterSpec.vms[i];
            // Each constraint selects the portgroups that one VM lists in its dvPortGroup
            // property.
            nestedConstraints[i] = QueryUtil.createConstraintForRelationship(vmRef,
                  VM_DVPORTGROUP_RELATION,
                  DistributedVirtualPortgroup.class.getSimpleName());
         }

         // The VM relations are ORed, so a portgroup used by any filter VM matches. The result is
         // then ANDed with the switch's portgroups, so portgroups of other switches drop out.
         Constraint vmNetworksConstraint = QueryUtil.combineIntoSingleConstraint(nestedConstraints, Conjoiner.OR);

         // combine above with constraint checking if portgroup belongs to DVS
         Constraint dvsPortgroupsConstraint = QueryUtil.createConstraintForRelationship(dvsRef,
                        PORTGROUP_RELATION,
                        DistributedVirtualPortgroup.class.getSimpleName());

         Constraint compositeConstraint =
                           QueryUtil.combineIntoSingleConstraint(new Constraint[] { vmNetworksConstraint,
                                                                                    dvsPortgroupsConstraint},
                                                                  Conjoiner.AND);

         // build query
         portgroupPropertiesQuerySpec =
               QueryUtil.buildQuerySpec(compositeConstraint, SWITCH_DIAGRAM_PORTGROUP_PROPERTIES);

      } else if (switchDiagramFilterSpec.numberOfPortGroups > 0) {
         // query is made for non-uplink port group number specified by filter;
         // filter can also specify exact hosts to which the port groups must be attached

         Constraint nonUplinkPortgroupConstraint = null;

         // The non-empty variant needs hosts: it keeps portgroups that have VMs on those hosts or
         // are linked to them as service portgroups. Without hosts, every non-uplink portgroup
         // qualifies.
         if (switchDiagramFilterSpec.includeOnlyNonEmptyPortgroups
               && !ArrayUtils.isEmpty(switchDiagramFilterSpec.hosts)) {

            nonUplinkPortgroupConstraint = createNonEmptyNonUplinkPortGroupsConstraint(dvsRef,
                                                      switchDiagramFilterSpec.hosts);
         } else {
            // Generates a query equivalent to:
            // "Select pg where Dvs.maintainsRelation(pg) EXCEPT
            //                  Dvs.UplinkPortgroup.maintainsRelation(pg)

            Constraint[] nestedConstraints = new Constraint[2];

            nestedConstraints[0] = QueryUtil.createConstraintForRelationship(dvsRef,
                                                        PORTGROUP_RELATION,
                                                        DistributedVirtualPortgroup.class.getSimpleName());

            // The uplink portgroup config path serves as the relation from the switch to its
            // uplink portgroups.
            nestedConstraints[1] = QueryUtil.createConstraintForRelationship(dvsRef,
                                                        DVS_UPLINK_PORTGROUP_PROPERTY,
                                                        DistributedVirtualPortgroup.class.getSimpleName());

            // EXCEPT removes the uplink portgroups from all of the switch's portgroups. For
            // example, portgroups A, B and U with uplink U give A and B.
            nonUplinkPortgroupConstraint =
                  QueryUtil.combineIntoSingleConstraint(nestedConstraints, Conjoiner.EXCEPT);
         }

         if (switchDiagramFilterSpec.includeOnlyVmsData) {
            // in on-demand VM loading only the portgroup key is needed
            portgroupPropertiesQuerySpec =
                  QueryUtil.buildQuerySpec(nonUplinkPortgroupConstraint,
                                           new String[] { PORTGROUP_KEY_PROPERTY });
         } else {
            portgroupPropertiesQuerySpec =
                  QueryUtil.buildQuerySpec(nonUplinkPortgroupConstraint,
                                           SWITCH_DIAGRAM_PORTGROUP_PROPERTIES);
         }

         // adding the filter parameters to the portgroup query
         portgroupPropertiesQuerySpec.resultSpec = new ResultSpec();
         // maxResultCount caps the result at numberOfPortGroups from offset 0. With 200 portgroups
         // and a limit of 50, only the first 50 in ascending name order come back, while the total
         // still comes from the switch's portgroup count.
         portgroupPropertiesQuerySpec.resultSpec.maxResultCount = switchDiagramFilterSpec.numberOfPortGroups;
         portgroupPropertiesQuerySpec.resultSpec.offset = 0;
         // adding the order by field
         OrderingCriteria hostsOrderingCriteria  = new OrderingCriteria();
         hostsOrderingCriteria.orderingProperties = new OrderingPropertySpec[1];
         hostsOrderingCriteria.orderingProperties[0] = new OrderingPropertySpec();
         hostsOrderingCriteria.orderingProperties[0].propertyNames = new String[] {"name"};
         hostsOrderingCriteria.orderingProperties[0].orderingType = SortType.ASCENDING;
         portgroupPropertiesQuerySpec.resultSpec.order = hostsOrderingCriteria;
      } else {
         // query is made for specific portgroups defined by the filter; the filter contains
         // an array with managed object references of type DistributedVirtualPortgroup
         if (ArrayUtils.isEmpty(switchDiagramFilterSpec.portGroups)) {
            // An empty explicit list is treated as an invalid filter. getDPHQuerySpec skips a null
            // spec instead of failing.
            _logger.error("getNonUplinkPortgroupsQuerySpec: Invalid switch diagram filter spec.");
            return null;
         }

         if (switchDiagramFilterSpec.includeOnlyVmsData) {
            // in on-demand VM loading only the portgroup key is needed
            portgroupPropertiesQuerySpec =
                  QueryUtil.buildQuerySpec(switchDiagramFilterSpec.portGroups,
                                           new String[] { PORTGROUP_KEY_PROPERTY });
         } else {
            portgroupPropertiesQuerySpec =
                  QueryUtil.buildQuerySpec(switchDiagramFilterSpec.portGroups,
                                           SWITCH_DIAGRAM_PORTGROUP_PROPERTIES);
         }
      }

      if (portgroupPropertiesQuerySpec != null) {
         // The name is set in one place for all branches, so any result always lands in
         // dvsSpec.portgroups.
         portgroupPropertiesQuerySpec.name = SWITCH_DIAGRAM_PORTGROUP_PROPERTIES_QUERY_SPEC;
      }

      return portgroupPropertiesQuerySpec;
   }

   /**
    * Mirrors the portgroup builder: hosts of the filter VMs, the first N hosts by name, or the
    * explicit host list. A null return means no host query, and both callers that use it in the
    * first round tolerate that.
    */
   private QuerySpec getHostProperertiesQuerySpec(
                              ManagedObjectReference dvsRef,
                              SwitchDiagramFilterSpec switchDiagramFilterSpec) {
      QuerySpec hostPropertiesQuerySpec = null;

      if (switchDiagramFilterSpec.vms != null) {
         // Query is made for the hosts to which the vms belong.
         // The switchDiagramFilterSpec.vms array can have 0 or more vms.
         Constraint[] vmConstraints = new Constraint[switchDiagramFilterSpec.vms.length];

         for(int i = 0; i < switchDiagramFilterSpec.vms.length; i++){
            ManagedObjectReference vmRef = switchDiagramFilterSpec.vms[i];
            Constraint vmConstraint = QueryUtil.createObjectIdentityConstraint(vmRef);
            vmConstraints[i] = vmConstraint;
         }

         // The OR of VM identities needs an explicit VM target type before it can serve as the
         // related-object constraint of the host relation.
         Constraint compositeVmConstraint = QueryUtil.combineIntoSingleConstraint(vmConstraints, Conjoiner.OR);
         compositeVmConstraint.targetType = VirtualMachine.class.getSimpleName();

         // Generate QuerySpec which uses the VM.host relation
         Constraint compositeConstraint = QueryUtil.createRelationalConstraint(
                  HOST_RELATION, compositeVmConstraint, true,
                  HostSystem.class.getSimpleName());

         // The inverse VM-to-host relation selects the hosts that the filter VMs report as their
         // host.
         hostPropertiesQuerySpec =
               QueryUtil.buildQuerySpec(compositeConstraint,
                                       SWITCH_DIAGRAM_HOST_PROPERTIES);
      } else if (switchDiagramFilterSpec.numberOfHosts > 0) {
         // query is made for the hosts of the dvs, where the number
         // of the hosts is specified by the switchDiagramFilterSpec.
         Constraint hostConstraint = QueryUtil.createConstraintForRelationship(dvsRef,
                 HOST_RELATION, HostSystem.class.getSimpleName());

         if (switchDiagramFilterSpec.includeOnlyVmsData) {
            // In on-demand VMs loading mode no host properties are needed,
            // we only need the hosts so that we use them for VMs query.
            hostPropertiesQuerySpec =
               QueryUtil.buildQuerySpec(hostConstraint, new String[] {});
         } else {
               hostPropertiesQuerySpec =
               QueryUtil.buildQuerySpec(hostConstraint, SWITCH_DIAGRAM_HOST_PROPERTIES);
         }

         // adding the filter parameters to the host query
         hostPropertiesQuerySpec.resultSpec = new ResultSpec();
         // Like portgroups, hosts are capped at numberOfHosts, sorted ascending by name and
         // starting at offset 0.
         hostPropertiesQuerySpec.resultSpec.maxResultCount = switchDiagramFilterSpec.numberOfHosts;
         hostPropertiesQuerySpec.resultSpec.offset = 0;
         // adding the order by field
         OrderingCriteria hostsOrderingCriteria  = new OrderingCriteria();
         hostsOrderingCriteria.orderingProperties = new OrderingPropertySpec[1];
         hostsOrderingCriteria.orderingProperties[0] = new OrderingPropertySpec();
         hostsOrderingCriteria.orderingProperties[0].propertyNames = new String[] {HOST_NAME_PROPERTY};
         hostsOrderingCriteria.orderingProperties[0].orderingType = SortType.ASCENDING;
         hostPropertiesQuerySpec.resultSpec.order = hostsOrderingCriteria;
      } else {
         // Query is made for the hosts specified by switchDiagramFilterSpec.hosts

         if (ArrayUtils.isEmpty(switchDiagramFilterSpec.hosts)) {
            // An empty host list with no VMs and no host count is invalid, and null leaves the
            // host result set out of the request.
            _logger.error("getHostProperertiesQuerySpec: Invalid switch diagram filter spec.");
            return null;
         }

         // All the specified hosts are loaded, which may be slow for bigger environments.

         // For on-demand loading hosts have been loaded already, so no need to do it again
         if (switchDiagramFilterSpec.includeOnlyVmsData) {
            // Returning null here makes createSwitchDiagramSpec fall back to the filter hosts for
            // its host set.
            hostPropertiesQuerySpec = null;
         } else {
            hostPropertiesQuerySpec = QueryUtil.buildQuerySpec(
                  switchDiagramFilterSpec.hosts,
                  SWITCH_DIAGRAM_HOST_PROPERTIES);
         }
      }

      if (hostPropertiesQuerySpec != null) {
         hostPropertiesQuerySpec.name = SWITCH_DIAGRAM_HOST_PROPERTIES_QUERY_SPEC;
      }
      return hostPropertiesQuerySpec;
   }

   /**
    * Follows the switch's config.uplinkPortgroup references to the uplink portgroups. It requests
    * the full portgroup property set under its own name, so the results go to
    * dvsSpec.uplinkPortgroups.
    */
   private QuerySpec getUplinkPortgroupPropertiesQuerySpec(ManagedObjectReference dvsRef) {
      Constraint uplinkPortgroupConstraint = QueryUtil.createConstraintForRelationship(dvsRef,
            DVS_UPLINK_PORTGROUP_PROPERTY, DistributedVirtualPortgroup.class.getSimpleName());

      QuerySpec uplinkPortgroupPropertiesQuerySpec = QueryUtil.buildQuerySpec(
            uplinkPortgroupConstraint, SWITCH_DIAGRAM_PORTGROUP_PROPERTIES);
      uplinkPortgroupPropertiesQuerySpec.name = SWITCH_DIAGRAM_UPLINK_PORTGROUP_PROPERTIES_QUERY_SPEC;

      return uplinkPortgroupPropertiesQuerySpec;
   }

   /**
    * Full switch property set, for paths that have no VM-only trimming.
    */
   private QuerySpec getDvsPropertiesQuerySpec(ManagedObjectReference dvsRef) {
      return getDvsPropertiesQuerySpec(dvsRef, null);
   }

   /**
    * In VM-only mode only the uuid is needed, to filter VM ethernet cards by switch, plus host
    * members when the filter reports NSX portgroups. Otherwise the full diagram set is requested.
    */
   private QuerySpec getDvsPropertiesQuerySpec(
         ManagedObjectReference dvsRef,
         SwitchDiagramFilterSpec switchDiagramFilterSpec) {
      QuerySpec dvsPropertiesQuerySpec;
      if (switchDiagramFilterSpec != null && switchDiagramFilterSpec.includeOnlyVmsData) {
         if (switchDiagramFilterSpec.hasNsxPortgroups) {
            dvsPropertiesQuerySpec = QueryUtil.buildQuerySpec(dvsRef,
                  new String[] { DVS_UUID_PROPERTY, DVS_HOSTS_PROPERTY });
         } else {
            dvsPropertiesQuerySpec = QueryUtil.buildQuerySpec(dvsRef, new String[] { DVS_UUID_PROPERTY });
         }
      }
      else {
         dvsPropertiesQuerySpec = QueryUtil.buildQuerySpec(dvsRef, SWITCH_DIAGRAM_DVS_PROPERTIES);
      }
      // Both branches share this name, so getDvsUuid and populateDvsProperties find the set either
      // way.
      dvsPropertiesQuerySpec.name = SWITCH_DIAGRAM_DVS_PROPERTIES_QUERY_SPEC;
      return dvsPropertiesQuerySpec;
   }

   /**
    * Returns the first set with that name, or null. Null entries and unnamed sets are skipped.
    */
   private ResultSet findResultByQueryName(final ResultSet[] resultSets, final String queryName) {
      if (resultSets != null) {
         for (ResultSet rs : resultSets) {
            if (rs != null && rs.queryName != null && rs.queryName.equals(queryName)) {
               return rs;
            }
         }
      }

      return null;
   }

   /**
    * Collects portgroup keys from the non-uplink portgroup result sets. A null filter accepts
    * every item, while a non-null filter, even an empty one, accepts only items whose object is in
    * it, so an empty filter gives an empty array.
    */
   private String[] getPortgroupKeys(
                  final ResultSet[] resultSets,
                  final ManagedObjectReference[] portgroupFilterRef) {
      ArrayList<String> result = new ArrayList<>();
      Set<ManagedObjectReference> portgroupFilterRefSet = new HashSet<>();
      if (portgroupFilterRef != null) {
         portgroupFilterRefSet.addAll(Arrays.asList(portgroupFilterRef));
      }

      for (ResultSet rs : resultSets) {
         // Only the non-uplink portgroup set is read, and items without a string key contribute
         // nothing.
         if (rs.queryName.equals(SWITCH_DIAGRAM_PORTGROUP_PROPERTIES_QUERY_SPEC) && !ArrayUtils.isEmpty(rs.items)) {
            for (ResultItem ri : rs.items) {
               if (ri != null && !ArrayUtils.isEmpty(ri.properties)) {
                  if (portgroupFilterRef == null || portgroupFilterRefSet.contains(ri.resourceObject)) {
                     for (PropertyValue pv : ri.properties) {
                        if (Util.checkPropertyValueNameType(pv, PORTGROUP_KEY_PROPERTY, String.class)) {
                           result.add((String) pv.value);
                        }
                     }
                  }
               }
            }
         }
      }

      return result.toArray(new String[result.size()]);
   }

   /**
    * Retrieve the keys of the dvs ports, to which VMs from the query results are connected.
    *
    * @param resultSets
    *           from querying service.
    * @return keys of dvs ports
    */
   private String[] getVmPortKeys(final ResultSet[] resultSets) {
      Set<String> portKeys = new HashSet<>();
      // The uuid must come from the switch result set of the same response. If it is absent,
      // getEthernetCards matches no card and no key is collected.
      String dvsUuid = getDvsUuid(resultSets);

      for (ResultSet rs : resultSets) {
         if (rs.queryName.equals(SWITCH_DIAGRAM_VM_PROPERTIES_QUERY_SPEC) && !ArrayUtils.isEmpty(rs.items)) {

            for (ResultItem ri : rs.items) {
               if (ri.properties != null) {

                  for (PropertyValue pv : ri.properties) {
                     if (Util.checkPropertyValueNameType(pv,
                                    VM_DEVICE_PROPERTY,
                                    VirtualDevice[].class)) {

                        VirtualDevice[] virtualDeviceArray = (VirtualDevice[]) pv.value;
                        // pv.value is replaced with the ethernet cards of this dvs
                        pv.value = getEthernetCards(virtualDeviceArray, dvsUuid);
                        // This loop reads the rewritten value, so every card here already belongs
                        // to this switch. The checks below additionally require a port key, and
                        // duplicate keys collapse in the set.
                        for (VirtualDevice vd : (VirtualDevice[]) pv.value) {
                           if (vd instanceof VirtualEthernetCard) {
                              VirtualEthernetCard vec = (VirtualEthernetCard) vd;

                              if (vec.backing != null
                                    && vec.backing instanceof VirtualEthernetCard.DistributedVirtualPortBackingInfo) {
                                 VirtualEthernetCard.DistributedVirtualPortBackingInfo dvpbi =
                                       (VirtualEthernetCard.DistributedVirtualPortBackingInfo) vec.backing;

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
            // only the first VM properties result set is used
            break;
         }
      }

      return portKeys.toArray(new String[portKeys.size()]);
   }

   /**
    * Retrieve the keys of ports, from connected VMKnics
    * assigned to the supplied arrays of portgroups.
    *
    * @param resultSets
    *           result sets from query service.
    * @return portKeys of VMKNICs
    */
   private String[] getVnicPortKeys(final ResultSet[] resultSets,
                                             String[] portgroupKeysFilter) {
      Set<String> portKeySet = new HashSet<>();
      String dvsUuid = getDvsUuid(resultSets);

      // Without a switch uuid no vmknic can be matched, so null is returned; fetchPortsByKey
      // treats null as no keys.
      if (StringUtils.isEmpty(dvsUuid)) {
         return null;
      }

      Set<String> portgroupKeyFilterSet = new HashSet<>();
      if (portgroupKeysFilter != null) {
         portgroupKeyFilterSet.addAll(Arrays.asList(portgroupKeysFilter));
      }

      for (ResultSet rs : resultSets) {
         if (rs.queryName.equals(SWITCH_DIAGRAM_HOST_PROPERTIES_QUERY_SPEC)
               && !ArrayUtils.isEmpty(rs.items)) {
            for (ResultItem ri : rs.items) {
               if (ri != null && ri.properties != null) {
                  for (PropertyValue pv : ri.properties) {
                     if (Util.checkPropertyValueNameType(pv, HOST_NETWORK_PROPERTY, NetworkInfo.class)) {
                        NetworkInfo networkInfo = (NetworkInfo) pv.value;

                        if (networkInfo != null) {
                           // Regular and console vmknics are merged. addAll returns null only when
                           // both are null, hence the check below.
                           VirtualNic[] vnics =
                                    (VirtualNic[]) org.apache.commons.lang.ArrayUtils
                                                     .addAll(networkInfo.vnic, networkInfo.consoleVnic);

                           if (vnics != null) {
                              for (VirtualNic vnic : vnics) {
                                 if (vnic.spec != null && vnic.spec.distributedVirtualPort != null) {
                                    PortConnection portConnection = vnic.spec.distributedVirtualPort;

                                    // A vmknic counts only when it is on this switch and on one of
                                    // the given portgroups, so an empty portgroup filter matches
                                    // nothing.
                                    if (dvsUuid.equals(portConnection.switchUuid)
                                          && portgroupKeyFilterSet.contains(portConnection.portgroupKey)) {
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
    * Scans only the first switch properties set that has items and returns the first uuid value
    * found. It returns null when there is none, for example when the switch query was not part of
    * the request.
    */
   private String getDvsUuid(ResultSet[] resultSets) {
      for (ResultSet rs : resultSets) {
         if (rs.queryName.equals(SWITCH_DIAGRAM_DVS_PROPERTIES_QUERY_SPEC)
               && !ArrayUtils.isEmpty(rs.items)) {

            for (ResultItem ri : rs.items) {
               if (ri.properties != null) {

                  for (PropertyValue pv : ri.properties) {
                     if (Util.checkPropertyValueNameType(pv, DVS_UUID_PROPERTY, String.class)) {
                        return (String) pv.value;
                     }
                  }
               }
            }
            // only the first dvs properties result set is used
            break;
         }
      }

      return null;
   }

   /**
    * Fetches the connected non-uplink ports of the given portgroups.
    *
    * @param dvs DistributedVirtualSwitch
    * @param portgroupKeys keys of the portgroups whose ports are fetched
    * @return Array of connected non-uplink ports
    */
   private DistributedVirtualPort[] fetchConnectedNonUplinkPorts(DistributedVirtualSwitch dvs, String[] portgroupKeys) {
      if (ArrayUtils.isEmpty(portgroupKeys)) {
         // an empty portgroup key filter would match the ports of all portgroups
         return new DistributedVirtualPort[0];
      }

      PortCriteria pc = new PortCriteria();
      // connected limits the fetch to ports with a connectee, inside limits it to ports in the
      // given portgroups, and uplinkPort set to false excludes uplinks.
      pc.connected = true;
      pc.inside = true;
      pc.portgroupKey = portgroupKeys;
      pc.uplinkPort = false;

      DistributedVirtualPort[] ports = null;
      // Failures are logged and become a null result. The callers pass it on to merging, which
      // treats null as no ports.
      try {
         ports = dvs.fetchPorts(pc);
      } catch (Exception e) {
         _logger.error("Fetching non-uplink connected ports failed: "
                          + e.getMessage());
      }

      return ports;
   }

   /**
    * Fetches all uplink ports of the specified switch.
    *
    * @param dvs DistributedVirtualSwitch - The switch from which to fetch uplink ports
    * @return Array of uplink ports
    */
   private DistributedVirtualPort[] fetchUplinkPorts(DistributedVirtualSwitch dvs) {
      PortCriteria pc = new PortCriteria();
      // Only the uplink flag is set, so uplink ports of every host come back. Host filtering
      // happens later in populateUplinkPorts.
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
    * Fetches all standalone ports of the specified switch.
    *
    * @param dvs DistributedVirtualSwitch
    * @return Array of standalone ports
    */
   private DistributedVirtualPort[] fetchStandalonePorts(
                          DistributedVirtualSwitch dvs) {

      PortCriteria pc = new PortCriteria();
      // inside set to false together with uplinkPort set to false selects non-uplink ports outside
      // portgroups; these are the ports scanned for standalone VMs.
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

   private DistributedVirtualPort[] fetchPortsByKey(
         DistributedVirtualSwitch dvs, String[] portKeys) {
      // Empty or null keys return null without a switch call. Otherwise only connected ports with
      // those keys are fetched.
      if (ArrayUtils.isEmpty(portKeys)) {
         return null;
      }

      DistributedVirtualPort[] ports = null;

      PortCriteria pc = new PortCriteria();
      pc.portKey = portKeys;
      pc.connected = true;

      try {
         ports = dvs.fetchPorts(pc);
      } catch (Exception e) {
         _logger.error("Fetching ports by port keys failed: " + e.getMessage());
      }

      return ports;
   }

   /**
    * Merges query results and ports into one spec, and the order of steps matters. The loop first
    * fills switch config, hosts and portgroups, and the config target needs both. Port filtering
    * needs the host set, and VM counts need the portgroup specs to attach to.
    */
   private SwitchDiagramSpec createSwitchDiagramSpec(
                        ManagedObjectReference dvsRef,
                        ResultSet[] dvsProperties,
                        ResultSet[] vmProperties,
                        DistributedVirtualPort[] nonUplinkPorts,
                        DistributedVirtualPort[] uplinkPorts,
                        Map<String, ManagedObjectReference> countingQueryNameToPortgroupMap,
                        SwitchDiagramFilterSpec switchDiagramFilterSpec) {
      SwitchDiagramSpec resultSpec = new SwitchDiagramSpec();
      resultSpec.dvsSpec = new SwitchDiagramDvsSpec();
      // The switch reference becomes the spec's provider, and populateDvsConfigTarget reuses it as
      // the switch reference inside each host's config target.
      resultSpec.dvsSpec.provider = dvsRef;

      Set<ManagedObjectReference> hostSet = null;
      String dvsUuid = getDvsUuid(dvsProperties);

      for (ResultSet rs : dvsProperties) {
         // Sets are dispatched by exact name. The count and VM loading sets from the second round
         // are not in dvsProperties and are handled below.
         if (SWITCH_DIAGRAM_DVS_PROPERTIES_QUERY_SPEC.equals(rs.queryName)) {
            populateDvsProperties(resultSpec.dvsSpec, rs);
         } else if (SWITCH_DIAGRAM_HOST_PROPERTIES_QUERY_SPEC.equals(rs.queryName)) {
            hostSet = populateHostProperties(resultSpec.dvsSpec, rs);
         } else if (SWITCH_DIAGRAM_PORTGROUP_PROPERTIES_QUERY_SPEC.equals(rs.queryName)) {
            populatePortgroupProperties(resultSpec.dvsSpec, rs, false);
         } else if (SWITCH_DIAGRAM_UPLINK_PORTGROUP_PROPERTIES_QUERY_SPEC.equals(rs.queryName)) {
            populatePortgroupProperties(resultSpec.dvsSpec, rs, true);
         } else if (SWITCH_DIAGRAM_VM_PROPERTIES_QUERY_SPEC.equals(rs.queryName)) {
            // VM specs here come from the single named VM properties set used by the port and VM
            // paths. A non-null vmProperties array later replaces them.
            populateVmProperties(resultSpec.dvsSpec, rs, dvsUuid);
         }
      }

      // When the host query was skipped in VM-only mode, the filter hosts stand in as the host
      // set, so ports can still be filtered by host.
      if(hostSet == null && switchDiagramFilterSpec.includeOnlyVmsData
         && !ArrayUtils.isEmpty(switchDiagramFilterSpec.hosts)) {
         hostSet = new HashSet<ManagedObjectReference>(Arrays.asList(switchDiagramFilterSpec.hosts));
      }

      populateDvsConfigTarget(resultSpec.dvsSpec);
      populateUplinkPorts(resultSpec, uplinkPorts, hostSet);
      // A null host set leaves both port arrays unset rather than filling them unfiltered.
      populateNonUplinkPorts(resultSpec, nonUplinkPorts, hostSet);

      // portgroup vms are populated based on results of counting queries, so
      // the portgroup spec entities may not exist at this point.
      populateVmProperties(resultSpec.dvsSpec, vmProperties, dvsUuid);
      // Counts need the count query map. In the port and VM paths both arguments are null, so no
      // counts are set.
      populateVmCounts(resultSpec.dvsSpec, vmProperties, countingQueryNameToPortgroupMap);
      resultSpec.includesOnlyVmsData = switchDiagramFilterSpec.includeOnlyVmsData;

      return resultSpec;
   }

   /**
    * Assigns to every host spec a dvs config target built from the dvs spec
    * and its non-uplink portgroup specs.
    *
    * @param dvsSpec the dvs spec whose host specs are populated
    */
   private void populateDvsConfigTarget(SwitchDiagramDvsSpec dvsSpec) {
      // Without host specs there is nothing to attach to. One shared target object is assigned to
      // every host spec, so a change made through one host spec shows on all of them.
      if (dvsSpec == null || dvsSpec.hosts == null) {
         return;
      }

      DistributedVirtualSwitchManager.DvsConfigTarget dvsConfigTarget =
            new DistributedVirtualSwitchManager.DvsConfigTarget();
      // Name and uuid come from the switch config and are null when the config was not fetched, as
      // in VM-only mode.
      String dvsName = dvsSpec.config == null ? null : dvsSpec.config.name;
      String dvsUuid = dvsSpec.config == null ? null : dvsSpec.config.uuid;

      // populate dvs spec
      dvsConfigTarget.distributedVirtualSwitch = new DistributedVirtualSwitchInfo[]{
            new DistributedVirtualSwitchInfo(dvsName, dvsUuid, dvsSpec.provider, null) };

      // populate dvpg specs
      if (dvsSpec.portgroups != null) {
         // Only non-uplink portgroup specs are listed, each flagged as not uplink. Empty names and
         // types are turned into null.
         dvsConfigTarget.distributedVirtualPortgroup =
               new DistributedVirtualPortgroupInfo[dvsSpec.portgroups.length];

         for (int i = 0; i < dvsSpec.portgroups.length; i++) {
            SwitchDiagramPortgroupSpec pgSpec = dvsSpec.portgroups[i];
            String pgName = StringUtils.isEmpty(pgSpec.name) ? null : pgSpec.name;
            String pgType = StringUtils.isEmpty(pgSpec.type) ? null : pgSpec.type;
            DistributedVirtualPortgroupInfo pgInfo = new DistributedVirtualPortgroupInfo();
            pgInfo.switchName = dvsName;
            pgInfo.switchUuid = dvsUuid;
            pgInfo.portgroupName = pgName;
            pgInfo.portgroupKey = pgSpec.key;
            pgInfo.portgroupType = pgType;
            pgInfo.uplinkPortgroup = false;
            pgInfo.portgroup = pgSpec.provider;
            dvsConfigTarget.distributedVirtualPortgroup[i] = pgInfo;
         }
      }

      for(SwitchDiagramHostSpec spec : dvsSpec.hosts) {
         spec.dvsConfigTarget = dvsConfigTarget;
      }
   }

   /**
    * Creates a composite constraint that selects the DistributedVirtualPortgroups of the dvs,
    * which are either service portgroups of the given hosts, or have VMs of the given hosts.
    */
   private Constraint createNonEmptyNonUplinkPortGroupsConstraint(
              ManagedObjectReference dvsRef,
              ManagedObjectReference[] hosts) {
      // Null dvs or hosts yield null. The only caller reaches this method after checking that
      // hosts is non-empty.
      if (dvsRef == null || hosts == null) {
         return null;
      }

      ObjectIdentityConstraint[] hostConstraints = new ObjectIdentityConstraint[hosts.length];

      for (int i = 0; i < hosts.length; i++) {
         ManagedObjectReference hostRef = hosts[i];
         ObjectIdentityConstraint hostOic = new ObjectIdentityConstraint();
         hostOic.target = hostRef;
         hostOic.targetType = HostSystem.class.getSimpleName();

         hostConstraints[i] = hostOic;
      }

      // Select hosts among hosts list provided in the filter
      CompositeConstraint hostsConstraint =
               QueryUtil.createCompositeConstraint(hostConstraints, Conjoiner.OR);
      hostsConstraint.targetType = HostSystem.class.getSimpleName();

      RelationalConstraint hostVmsConstraint =
               QueryUtil.createRelationalConstraint(HOST_VM_PROPERTY,
                                                    hostsConstraint,
                                                    true,
                                                    VirtualMachine.class.getSimpleName());

      // Each true flag marks an inverse relation: first the VMs listed in the hosts' vm property,
      // then the portgroups listed in those VMs' dvPortGroup property.
      RelationalConstraint vmPortGroupsConstraint =
               QueryUtil.createRelationalConstraint(VM_DVPORTGROUP_RELATION,
                                                    hostVmsConstraint,
                                                    true,
                                                    DistributedVirtualPortgroup.class.getSimpleName());




      // apply select in dvs portgroups
      ObjectIdentityConstraint dvsOic = new ObjectIdentityConstraint();
      dvsOic.target = dvsRef;

      RelationalConstraint dvsPortGroups = QueryUtil
               .createRelationalConstraint(PORTGROUP_RELATION,
                                           dvsOic,
                                           true,
                                           DistributedVirtualPortgroup.class.getSimpleName());

      // Portgroups the filter hosts reach through the serviceDvpg relation are included whether or
      // not any VM uses them.
      RelationalConstraint hostServicePortGroups = QueryUtil
            .createRelationalConstraint("serviceDvpg",
                                        hostsConstraint,
                                        true,
                                        DistributedVirtualPortgroup.class.getSimpleName());



      // The two routes are ORed before the switch filter. For example, V1 on host H1 using P1, and
      // H2 reaching P2 only through serviceDvpg, give P1 and P2.
      CompositeConstraint nonEmptyPgsConstraint = QueryUtil
            .createCompositeConstraint(new Constraint[] {hostServicePortGroups,
                                                         vmPortGroupsConstraint },
                                                         Conjoiner.OR);

      // Combine vm/hosts properties with the select from the dvs portgroups constraint
      CompositeConstraint nonEmptyPgsInDvsConstraint =
            QueryUtil.createCompositeConstraint(
                  new Constraint[] { nonEmptyPgsConstraint, dvsPortGroups }, Conjoiner.AND);

      return nonEmptyPgsInDvsConstraint;
   }


   /**
    * Keeps the uplink ports whose proxy host is in the host set and drops ports with no proxy
    * host. A null set means no host data and leaves the uplink array unset.
    */
   private void populateUplinkPorts(
         SwitchDiagramSpec switchDiagramSpec,
         DistributedVirtualPort[] uplinkPorts,
         Set<ManagedObjectReference> hostSet) {
      if (uplinkPorts == null || hostSet == null) {
         return;
      }

      ArrayList<DistributedVirtualPort> resultPorts = new ArrayList<DistributedVirtualPort>();

      for (DistributedVirtualPort dvPort :uplinkPorts) {
         if (hostSet.contains(dvPort.proxyHost)) {
            resultPorts.add(dvPort);
         }
      }

      switchDiagramSpec.uplinkPorts =
               resultPorts.toArray(new DistributedVirtualPort[resultPorts.size()]);
   }

   /**
    * The same host filter applies to portgroup, vmknic and standalone ports, so standalone VM
    * ports on hosts outside the set are dropped too.
    */
   private void populateNonUplinkPorts(
         SwitchDiagramSpec switchDiagramSpec,
         DistributedVirtualPort[] nonUplinkPorts,
         Set<ManagedObjectReference> hostSet) {
      if (nonUplinkPorts == null || hostSet == null) {
         return;
      }

      ArrayList<DistributedVirtualPort> resultPorts = new ArrayList<DistributedVirtualPort>();

      for (DistributedVirtualPort dvPort :nonUplinkPorts) {
         if (hostSet.contains(dvPort.proxyHost)) {
            resultPorts.add(dvPort);
         }
      }

      switchDiagramSpec.nonUplinkPorts =
               resultPorts.toArray(new DistributedVirtualPort[resultPorts.size()]);
   }

   /**
    * Groups property values by their own resource object rather than by result item, so a VM
    * returned by several sets gets one spec. Specs come out in hash-map order. It overwrites
    * dvsSpec.vms whenever the array is non-null, even when no VM was found.
    */
   private void populateVmProperties(
                        SwitchDiagramDvsSpec dvsSpec,
                        ResultSet[] vmProperties,
                        String dvsUuid) {
      if (vmProperties == null) {
         return;
      }

      HashMap<ManagedObjectReference, SwitchDiagramVmSpec> vmSpecsMap
                        = new HashMap<ManagedObjectReference, SwitchDiagramVmSpec>();

      for (ResultSet result : vmProperties) {
         for (ResultItem item : result.items) {
            for (PropertyValue pv : item.properties) {
               // The cast requires each value's resource object to be a VM reference. A VM gets a
               // spec only when at least one of its property values appears.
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

   /**
    * Matches each value by name and runtime type, and ignores a value whose type does not fit or
    * whose name is unknown. Devices are reduced to this switch's ethernet cards, so a VM whose
    * NICs are all on other switches gets an empty device array.
    */
   private void populateVmProperty(SwitchDiagramVmSpec vmSpec, //NOSONAR
                                   PropertyValue pv, String dvsUuid) {
      if (Util.checkPropertyValueNameType(pv, VM_NAME_PROPERTY, String.class)) {
         vmSpec.name = (String) pv.value;
      } else if (Util.checkPropertyValueNameType(pv, VM_DEVICE_PROPERTY,
            VirtualDevice[].class)) {
         // Filter the virtual devices of the vm to leave only ones belonging
         // to the specified dvs
         vmSpec.devices = getEthernetCards((VirtualDevice[]) pv.value, dvsUuid);
      } else if (Util.checkPropertyValueNameType(pv, VM_CONNECTION_STATE_PROPERTY,
            VirtualMachine.ConnectionState.class)) {
         vmSpec.connectionState = (VirtualMachine.ConnectionState) pv.value;
      } else if (Util.checkPropertyValueNameType(pv, VM_FT_INFO_PROPERTY,
            FaultToleranceConfigInfo.class)) {
         vmSpec.ftInfo = (FaultToleranceConfigInfo) pv.value;
      } else if (Util.checkPropertyValueNameType(pv, VM_POWER_STATE_PROPERTY,
            VirtualMachine.PowerState.class)) {
         vmSpec.powerState = (VirtualMachine.PowerState) pv.value;
      } else if (Util.checkPropertyValueNameType(pv, VM_HOST_PROPERTY,
            ManagedObjectReference.class)) {
         vmSpec.host = (ManagedObjectReference) pv.value;
      }
   }

   /**
    * Builds one spec per item that has a reference, even one without properties, in result order.
    * A null set leaves dvsSpec.vms untouched, while an empty set replaces it with an empty array.
    */
   private void populateVmProperties(
                        SwitchDiagramDvsSpec dvsSpec,
                        ResultSet resultSet,
                        String dvsUuid) {
      if (resultSet == null) {
         return;
      }

      ArrayList<SwitchDiagramVmSpec> vmSpecs = new ArrayList<SwitchDiagramVmSpec>();

      if (!ArrayUtils.isEmpty(resultSet.items)) {
         for (ResultItem ri : resultSet.items) {
            if (ri != null && ri.resourceObject != null &&
                ri.resourceObject instanceof ManagedObjectReference) {
               SwitchDiagramVmSpec vmSpec = new SwitchDiagramVmSpec();
               vmSpec.provider = (ManagedObjectReference) ri.resourceObject;
               vmSpecs.add(vmSpec);

               if (!ArrayUtils.isEmpty(ri.properties)) {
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
    * Count sets are recognised by prefix, and the map turns a set name back into its portgroup:
    * pgvmcounts-3 maps to the fourth counted portgroup, whose vmsCount becomes
    * totalMatchedObjectCount. Standalone counts from all chunks are summed, so chunks of 70, 70
    * and 10 VMs give at most 150.
    */
   private void populateVmCounts(
         SwitchDiagramDvsSpec dvsSpec,
         ResultSet[] vmProperties,
         Map<String, ManagedObjectReference> queryNameToPortgroupMap) {
      if (vmProperties == null || queryNameToPortgroupMap == null) {
         return;
      }

      Map<ManagedObjectReference, Integer> portgroupVmsCountMap =
                                             new HashMap<ManagedObjectReference, Integer>();
      int standaloneVmsCount = 0;


      for (ResultSet resultSet : vmProperties) {
         if (resultSet.queryName != null) {
            if (resultSet.queryName.contains(SWITCH_DIAGRAM_PG_VM_COUNTS_QUERY_SPEC)) {
               ManagedObjectReference portGroup = queryNameToPortgroupMap.get(resultSet.queryName);
               portgroupVmsCountMap.put(portGroup, resultSet.totalMatchedObjectCount);
            } else if (resultSet.queryName.contains(SWITCH_DIAGRAM_SA_VM_COUNTS_QUERY_SPEC)) {
               standaloneVmsCount += resultSet.totalMatchedObjectCount;
            }
         }
      }

      if (dvsSpec.portgroups != null) {
         for (SwitchDiagramPortgroupSpec portgroupSpec : dvsSpec.portgroups) {
            // Portgroups without a count query, such as those being loaded, keep whatever vmsCount
            // they already had.
            if (portgroupVmsCountMap.containsKey(portgroupSpec.provider)) {
               portgroupSpec.vmsCount = portgroupVmsCountMap.get(portgroupSpec.provider);
            }
         }
      }

      // Assigned on every run that gets this far, so a run without standalone count queries sets
      // it to 0.
      dvsSpec.standaloneVmsCount = standaloneVmsCount;
   }

   /**
    * Keeps only ethernet cards with distributed port backing whose switch uuid equals dvsUuid, and
    * a null uuid matches nothing. It never returns null: an empty VirtualEthernetCard array stands
    * for no match or null input.
    */
   private VirtualDevice[] getEthernetCards(VirtualDevice[] virtualDeviceArray,
                                                   String dvsUuid) {
      ArrayList<VirtualDevice> virtualEthernetCards = new ArrayList<VirtualDevice>();
      if (virtualDeviceArray != null) {
         for (VirtualDevice vd : virtualDeviceArray) {
            if (vd instanceof VirtualEthernetCard) {
               VirtualEthernetCard vec = (VirtualEthernetCard) vd;
               if (vec.backing instanceof VirtualEthernetCard.DistributedVirtualPortBackingInfo) {
                  VirtualEthernetCard.DistributedVirtualPortBackingInfo dvpbi =
                     (VirtualEthernetCard.DistributedVirtualPortBackingInfo) vec.backing;

                  if (dvpbi.port != null
                        && dvpbi.port.switchUuid != null
                        && dvpbi.port.switchUuid.equals(dvsUuid)) {
                     virtualEthernetCards.add(vd);
                  }
               }
            }
         }
      }
      return virtualEthernetCards.toArray(new VirtualEthernetCard[virtualEthernetCards.size()]);
   }

   /**
    * Builds a spec for each item that has a reference and more than one property. Key-only items
    * from VM-only mode therefore produce none, though getRetrievedPortgroupRefs still reads their
    * refs. The result replaces uplinkPortgroups or portgroups wholesale.
    */
   private void populatePortgroupProperties(
                        SwitchDiagramDvsSpec dvsSpec,
                        ResultSet portgroupProperties,
                        Boolean isUplink) {
      List<SwitchDiagramPortgroupSpec> portgroupSpecList = new ArrayList<SwitchDiagramPortgroupSpec>();

      if (portgroupProperties != null && !ArrayUtils.isEmpty(portgroupProperties.items)) {
         for (int i = 0; i < portgroupProperties.items.length; i++) {
            ResultItem ri = portgroupProperties.items[i];

            if (ri != null && ri.properties != null && ri.properties.length > 1
                  && ri.resourceObject instanceof ManagedObjectReference) {
               SwitchDiagramPortgroupSpec spgSpec = new SwitchDiagramPortgroupSpec();
               portgroupSpecList.add(spgSpec);
               spgSpec.provider = (ManagedObjectReference) ri.resourceObject;

               for (PropertyValue pv : ri.properties) {
                  if (Util.checkPropertyValueNameType(pv, PORTGROUP_NAME_PROPERTY, String.class)) {
                     spgSpec.name = (String) pv.value;
                  } else if (Util.checkPropertyValueNameType(pv, PORTGROUP_KEY_PROPERTY, String.class)) {
                     spgSpec.key = (String) pv.value;
                  } else if (Util.checkPropertyValueNameType(pv, PORTGROUP_TYPE_PROPERTY, String.class)) {
                     spgSpec.type = (String) pv.value;
                  } else if (Util.checkPropertyValueNameType(pv, PORTGROUP_VLAN_PROPERTY,
                        VmwareDistributedVirtualSwitch.VlanSpec.class)) {
                     spgSpec.vlan = (VmwareDistributedVirtualSwitch.VlanSpec) pv.value;
                  } else if (Util.checkPropertyValueNameType(pv,
                              PORTGROUP_UPLINK_ORDER_PROPERTY,
                              VmwareDistributedVirtualSwitch.UplinkPortOrderPolicy.class)) {
                     spgSpec.uplinkPortOrder =
                        (VmwareDistributedVirtualSwitch.UplinkPortOrderPolicy) pv.value;
                  } else if (Util.checkPropertyValueNameType(pv, PORTGROUP_BACKING_TYPE_PROPERTY,
                        String.class)) {
                     // Stores only whether the backing type equals the NSX backing type string;
                     // any other backing type gives false.
                     spgSpec.isNsxPortgroup =
                           DistributedVirtualPortgroup.BackingType.nsx.toString().equals(pv.value);
                  } else {
                     // Any value whose name or type matches no branch above is only logged and
                     // then skipped.
                     _logger.warn("Unexpected property returned: " + pv.propertyName);
                  }
               }
            }
         }
      }

      SwitchDiagramPortgroupSpec[] portgroupSpecs =
               portgroupSpecList.toArray(new SwitchDiagramPortgroupSpec[portgroupSpecList.size()]);

      // isUplink is a Boolean object, and both callers pass a literal.
      if(isUplink) {
         dvsSpec.uplinkPortgroups = portgroupSpecs;
      } else {
         dvsSpec.portgroups = portgroupSpecs;
      }
   }

   /**
    * Every item with a host reference enters the host set, but only items with properties get a
    * host spec. Identity-only results from VM-only mode therefore scope the ports without adding
    * host specs.
    */
   private Set<ManagedObjectReference> populateHostProperties(
                              SwitchDiagramDvsSpec dvsSpec,
                              ResultSet hostProperties) {
      Set<ManagedObjectReference> hostSet = new HashSet<ManagedObjectReference>();
      List<SwitchDiagramHostSpec> hostSpecList = new ArrayList<SwitchDiagramHostSpec>();

      if (hostProperties != null && !ArrayUtils.isEmpty(hostProperties.items)) {
         for (int i = 0; i < hostProperties.items.length; i++) {
            ResultItem ri = hostProperties.items[i];

            if (ri != null) {
               ManagedObjectReference hostRef = null;
               if (ri.resourceObject != null &&
                   ri.resourceObject instanceof ManagedObjectReference) {
                  hostRef = (ManagedObjectReference) ri.resourceObject;
               } else {
                  // we don't have a host mor, so there is nothing we can do.
                  continue;
               }

               hostSet.add(hostRef);
               if (!ArrayUtils.isEmpty(ri.properties)) {
                  SwitchDiagramHostSpec switchDiagramHostSpec = new SwitchDiagramHostSpec();
                  hostSpecList.add(switchDiagramHostSpec);
                  switchDiagramHostSpec.provider = hostRef;
                  for (PropertyValue pv : ri.properties) {
                     if (Util.checkPropertyValueNameType(pv, HOST_NAME_PROPERTY, String.class)) {
                        switchDiagramHostSpec.name = (String) pv.value;
                     } else if (Util.checkPropertyValueNameType(pv, HOST_NETWORK_PROPERTY, NetworkInfo.class)) {
                        switchDiagramHostSpec.network = (NetworkInfo) pv.value;
                     } else if (Util.checkPropertyValueNameType(pv, HOST_IPV6_SUPPORTED, Boolean.class)) {
                        switchDiagramHostSpec.ipV6Supported = (Boolean) pv.value;
                     } else if (Util.checkPropertyValueNameType(pv, HOST_PCI_DEVICE, PciDevice[].class)) {
                        switchDiagramHostSpec.pciDevice = (PciDevice[]) pv.value;
                     } else if (Util.checkPropertyValueNameType(pv, HOST_PCI_PASSTHRU_INFO, PciPassthruInfo[].class)) {
                        // Only SR-IOV entries are kept, and a null passthrough list stays null.
                        switchDiagramHostSpec.sriov = filterSriovInfo((PciPassthruInfo[])pv.value);
                     } else if (Util.checkPropertyValueNameType(pv, HOST_VNIC_MANAGER_INFO, VirtualNicManagerInfo.class)) {
                        switchDiagramHostSpec.vnicManagerInfo =(VirtualNicManagerInfo) pv.value;
                     } else if (Util.checkPropertyValueNameType(pv, HOST_CONFIG_PRODUCT, AboutInfo.class)) {
                        switchDiagramHostSpec.product = (AboutInfo) pv.value;
                     } else if (Util.checkPropertyValueNameType(pv, HOST_SUPPORTS_VLAN, Boolean.class)) {
                        switchDiagramHostSpec.supportsVlan = (Boolean) pv.value;
                     }
                  }
               }
            }
         }
      }

      // Replaces the host list, even with an empty array.
      dvsSpec.hosts = hostSpecList.toArray(new SwitchDiagramHostSpec[hostSpecList.size()]);

      return hostSet;
   }

   private void populateDvsProperties(
                     SwitchDiagramDvsSpec dvsSpec,
                     ResultSet dvsPropertiesResultSet) {
      // Only the first item is read, because the query targets a single switch.
      if (dvsPropertiesResultSet != null && !ArrayUtils.isEmpty(dvsPropertiesResultSet.items)) {
         ResultItem ri = dvsPropertiesResultSet.items[0];

         if (ri != null && !ArrayUtils.isEmpty(ri.properties)) {
            for (PropertyValue pv : ri.properties) {
               if (Util.checkPropertyValueNameType(pv, DVS_CONFIG_PROPERTY, DistributedVirtualSwitch.ConfigInfo.class)) {
                  dvsSpec.config = (DistributedVirtualSwitch.ConfigInfo) pv.value;
               } else if (Util.checkPropertyValueNameType(pv, DVS_HOSTS_PROPERTY, HostMember[].class)) {
                  dvsSpec.hostMembers = (HostMember[]) pv.value;
               } else if (Util.checkPropertyValueNameType(pv, DVS_CAPABILITY_PROPERTY,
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
               // The portgroup length includes uplink portgroups, so they are subtracted: 5
               // portgroups with 1 uplink give 4. Without config, as in VM-only mode, no
               // subtraction takes place.
               dvsSpec.totalNumberOfPortgroups -= dvsSpec.config.uplinkPortgroup.length;
            }
         }
      }

   }

   /**
    * Filters the SR-IOV capable entries out of the PCI passthrough info list.
    *
    * @param pciPassthruList PCI passthrough info of the host devices
    * @return SriovInfo[] array with capability for each SR-IOV capable host device.
    */
   private SriovInfo[] filterSriovInfo(PciPassthruInfo[] pciPassthruList) {
      List<SriovInfo> sriovList = new ArrayList<SriovInfo>();

      // Null input gives null, but input without SR-IOV entries gives an empty array.
      if (null == pciPassthruList) {
         return null;
      }

      for (PciPassthruInfo pci : pciPassthruList) {
         // instanceof also skips null entries.
         if (pci instanceof SriovInfo) {
            sriovList.add((SriovInfo)pci);
         }
      }

      return sriovList.toArray(new SriovInfo[sriovList.size()]);
   }

   /**
    * Filter hosts override the retrieved hosts. With no filter hosts, the first round's host refs,
    * passed in as the first parameter, are returned as they are.
    */
   private ManagedObjectReference[] getFilteredHostRefs(
         ManagedObjectReference[] retrievedPortgroupRefs,
         SwitchDiagramFilterSpec switchDiagramFilterSpec) {
      if (ArrayUtils.isEmpty(switchDiagramFilterSpec.hosts)) {
         return retrievedPortgroupRefs;
      }

      return switchDiagramFilterSpec.hosts;
   }

   private ManagedObjectReference[] getFilteredPortgroupRefsForVMCounting(
         ManagedObjectReference[] retrievedPortgroupRefs,
         SwitchDiagramFilterSpec switchDiagramFilterSpec) {
      return getFilteredPortgroupRefs(retrievedPortgroupRefs, switchDiagramFilterSpec, false);
   }

   private ManagedObjectReference[] getFilteredPortgroupRefsForVMLoading(
         ManagedObjectReference[] retrievedPortgroupRefs,
         SwitchDiagramFilterSpec switchDiagramFilterSpec) {
      return getFilteredPortgroupRefs(retrievedPortgroupRefs, switchDiagramFilterSpec, true);
   }

   /**
    * An explicit portGroups filter overrides the retrieved list. Candidates A, B and C with
    * loading set {B} give counting {A, C} and loading {B}; an empty loading set sends every
    * candidate to counting and none to loading.
    */
   private ManagedObjectReference[] getFilteredPortgroupRefs(
         ManagedObjectReference[] retrievedPortgroupRefs,
         SwitchDiagramFilterSpec switchDiagramFilterSpec,
         boolean forLoading) {
      Set<ManagedObjectReference> portgroupForVMLoadingRefSet = new HashSet<>();
      if (!ArrayUtils.isEmpty(switchDiagramFilterSpec.portgroupsForVmLoading)) {
         portgroupForVMLoadingRefSet.addAll(Arrays.asList(switchDiagramFilterSpec.portgroupsForVmLoading));
      }

      ManagedObjectReference[] availPortgroupRefs;
      if (!ArrayUtils.isEmpty(switchDiagramFilterSpec.portGroups)) {
         availPortgroupRefs = switchDiagramFilterSpec.portGroups;
      } else {
         availPortgroupRefs = retrievedPortgroupRefs;
      }

      List<ManagedObjectReference> filteredPortgroupRefList = new ArrayList<>();
      for (ManagedObjectReference availPortgroupRef : availPortgroupRefs) {
         // include the portgroup when its presence in the loading set matches forLoading
         boolean includePortgroup = forLoading == portgroupForVMLoadingRefSet.contains(availPortgroupRef);
         if (includePortgroup) {
            filteredPortgroupRefList.add(availPortgroupRef);
         }
      }

      return filteredPortgroupRefList.toArray(new ManagedObjectReference[filteredPortgroupRefList.size()]);
   }

   /**
    * Only the non-uplink portgroup sets are read, so uplink portgroups never get VM count or
    * loading queries. It returns null when the response has no result sets.
    */
   private ManagedObjectReference[] getRetrievedPortgroupRefs(Response response) {
      if (response != null && response.resultSet != null) {
         List<ManagedObjectReference> refList = new ArrayList<ManagedObjectReference>();

         for (ResultSet rs : response.resultSet) {
            if (SWITCH_DIAGRAM_PORTGROUP_PROPERTIES_QUERY_SPEC.equals(rs.queryName) && rs != null
                  && !ArrayUtils.isEmpty(rs.items)) {

               for (int i = 0; i < rs.items.length; i++) {
                  ResultItem ri = rs.items[i];
                  if (ri != null && ri.resourceObject instanceof ManagedObjectReference) {
                     refList.add((ManagedObjectReference) ri.resourceObject);
                  }
               }
            }
         }

         return refList.toArray(new ManagedObjectReference[refList.size()]);
      }

      return null;
   }

   /**
    * Collects host references from the host set, including identity-only items, and gives an empty
    * array when no host query was sent.
    */
   private ManagedObjectReference[] getRetrievedHostRefs(Response response) {
      if (response != null && response.resultSet != null) {
         List<ManagedObjectReference> refList = new ArrayList<ManagedObjectReference>();

         for (ResultSet rs : response.resultSet) {
            if (SWITCH_DIAGRAM_HOST_PROPERTIES_QUERY_SPEC.equals(rs.queryName) && rs != null
                  && !ArrayUtils.isEmpty(rs.items)) {

               for (int i = 0; i < rs.items.length; i++) {
                  ResultItem ri = rs.items[i];
                  if (ri != null && ri.resourceObject instanceof ManagedObjectReference) {
                     refList.add((ManagedObjectReference) ri.resourceObject);
                  }
               }
            }
         }

         return refList.toArray(new ManagedObjectReference[refList.size()]);
      }

      return null;
   }

   /**
    * Builds the first round: the switch query always, the host and non-uplink portgroup queries
    * when their builders return one, and the uplink portgroup query outside VM-only mode.
    */
   private QuerySpec[] getDPHQuerySpec(
         ManagedObjectReference dvsRef,
         SwitchDiagramFilterSpec switchDiagramFilterSpec) {
      if (dvsRef == null) {
         throw new IllegalArgumentException("Required dvsRef parameter not provided");
      }

      if (switchDiagramFilterSpec == null) {
         throw new IllegalArgumentException("Required switchDiagramFilterSpec parameter not provided");
      }

      ArrayList<QuerySpec> dphQuerySpecs = new ArrayList<>();

      QuerySpec dvsPropertiesQuerySpec = getDvsPropertiesQuerySpec(dvsRef, switchDiagramFilterSpec);
      dphQuerySpecs.add(dvsPropertiesQuerySpec);

      QuerySpec hostPropertiesQuerySpec = getHostProperertiesQuerySpec(dvsRef, switchDiagramFilterSpec);
      if (hostPropertiesQuerySpec != null) {
         dphQuerySpecs.add(hostPropertiesQuerySpec);
      }

      QuerySpec nonUplinkPortgroupsQuerySpec =
                  getNonUplinkPortgroupsQuerySpec(dvsRef, switchDiagramFilterSpec);
      if (nonUplinkPortgroupsQuerySpec != null) {
         dphQuerySpecs.add(nonUplinkPortgroupsQuerySpec);
      }

      // no uplink portgroup is needed when only VM data is requested
      if (!switchDiagramFilterSpec.includeOnlyVmsData) {
         QuerySpec uplinkPortgroupPropertiesQuerySPec = getUplinkPortgroupPropertiesQuerySpec(dvsRef);
         dphQuerySpecs.add(uplinkPortgroupPropertiesQuerySPec);
      }

      return dphQuerySpecs.toArray(new QuerySpec[dphQuerySpecs.size()]);
   }

   /**
    * Builds the second round, where each VM query is intersected with the VMs on the given hosts
    * when there are any. It builds one count query per counting portgroup, one property query for
    * all loading portgroups, and standalone queries in chunks. Oversized inputs only trigger
    * warnings; standalone refs are the only input split into chunks.
    */
   private QuerySpec[] getVmsCountAndDataQuerySpec(
         ManagedObjectReference[] hostRefs,
         ManagedObjectReference[] portgroupVMCountingRefs,
         ManagedObjectReference[] portgroupVMLoading,
         ManagedObjectReference[] standaloneVmRefs,
         SwitchDiagramFilterSpec switchDiagramFilterSpec,
         Map<String, ManagedObjectReference> queryNameToPortgroupMap) {
      if (hostRefs == null) {
         throw new IllegalArgumentException("Required hostRefs parameter is not provided.");
      }

      // Host refs are never chunked; above 70 only a warning is logged.
      if (hostRefs.length > MAX_NESTED_CONSTRAINTS) {
         _logger.warn(String.format("More (%d) than the recommended " +
               "maximum of %d nested host identity constraints is provided. " +
               "This may have adverse performance impact.", hostRefs.length,
               MAX_NESTED_CONSTRAINTS));
      }

      // Either portgroup list may be empty, but they may not both be null.
      if (portgroupVMCountingRefs == null && portgroupVMLoading == null) {
         throw new IllegalArgumentException("Both portgroupVMCountingRefs and portgroupVMLoading " +
            "parameters are not provided." +
            "At least one of them is required.");
      }

      if (portgroupVMCountingRefs != null
            && portgroupVMCountingRefs.length > MAX_NESTED_CONSTRAINTS) {
         _logger.warn(String.format("More (%d) than the recommended " +
               "maximum of %d nested portgroup identity constraints is provided. " +
               "This may have adverse performance impact.", portgroupVMCountingRefs.length,
               MAX_NESTED_CONSTRAINTS));
      }

      if (portgroupVMLoading != null
            && portgroupVMLoading.length > MAX_NESTED_CONSTRAINTS) {
         _logger.warn(String.format("More (%d) than the recommended " +
               "maximum of %d nested portgroup identity constraints is provided. " +
               "This may have adverse performance impact.", portgroupVMLoading.length,
               MAX_NESTED_CONSTRAINTS));
      }

      // Checked only after the ref arrays, so a bad ref argument is reported first.
      if (switchDiagramFilterSpec == null) {
         throw new IllegalArgumentException("Required switchDiagramFilterSpec parameter not provided");
      }

      if (queryNameToPortgroupMap == null) {
         throw new IllegalArgumentException("Required queryNameToPortgroupMap parameter not provided");
      }

      List<QuerySpec> querySpecList = new ArrayList<QuerySpec>();
      // queryId is shared across all query kinds, so every generated name is unique within the
      // request.
      int queryId = 0;

      int i = 0;
      ObjectIdentityConstraint[] hostConstraint = new ObjectIdentityConstraint[hostRefs.length];
      for (ManagedObjectReference hostMor : hostRefs) {
         hostConstraint[i++] = QueryUtil.createObjectIdentityConstraint(hostMor);
      }
      RelationalConstraint hostsVmsConstraint = null;
      // With no hosts, the host constraint is skipped and the VM queries cover all VMs of the
      // given portgroups or refs.
      if(hostConstraint.length > 0) {
         CompositeConstraint hostsConstraint = QueryUtil.createCompositeConstraint(hostConstraint, Conjoiner.OR);
         hostsVmsConstraint = QueryUtil.createRelationalConstraint(HOST_VM_PROPERTY, hostsConstraint, true,
               VirtualMachine.class.getSimpleName());
      }
      // if we only need VM data then we don't need the port group VM counts
      if (!switchDiagramFilterSpec.includeOnlyVmsData
          && !ArrayUtils.isEmpty(portgroupVMCountingRefs)) {
         for (ManagedObjectReference portgroupMor : portgroupVMCountingRefs) {
            ObjectIdentityConstraint portgroupConstraint = QueryUtil.createObjectIdentityConstraint(portgroupMor);
            RelationalConstraint portgroupVmsConstraint = QueryUtil.createRelationalConstraint(PORTGROUP_VM_PROPERTY,
                  portgroupConstraint, true, VirtualMachine.class.getSimpleName());

            Constraint vmsIntersectionConstraint = null;
            if (hostsVmsConstraint != null) {
               vmsIntersectionConstraint = QueryUtil.createCompositeConstraint(
                  new Constraint[] { portgroupVmsConstraint, hostsVmsConstraint }, Conjoiner.AND);
            } else {
               vmsIntersectionConstraint = portgroupVmsConstraint;
            }

            // The target type is set on the final constraint, whether that is the AND composite or
            // the plain relation.
            vmsIntersectionConstraint.targetType = VirtualMachine.class.getSimpleName();
            QuerySpec querySpec = QueryUtil.buildQuerySpec(vmsIntersectionConstraint, new String[0]);

            // This should make the response faster
            querySpec.resultSpec = new ResultSpec();
            // No result items are requested; populateVmCounts reads only totalMatchedObjectCount
            // from these sets.
            querySpec.resultSpec.maxResultCount = 0;

            querySpec.name = SWITCH_DIAGRAM_PG_VM_COUNTS_QUERY_SPEC + queryId++;
            querySpecList.add(querySpec);

            // This map entry is the only link from a count result back to its portgroup.
            queryNameToPortgroupMap.put(querySpec.name, portgroupMor);
         }
      }

      if (!ArrayUtils.isEmpty(portgroupVMLoading)) {
         ObjectIdentityConstraint[] portgroupConstraint =
                                          new ObjectIdentityConstraint[portgroupVMLoading.length];

         i = 0;
         for (ManagedObjectReference portgroupMor : portgroupVMLoading) {
            portgroupConstraint[i++] = QueryUtil.createObjectIdentityConstraint(portgroupMor);
         }

         // All loading portgroups share one ORed property query instead of one query each.
         CompositeConstraint portgroupsConstraint = QueryUtil.createCompositeConstraint(portgroupConstraint, Conjoiner.OR);
         RelationalConstraint portgroupVmsConstraint = QueryUtil.createRelationalConstraint(
               PORTGROUP_VM_PROPERTY, portgroupsConstraint, true,
               VirtualMachine.class.getSimpleName());

         Constraint vmsIntersectionConstraint = portgroupVmsConstraint;
         if (hostsVmsConstraint != null) {
            vmsIntersectionConstraint =
                  QueryUtil.createCompositeConstraint(
                                    new Constraint[] { portgroupVmsConstraint, hostsVmsConstraint },
                                    Conjoiner.AND);
         }

         vmsIntersectionConstraint.targetType = VirtualMachine.class.getSimpleName();
         // Full VM properties; these VMs become dvsSpec.vms through populateVmProperties.
         QuerySpec querySpec = QueryUtil.buildQuerySpec(vmsIntersectionConstraint, SWITCH_DIAGRAM_VM_PROPERTIES);

         querySpec.name = SWITCH_DIAGRAM_PG_VM_PROPS_QUERY_SPEC + queryId++;
         querySpecList.add(querySpec);
      }

      if (!ArrayUtils.isEmpty(standaloneVmRefs)) {
         int currentRefPos = 0;
         boolean hasChunk = true;

         // standalone VMs are queried in chunks of at most MAX_NESTED_CONSTRAINTS
         while(hasChunk) {
            int j = 0;
            // With 150 refs, position 0 takes 70, position 70 takes 70, and position 140 takes the
            // last 10 and ends the loop. With exactly 140 refs the second chunk of 70 ends it, so
            // no empty chunk is built.
            int chunkSize = standaloneVmRefs.length - currentRefPos;

            if (chunkSize > MAX_NESTED_CONSTRAINTS) {
               chunkSize = MAX_NESTED_CONSTRAINTS;
            } else {
               hasChunk = false;
            }

            ObjectIdentityConstraint[] standaloneVmConstraint = new ObjectIdentityConstraint[chunkSize];

            while(j < chunkSize) {
               standaloneVmConstraint[j] =
                        QueryUtil.createObjectIdentityConstraint(standaloneVmRefs[currentRefPos]);
               j++;
               currentRefPos++;
            }

            CompositeConstraint standaloneVmsConstraint =
                     QueryUtil.createCompositeConstraint(standaloneVmConstraint, Conjoiner.OR);

            Constraint standaloneVmsIntersectionConstraint = standaloneVmsConstraint;
            // Each chunk is intersected with the VMs on the filtered hosts, so standalone VMs on
            // other hosts are neither counted nor loaded.
            if (hostsVmsConstraint != null) {
               standaloneVmsIntersectionConstraint =
                     QueryUtil.createCompositeConstraint(
                                       new Constraint[] { standaloneVmsConstraint, hostsVmsConstraint },
                                       Conjoiner.AND);
            }

            standaloneVmsIntersectionConstraint.targetType = VirtualMachine.class.getSimpleName();

            // Without standalone data, the chunk becomes a count-only query; unlike the portgroup
            // counts, no maxResultCount is set.
            if(!switchDiagramFilterSpec.includeStandaloneVmsData) {
               QuerySpec querySpec = QueryUtil.buildQuerySpec(
                                                standaloneVmsIntersectionConstraint,
                                                new String[0]);

               querySpec.name = SWITCH_DIAGRAM_SA_VM_COUNTS_QUERY_SPEC + queryId++;
               querySpecList.add(querySpec);
            } else {
               QuerySpec querySpec = QueryUtil.buildQuerySpec(
                                                standaloneVmsIntersectionConstraint,
                                                SWITCH_DIAGRAM_VM_PROPERTIES);

               // Property chunks use the props prefix, which populateVmCounts ignores.
               querySpec.name = SWITCH_DIAGRAM_SA_VM_PROPS_QUERY_SPEC + queryId++;
               querySpecList.add(querySpec);
            }
         }
      }

      return querySpecList.toArray(new QuerySpec[querySpecList.size()]);
   }

   /**
    * Only logs warnings and never throws, so inconsistent filters still run. On-demand mode
    * expects includeOnlyVmsData plus portgroups to load or standalone data; the other paths expect
    * neither on-demand setting.
    */
   private void validateFilterSpec(SwitchDiagramFilterSpec switchDiagramFilterSpec, boolean onDemandVMLoading) {
      if (onDemandVMLoading) {
         if (!switchDiagramFilterSpec.includeOnlyVmsData
             || (ArrayUtils.isEmpty(switchDiagramFilterSpec.portgroupsForVmLoading)
                 && !switchDiagramFilterSpec.includeStandaloneVmsData)) {

            _logger.warn("Invalid diagram filter specification. "
                                 + "The specified parameters does not provide proper configuration "
                                 + "for on-demand loading.");
         }
      } else {
         if (!ArrayUtils.isEmpty(switchDiagramFilterSpec.portgroupsForVmLoading)
               || switchDiagramFilterSpec.includeOnlyVmsData) {
            _logger.warn("Invalid diagram filter specification. The specified parameters for VM on-demand loading "
                         + "are only applicable for port groups and hosts based filters. They will be ignored");
         }
      }
   }

   /**
    * Reads the count only when the switch set has exactly one item. A missing or null value gives
    * 0, which skips the standalone port fetch unless VM-only standalone loading is requested.
    */
   private int getRetrievedStandalonePortsCount(Response response) {
      ResultSet dvsProps = findResultByQueryName(response.resultSet, SWITCH_DIAGRAM_DVS_PROPERTIES_QUERY_SPEC);

      if (dvsProps != null && dvsProps.items != null && dvsProps.items.length == 1) {
         Integer standalonePortCount =
            (Integer) Util.getPropertyValue(dvsProps.items[0], DVS_STANDALONE_PORT_COUNT_PROPERTY);
         if (standalonePortCount != null) {
            return standalonePortCount;
         }
      }

      return 0;
   }

   /**
    * Collects connected entity refs and, when a class is given, keeps only refs whose type equals
    * the class's simple name. Null ports give null, and ports without a connectee are skipped. A
    * VM on two standalone ports appears twice.
    */
   private ManagedObjectReference[] getPortConnectedEntityRefs(
                                         DistributedVirtualPort[] ports,
                                         Class<?> managedObjectType) {
      if (ports != null) {
         List<ManagedObjectReference> refsList =
                 new ArrayList<ManagedObjectReference>(ports.length);

         for (DistributedVirtualPort port : ports) {
            if (port != null && port.connectee != null
                   && port.connectee.connectedEntity != null) {
               // Add MOR to the list of managed objects references according
               // the mor type (if provided) filtering logic
               if (managedObjectType != null) {
                  // getType on the reference gives its type name, such as VirtualMachine, which is
                  // compared with the class's simple name.
                  if (managedObjectType.getSimpleName()
                                  .equals(port.connectee.connectedEntity.getType())) {
                     refsList.add(port.connectee.connectedEntity);
                  }
               } else {
                  refsList.add(port.connectee.connectedEntity);
               }
            }
         }

         return refsList.toArray(new ManagedObjectReference[refsList.size()]);
      } else {
         return null;
      }
   }
}

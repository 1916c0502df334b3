/*
 * Serves network-selector data for standard networks, opaque networks and distributed port groups
 * reachable from a target object. It also pairs source networks, or the network adapters of
 * virtual machines, with networks at a destination. The public entry points build data-service
 * constraints and run one query for the matching network references. They then fetch type-specific
 * properties for each network kind and merge them into NetworkSelectorPortgroupData records. Port
 * groups are read in chunks, and the switches they reference are fetched once and cached in a map
 * that later chunks reuse for switch name, uplinks, resource pools and private VLAN entries. The
 * injected DataService is the only instance state, and every query goes through it.
 */
package com.vmware.vsphere.client.networkselector.impl;

import com.vmware.vim.binding.vim.Network;
import com.vmware.vim.binding.vim.NumericRange;
import com.vmware.vim.binding.vim.OpaqueNetwork;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.dvs.DistributedVirtualPort;
import com.vmware.vim.binding.vim.dvs.DistributedVirtualPortgroup;
import com.vmware.vim.binding.vim.dvs.NetworkResourcePool;
import com.vmware.vim.binding.vim.dvs.VmwareDistributedVirtualSwitch;
import com.vmware.vim.binding.vim.vm.device.VirtualDevice;
import com.vmware.vim.binding.vim.vm.device.VirtualEthernetCard;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.Constraint;
import com.vmware.vise.data.query.CompositeConstraint;
import com.vmware.vise.data.query.Conjoiner;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.OrderingCriteria;
import com.vmware.vise.data.query.PropertyProviderBean;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.QueryUtil;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.data.query.ResultSpec;
import com.vmware.vise.data.query.type;
import com.vmware.vise.util.ArrayUtil;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vsphere.client.modules.api.networkselector.NetworkSelectorFilterSpec;
import com.vmware.vsphere.client.modules.api.networkselector.NetworkSelectorPortgroupData;
import com.vmware.vsphere.client.modules.api.networkselector.NetworkSelectorResult;
import com.vmware.vsphere.client.networkselector.NetworkAdapterNetworkMatch;
import com.vmware.vsphere.client.networkselector.NetworkSelectorDvsData;
import com.vmware.vsphere.client.networkselector.NetworkSelectorNetworkMatch;
import com.vmware.vsphere.client.networkselector.NetworkSelectorOpaqueNetworkTypeData;
import com.vmware.vsphere.client.networkselector.NetworkSelectorUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class NetworkSelectorPropertyProvider implements PropertyProviderBean {

   /**
    * Upper bound on how many port group references go into one property request. With 4096, a list
    * of 10000 port groups is read in three requests of 4096, 4096 and 1808 references.
    */
   private static final int CHUNK_SIZE = 4096;
   /**
    * Resource pool key that populateNetworkResoucePoolData reads as an explicit absence of
    * association: it sets isNetworkResourcePoolAssociated to false instead of looking the key up
    * on the switch.
    */
   private static final String NRP_NOT_ASSOCIATED = "-1";
   /**
    * Separator shared by the uplink name lists and by formatVlanTrunkRange, so a trunk of two
    * ranges renders as "10, 20-30".
    */
   private static final String UPLINKS_DELIMITER = ", ";
   private static final String NAME_PROPERTY = "name";
   private static final String ACCESSIBLE_PROPERTY = "summary.accessible";
   /**
    * The type qualifier limits this path to summaries of type OpaqueNetworkSummary. The same path
    * doubles as the property name matched when parsing results, so it must stay identical to the
    * string sent in the request.
    */
   private static final String OPAQUE_NETWORK_TYPE_PROPERTY =
         "summary[@type='OpaqueNetworkSummary'].opaqueNetworkType";
   private static final String OPAQUE_NETWORK_ID_PROPERTY =
         "summary[@type='OpaqueNetworkSummary'].opaqueNetworkId";
   /**
    * Same path as NAME_PROPERTY. The destination-network lookup in populateDestinationNetworkData
    * reads names through this constant.
    */
   private static final String NETWORK_NAME_PROPERTY = "name";
   private static final String DVS_PROPERTY = "config.distributedVirtualSwitch";
   private static final String DVS_NAME_PROPERTY = "dvsName";
   /**
    * Read for port groups in basic mode, and used as the target of text and field filters when the
    * UI field is dvsName.
    */
   private static final String PORTGROUP_DVS_NAME_PROPERTY = "dvsName";
   private static final String DEFAULT_PORT_CONFIG_PROPERTY = "config.defaultPortConfig";
   /**
    * Read into vmCount for standard networks, opaque networks and, in extended mode, port groups.
    */
   private static final String VM_LENGTH_PROPERTY = "vm._length";
   private static final String NUM_PORTS_PROPERTY = "config.numPorts";
   private static final String TYPE_PROPERTY = "config.type";
   private static final String IP_POOL_NAME_PROPERTY = "summary.ipPoolName";
   /**
    * Basic and advanced property sets for standard networks. The advanced set adds accessibility,
    * IP pool name and VM count, all parsed by retrieveStandardNetworkProperties.
    */
   private static final String[] STD_NETWORK_PROPS_BASIC = { NAME_PROPERTY };
   private static final String[] STD_NETWORK_PROPS_ADVANCED = { NAME_PROPERTY,
         ACCESSIBLE_PROPERTY, IP_POOL_NAME_PROPERTY, VM_LENGTH_PROPERTY };
   /**
    * Opaque networks use the same sets plus the opaque network type in advanced mode. In basic
    * mode the type is appended only when the caller asks for opaque network types.
    */
   private static final String[] OPAQUE_NETWORK_PROPS_BASIC = { NAME_PROPERTY };
   private static final String[] OPAQUE_NETWORK_PROPS_ADVANCED = { NAME_PROPERTY,
         ACCESSIBLE_PROPERTY, IP_POOL_NAME_PROPERTY, VM_LENGTH_PROPERTY,
         OPAQUE_NETWORK_TYPE_PROPERTY };
   /**
    * Port group key and owning switch UUID. Both are requested for source networks and for
    * destination networks so that adapters can be mapped both ways.
    */
   private static final String DVPG_KEY_PROPERTY = "key";
   private static final String DVPG_DVS_UUID_PROPERTY = "dvsUuid";
   private static final String DVS_UUID_PROPERTY = "uuid";
   private static final String DVS_NETWORK_RESOURCE_POOL_PROPERTY =
         "networkResourcePool";
   /**
    * Uplink names defined on the switch. getUnusedUplinkText subtracts active and standby uplinks
    * from this list.
    */
   private static final String DVS_UPLINK_PORT_POLICY_PROPERTY =
         "config.uplinkPortPolicy[@type=\"DVSNameArrayUplinkPortPolicy\"].uplinkPortName";
   /**
    * Private VLAN map of the switch. populateVlanData scans it to turn a port group's secondary
    * VLAN id into its primary id and type.
    */
   private static final String DVS_PVLAN_CONFIG = "config[@type='VMwareDVSConfigInfo'].pvlanConfig";
   private static final String VM_DEVICES_PROPERTY =
         "config.hardware.device";
   /**
    * Relationship followed from each virtual machine to collect every network it is attached to.
    */
   private static final String VM_NETWORK_RELATION = "allNetwork";
   /**
    * Target type used for constraints that must match standard networks, opaque networks and port
    * groups alike.
    */
   private static final String ANY_NETWORK_TYPE = "AnyNetwork";
   /**
    * UI field names that a filter spec may name. Only these two produce filter constraints; any
    * other field adds nothing.
    */
   private static final String NETWORK_NAME_UI_FIELD = "name";
   private static final String PORTGROUP_DVSNAME_UI_FIELD = "dvsName";

   private static Log _logger = LogFactory.getLog(NetworkSelectorPropertyProvider.class);

   /**
    * Every data query in this class goes through this service.
    */
   private final DataService _dataService;

   public NetworkSelectorPropertyProvider(DataService dataService) {
      _dataService = dataService;
   }

   /**
    * Gets data for the networks in 'networkRefs' that are related to 'target'.
    */
   @type("VmwareDistributedVirtualSwitch,DistributedVirtualSwitch,Datacenter,HostSystem,VirtualMachine,Folder,ClusterComputeResource,com.vmware.vcenter.vdcs.Vdc")
   public NetworkSelectorPortgroupData[] getNetworkSelectorFilteredNetworksByRefs(
         Object target, Object[] networkRefs) throws Exception {
      // With includeInaccessibleNetworks false, references that are not related to target are
      // dropped rather than appended, so the returned array may be shorter than networkRefs.
      networkRefs = getRelatedNetworksByRefs(target, networkRefs, false);
      // Basic data only. Each record carries names and identity but no switch, policy or VM count
      // details, and isExtendedData is set to false.
      return getNetworkSelectorFilteredNetworksByRefs(networkRefs, false);
   }

   /**
    * Gets all networks under 'target' filtered by 'filterSpec'.
    */
   @type("VmwareDistributedVirtualSwitch,DistributedVirtualSwitch,Datacenter,HostSystem,VirtualMachine,Folder,ClusterComputeResource,com.vmware.vcenter.vdcs.Vdc")
   public NetworkSelectorResult getNetworkSelectorFilteredNetworks(Object target,
         NetworkSelectorFilterSpec filterSpec) throws Exception {
      // Nanosecond timing feeds only the debug log below; it does not affect the result.
      long startTimeNs = System.nanoTime();

      NetworkSelectorResult networks = getNetworkSelectorFilteredNetworksInternal(
            target, filterSpec);

      if (_logger.isDebugEnabled()) {
         long stopTimeNs = System.nanoTime();
         long durationNs = stopTimeNs - startTimeNs;
         double durationS = durationNs / 1000000000.0;

         // The result's network array may be null, so the logged count falls back to 0.
         int netCount = networks.networks == null ? 0 : networks.networks.length;
         _logger.debug(
               String.format("getNetworkSelectorFilteredNetworks() - %.3fs - %d networks.",
               durationS, netCount));
      }

      return networks;
   }

   @type("VmwareDistributedVirtualSwitch,DistributedVirtualSwitch,Datacenter,HostSystem,VirtualMachine,Folder,ClusterComputeResource")
   public NetworkAdapterNetworkMatch[] getDestinationNetworksForVms(
         ManagedObjectReference destination, Object[] vms) throws Exception {

      // Only references of the VirtualMachine type are kept. When none remain, the method returns
      // an empty array, never null, and issues no query.
      ManagedObjectReference[] vmRefs = NetworkSelectorUtil.getMorsOfType(
            vms, VirtualMachine.class.getSimpleName());

      if (ArrayUtil.isNullOrEmpty(vmRefs)) {
         return new NetworkAdapterNetworkMatch[0];
      }

      // Keyed by port group key for distributed port groups, and by the combined opaque id/type
      // key for opaque networks. Standard networks are not entered because their adapter backings
      // name the network reference directly.
      Map<String, ManagedObjectReference> networksByKey =
            new HashMap<String, ManagedObjectReference>();

      // Collects every network attached to any of the VMs. This list becomes the source set for
      // destination matching.
      List<Object> sourceNetworks = new ArrayList<Object>();
      // Must run before getAdaptersDataForVms, which resolves port group and opaque backings
      // through the map this call fills.
      populateSourceNetworkData(vmRefs, networksByKey, sourceNetworks);

      // Yields one entry per Ethernet adapter across all VMs. The destination fields stay empty
      // until populateDestinationNetworkData runs.
      List<NetworkAdapterNetworkMatch> matches = getAdaptersDataForVms(vmRefs, networksByKey);

      // Matching runs once over the union of all the VMs' networks, not once per VM, so two VMs on
      // the same source network get the same destination.
      NetworkSelectorNetworkMatch[] networkMatches =
            getDestinationNetworksByContextInternal(
                  destination, sourceNetworks.toArray(new Object[sourceNetworks.size()]));

      // One entry per source network. If the same source appeared twice, the later match would
      // replace the earlier one.
      Map<ManagedObjectReference, ManagedObjectReference> destinationNetworkBySource =
            new HashMap<ManagedObjectReference, ManagedObjectReference>(networkMatches.length);

      for (NetworkSelectorNetworkMatch networkMatch : networkMatches) {
         destinationNetworkBySource.put(networkMatch.source, networkMatch.destination);
      }

      // Copies the chosen destination and its name, keys and opaque details onto each adapter
      // entry.
      populateDestinationNetworkData(destinationNetworkBySource, matches);

      return matches.toArray(new NetworkAdapterNetworkMatch[matches.size()]);
   }

   @type("VmwareDistributedVirtualSwitch,DistributedVirtualSwitch,Datacenter,HostSystem,VirtualMachine,Folder,ClusterComputeResource")
   public NetworkSelectorNetworkMatch[] getDestinationNetworksByContext(
         ManagedObjectReference destination, Object[] sources) throws Exception {
      return getDestinationNetworksByContextInternal(destination, sources);
   }

   @type("VmwareDistributedVirtualSwitch,DistributedVirtualSwitch,Datacenter,HostSystem,VirtualMachine,Folder,ClusterComputeResource")
   public NetworkSelectorOpaqueNetworkTypeData[] getOpaqueNetworkTypes(
         ManagedObjectReference destination, Object[] opaqueNetworks) throws Exception {
      // A null or empty input yields null here, not an empty array.
      if (ArrayUtil.isNullOrEmpty(opaqueNetworks)) {
         return null;
      }

      PropertyValue[] propertyValues = null;
      // A query failure is logged and treated like an empty result, so the method returns null
      // rather than throwing.
      try {
         propertyValues = QueryUtil.getProperty(
            _dataService, opaqueNetworks, OPAQUE_NETWORK_TYPE_PROPERTY);

      } catch (Exception e) {
         _logger.error("Retrieval of opaque network types failed:" +
               e.getLocalizedMessage());
      }

      if (ArrayUtil.isNullOrEmpty(propertyValues)) {
         return null;
      }

      List<NetworkSelectorOpaqueNetworkTypeData> networkTypes =
            new LinkedList<NetworkSelectorOpaqueNetworkTypeData>();

      // Each property value becomes one record pairing a network reference with its type string.
      // The casts rely on resourceObject being a managed object reference and on value being a
      // String or null.
      for (PropertyValue prop : propertyValues) {
         networkTypes.add(new NetworkSelectorOpaqueNetworkTypeData(
               (ManagedObjectReference)prop.resourceObject, (String)prop.value));
      }

      return networkTypes.toArray(
            new NetworkSelectorOpaqueNetworkTypeData[networkTypes.size()]);
   }

   /**
    * Get all networks under 'target' filtered by 'filterSpec'.
    */
   private NetworkSelectorResult getNetworkSelectorFilteredNetworksInternal(Object target,
         NetworkSelectorFilterSpec filterSpec) throws Exception {
      NetworkSelectorPortgroupData[] requiredNetworks;
      // The pre-fetch branch runs only when the caller names networks and also sets a count. A
      // count of 0 still fetches them but skips the reduction below, and buildResultSpec then
      // applies no limit to the main query.
      if (!ArrayUtil.isNullOrEmpty(filterSpec.networks) && filterSpec.networksCount != null) {
         // The specified networks related to 'target' are fetched first; their data is
         // later combined with the data of the other filtered networks.
         Object[] relatedFilterNetworks = getRelatedNetworksByRefs(target, filterSpec.networks,
               filterSpec.includeInaccessibleNetworks);
         // These records always appear in the result whatever the text or field filters say,
         // because they are fetched by reference, not through the filtered query.
         requiredNetworks = getNetworkSelectorFilteredNetworksByRefs(relatedFilterNetworks,
               filterSpec.includeAdvancedData);

         // The reduction writes back into the caller's filterSpec, and buildResultSpec later reads
         // this reduced count. For example, a count of 20 with 5 required networks leaves 15 for
         // the main query.
         if (!ArrayUtil.isNullOrEmpty(requiredNetworks) && filterSpec.networksCount > 0) {
            // Reduce the requested count by the number of already retrieved networks
            filterSpec.networksCount = Math.max(0,
                  filterSpec.networksCount - requiredNetworks.length);
            // When the required networks already reach the requested count, they are returned
            // alone. For 25 required networks and a count of 20, all 25 are returned with a total
            // of 25.
            if (filterSpec.networksCount == 0) {
               // The retrieved data is precisely the requested count of networks so there is no
               // need to load the related networks separately
               return new NetworkSelectorResult(
                     requiredNetworks, requiredNetworks.length);
            }
         }

      } else {
         requiredNetworks = new NetworkSelectorPortgroupData[0];
      }

      // The query excludes filterSpec.networks, so networks pre-fetched above cannot come back a
      // second time.
      QuerySpec networksQuerySpec = buildQuerySpecForNetworks(target, filterSpec);

      // A failed query returns null instead of throwing, and the next check turns that into a
      // result holding only the required networks.
      ResultSet networkPropsResultSet = requestNetworks(networksQuerySpec);

      if (networkPropsResultSet == null || ArrayUtil.isNullOrEmpty(networkPropsResultSet.items)) {
         return new NetworkSelectorResult(requiredNetworks, requiredNetworks.length);
      }

      // Records the order in which the query returned the networks, which follows any ordering
      // requested in the result spec. The per-type retrieval groups records by kind in hash maps,
      // so this index is needed to restore query order afterwards.
      Map<Object, Integer> resultsOrder = new HashMap<Object, Integer>(
            networkPropsResultSet.items.length);
      for (int i = 0; i < networkPropsResultSet.items.length; i++) {
         Object ref = networkPropsResultSet.items[i].resourceObject;
         resultsOrder.put(ref, i);
      }

      List<NetworkSelectorPortgroupData> retrievedNetworks = retrieveNetworkProperties(
            filterSpec, networkPropsResultSet.items, filterSpec.includeAdvancedData);

      List<NetworkSelectorPortgroupData> unsortedNetworks;
      // Without required networks, the retrieved list is sorted as is.
      if (requiredNetworks.length == 0) {
         // There are no filtered networks returned so there is no need to do any additional
         // merging with data loaded earlier
         unsortedNetworks = retrievedNetworks;

      } else {
         // 'requiredNetworks' are added first but the sorting is done for both arrays
         unsortedNetworks = new ArrayList<NetworkSelectorPortgroupData>(
               requiredNetworks.length + retrievedNetworks.size());
         // The required networks were excluded from the query, so they have no index in
         // resultsOrder. The comparator moves them behind the queried networks, and because
         // Arrays.sort on objects is stable they keep their own relative order.
         unsortedNetworks.addAll(Arrays.asList(requiredNetworks));
         unsortedNetworks.addAll(retrievedNetworks);
      }

      NetworkSelectorPortgroupData[] result = processResultNetworks(
            unsortedNetworks, resultsOrder, filterSpec.includeAdvancedData);

      // The total is taken from the query's totalMatchedObjectCount, and that query's constraint
      // excluded the pre-fetched networks.
      return new NetworkSelectorResult(result, networkPropsResultSet.totalMatchedObjectCount);
   }

   /**
    * Sorts the merged records into query order and stamps each one with the data level that was
    * requested.
    */
   private NetworkSelectorPortgroupData[] processResultNetworks(
         List<NetworkSelectorPortgroupData> retrievedNetworks,
         final Map<Object, Integer> resultsOrder,
         boolean includeAdvancedData) {

      NetworkSelectorPortgroupData[] result =
            retrievedNetworks.toArray(new NetworkSelectorPortgroupData[retrievedNetworks.size()]);

      Arrays.sort(result, new Comparator<NetworkSelectorPortgroupData>() {
         @Override
         public int compare(NetworkSelectorPortgroupData lhs, NetworkSelectorPortgroupData rhs) {
            // A record whose reference was not returned by the query gets no index and sorts after
            // every indexed record.
            Integer leftIdx = resultsOrder.get(lhs.networkRef);
            Integer rightIdx = resultsOrder.get(rhs.networkRef);
            if (leftIdx == null) {
               return rightIdx == null ? 0 : 1;
            } else if (rightIdx == null) {
               return -1;
            } else {
               // Indices are array positions, so the subtraction cannot overflow. For indices 3
               // and 7 it returns -4, placing the left record first.
               return leftIdx - rightIdx;
            }
         }
      });

      // Overwrites isExtendedData on every record, including pre-fetched ones, with the flag of
      // this request.
      for (NetworkSelectorPortgroupData item : result) {
         item.isExtendedData = includeAdvancedData;
      }

      return result;
   }

   /**
    * Splits the networks by type so that extra property retrieval can be performed with
    * type-specific property paths.
    */
   private List<NetworkSelectorPortgroupData> retrieveNetworkProperties(
         NetworkSelectorFilterSpec filterSpec, ResultItem[] networks,
         boolean includeExtendedProperties) {
      long startTimeNs = System.nanoTime();

      // The property requests for each network kind use different paths, so the query's result
      // items are split by type first.
      ManagedObjectReference[] standardNetworkRefs = NetworkSelectorUtil.getEntitiesOfType(
            networks, Network.class.getSimpleName());
      Collection<NetworkSelectorPortgroupData> standardNetworks =
            retrieveStandardNetworkProperties(standardNetworkRefs, includeExtendedProperties);

      // Opaque network types are fetched in basic mode only when the filter spec asks for them.
      ManagedObjectReference[] opaqueNetworkRefs = NetworkSelectorUtil.getEntitiesOfType(
            networks, OpaqueNetwork.class.getSimpleName());
      Collection<NetworkSelectorPortgroupData> opaqueNetworks =
            retrieveOpaqueNetworkProperties(opaqueNetworkRefs, includeExtendedProperties,
                  filterSpec.includeOpaqueNetworkTypes);

      // populatePortGroupSets reads the isUplinkPortgroup value from the query's result items. A
      // port group without that value lands in neither set and is therefore never fetched below.
      Set<ManagedObjectReference> distributedPortGroupsSet =
                                                  new HashSet<ManagedObjectReference>();
      Set<ManagedObjectReference> uplinkPortGroupsSet = new HashSet<ManagedObjectReference>();
      populatePortGroupSets(distributedPortGroupsSet, uplinkPortGroupsSet, networks);

      // Only the sets allowed by the filter's include flags are passed on, so uplink port groups
      // are dropped here unless includeUplinkPortGroups is set.
      ManagedObjectReference[] portGroupRefs = getPortGroupRefs(
            filterSpec, distributedPortGroupsSet, uplinkPortGroupsSet);
      // The sets are passed so the uplink flag comes from the query result. isUplinkPortgroup is
      // therefore not requested again, which is why false is passed here.
      Collection<NetworkSelectorPortgroupData> distributedPortGroups =
            retrieveDistributedPortGroupPropertiesInChunks(portGroupRefs, CHUNK_SIZE,
                  distributedPortGroupsSet, uplinkPortGroupsSet, false,
                  filterSpec.includeAdvancedData);

      // Records are grouped by kind in this order: standard, opaque, then port groups. The caller
      // re-sorts them into query order.
      List<NetworkSelectorPortgroupData> unsortedNetworks =
            new ArrayList<NetworkSelectorPortgroupData>(standardNetworks.size() +
                  opaqueNetworks.size() + distributedPortGroups.size());
      unsortedNetworks.addAll(standardNetworks);
      unsortedNetworks.addAll(opaqueNetworks);
      unsortedNetworks.addAll(distributedPortGroups);

      if (_logger.isDebugEnabled()) {
         long stopTimeNs = System.nanoTime();
         long durationNs = stopTimeNs - startTimeNs;
         double durationS = durationNs / 1000000000.0;

         int netCount = networks == null ? 0 : networks.length;
         // Only durationS is printed; the format string has a single placeholder.
         _logger.debug(String.format("additional property retrieval - %.3fs.", durationS,
            netCount));
      }

      return unsortedNetworks;
   }

   /**
    * Fills two outputs from a single query. sourceNetworks receives every network attached to any
    * VM, and networksByPortgroupKey receives lookup keys for port groups and opaque networks.
    */
   private final void populateSourceNetworkData(ManagedObjectReference[] vmRefs,
         Map<String, ManagedObjectReference> networksByPortgroupKey,
         List<Object> sourceNetworks) throws Exception {

      CompositeConstraint sourceNetworksConstraint = new CompositeConstraint();
      // An OR of one allNetwork relation per VM, so a single request returns the networks of all
      // VMs together.
      sourceNetworksConstraint.conjoiner = Conjoiner.OR;
      sourceNetworksConstraint.targetType = ANY_NETWORK_TYPE;
      // Sized to vmRefs, which the public caller has already checked is non-empty.
      sourceNetworksConstraint.nestedConstraints = new Constraint[vmRefs.length];

      for (int i = 0; i < vmRefs.length; i++) {
         ManagedObjectReference vmRef = vmRefs[i];
         Constraint networkRelation =
               QueryUtil.createConstraintForRelationship(vmRef,
                     VM_NETWORK_RELATION, ANY_NETWORK_TYPE);

         sourceNetworksConstraint.nestedConstraints[i] = networkRelation;
      }

      // Requests the port group key and the opaque id and type together. Each network returns only
      // the properties its own type has, and the loop below reads them by type.
      QuerySpec sourceNetworksQuerySpec =
            QueryUtil.buildQuerySpec(sourceNetworksConstraint,
               new String[] {
                  DVPG_KEY_PROPERTY, OPAQUE_NETWORK_ID_PROPERTY, OPAQUE_NETWORK_TYPE_PROPERTY});
      // Unlike most queries in this class, a failure here is not caught and propagates to the
      // caller of getDestinationNetworksForVms.
      ResultSet resultSet = QueryUtil.getData(_dataService, sourceNetworksQuerySpec);

      for (ResultItem sourceNetworkItem : resultSet.items) {
         // Every returned network becomes a source, including standard networks, which get no map
         // entry.
         sourceNetworks.add(sourceNetworkItem.resourceObject);

         // populate networksByPortgroupKey mapping
         if (sourceNetworkItem.resourceObject instanceof ManagedObjectReference) {

            ManagedObjectReference mor =
                  (ManagedObjectReference) sourceNetworkItem.resourceObject;

            if (DistributedVirtualPortgroup.class.getSimpleName().equals(mor.getType())) {
               String portgroupKey = null;

               // Scans the returned properties for the key; if it is absent, the port group is
               // mapped under a null key, which HashMap accepts.
               for (PropertyValue pv : sourceNetworkItem.properties) {
                  if (DVPG_KEY_PROPERTY.equals(pv.propertyName)) {
                     portgroupKey = (String)pv.value;
                     break;
                  }
               }

               networksByPortgroupKey.put(portgroupKey, mor);
            } else if (OpaqueNetwork.class.getSimpleName().equals(mor.getType())) {
               String opaqueNetworkId = null;
               String opaqueNetworkType = null;

               for (PropertyValue pv : sourceNetworkItem.properties) {
                  if (OPAQUE_NETWORK_ID_PROPERTY.equals(pv.propertyName)) {
                     opaqueNetworkId = (String)pv.value;
                  } else if (OPAQUE_NETWORK_TYPE_PROPERTY.equals(pv.propertyName)) {
                     opaqueNetworkType = (String)pv.value;
                  }
               }

               // The key is built with the same NetworkSelectorUtil helper that
               // getAdaptersDataForVms applies to adapter backings, so both sides must produce
               // identical strings for the lookup to succeed.
               networksByPortgroupKey.put(
                     NetworkSelectorUtil.getOpaqueNetworkKey(opaqueNetworkId, opaqueNetworkType),
                     mor);
            }
         }
      }
   }

   /**
    * Builds one match entry per Ethernet adapter of each VM, recording the VM, the adapter and the
    * adapter's source network reference.
    */
   private final List<NetworkAdapterNetworkMatch> getAdaptersDataForVms(
         ManagedObjectReference[] vmRefs,
         Map<String, ManagedObjectReference> networksByPortgroupKey) throws Exception {
      // Load vm adapter and source network data
      QuerySpec sourceAdaptersQuerySpec =
            QueryUtil.buildQuerySpec(vmRefs, new String[] { VM_DEVICES_PROPERTY });
      // Failures propagate to the caller, as in populateSourceNetworkData.
      ResultSet resultSet = QueryUtil.getData(_dataService, sourceAdaptersQuerySpec);

      List<NetworkAdapterNetworkMatch> matches = new ArrayList<NetworkAdapterNetworkMatch>();
      for (ResultItem vmItem : resultSet.items) {

         // Only one property was requested, so only the first property value is inspected. A VM
         // whose device list is missing or of another type contributes no entries.
         if (!ArrayUtil.isNullOrEmpty(vmItem.properties) &&
               vmItem.properties[0] != null &&
               vmItem.properties[0].value instanceof VirtualDevice[]) {

            VirtualDevice[] virtualDevices = ((VirtualDevice[]) vmItem.properties[0].value);
            for (VirtualDevice vmDevice : virtualDevices) {
               // Devices other than Ethernet cards are ignored.
               if (vmDevice instanceof VirtualEthernetCard) {

                  NetworkAdapterNetworkMatch match = new NetworkAdapterNetworkMatch();
                  match.sourceAdapter = (VirtualEthernetCard) vmDevice;
                  match.sourceVm = (ManagedObjectReference) vmItem.resourceObject;

                  VirtualDevice.BackingInfo backing = vmDevice.backing;
                  // Standard network backings name the network reference directly. Opaque and
                  // distributed port backings are resolved through networksByPortgroupKey. Any
                  // other backing leaves sourceNetwork null, yet the adapter is still listed.
                  if (backing instanceof VirtualEthernetCard.NetworkBackingInfo) {
                     ManagedObjectReference sourceNetwork =
                        ((VirtualEthernetCard.NetworkBackingInfo) backing).network;
                     match.sourceNetwork = sourceNetwork;
                  } else if (backing instanceof VirtualEthernetCard.OpaqueNetworkBackingInfo) {
                     String opaqueNetKey = NetworkSelectorUtil.getOpaqueNetworkKey(
                           (VirtualEthernetCard.OpaqueNetworkBackingInfo) backing);
                     // Yields null when the opaque network was not among the VM's related networks
                     // returned earlier.
                     match.sourceNetwork = networksByPortgroupKey.get(opaqueNetKey);
                  } else if (backing instanceof VirtualEthernetCard.DistributedVirtualPortBackingInfo) {
                     String portgroupKey =
                        ((VirtualEthernetCard.DistributedVirtualPortBackingInfo) backing).
                        port.portgroupKey;
                     match.sourceNetwork = networksByPortgroupKey.get(portgroupKey);
                  }

                  // Added regardless of whether a source network was resolved, so callers see
                  // every adapter.
                  matches.add(match);
               }
            }
         }
      }

      return matches;
   }

   /**
    * Copies onto each adapter entry the chosen destination network together with its name, port
    * group key, switch UUID and opaque id and type.
    */
   private final void populateDestinationNetworkData(
         Map<ManagedObjectReference, ManagedObjectReference> destinationNetworkBySource,
         List<NetworkAdapterNetworkMatch> matches) throws Exception {

      // Sources without a destination map to null. Those nulls are removed so the property request
      // names only real networks.
      List<?> destinationNetworksList = new ArrayList<Object>(destinationNetworkBySource.values());
      destinationNetworksList.removeAll(Collections.singleton(null));
      Object[] destinationNetworks = destinationNetworksList.toArray();

      // With no destination networks at all, every match keeps null destination fields.
      if (ArrayUtil.isNullOrEmpty(destinationNetworks)) {
         return;
      }

      // One request for five properties across all destinations. Each network answers only the
      // properties of its own kind, and a failure here propagates.
      PropertyValue[] destinationNetworkProperties =
            QueryUtil.getProperties(_dataService, destinationNetworks,
                  new String[] {
                     NETWORK_NAME_PROPERTY, DVPG_KEY_PROPERTY, DVPG_DVS_UUID_PROPERTY,
                     OPAQUE_NETWORK_ID_PROPERTY, OPAQUE_NETWORK_TYPE_PROPERTY
                  });

      // These locals are overwritten on each pass of the loop; only the per-property maps carry
      // results onward.
      String networkName = null;
      String portgroupKey = null;
      String switchUuid = null;
      String opaqueId = null;
      String opaqueType = null;
      ManagedObjectReference destinationNetwork = null;

      Map<ManagedObjectReference, String> networkNamesByNetworkRef =
            new HashMap<ManagedObjectReference, String>(destinationNetworks.length);
      Map<ManagedObjectReference, String> portgroupKeysByNetworkRef =
            new HashMap<ManagedObjectReference, String>(destinationNetworks.length);
      Map<ManagedObjectReference, String> switchUuidsByNetworkRef =
            new HashMap<ManagedObjectReference, String>(destinationNetworks.length);
      Map<ManagedObjectReference, String> opaqueIdsByNetworkRef =
            new HashMap<ManagedObjectReference, String>(destinationNetworks.length);
      Map<ManagedObjectReference, String> opaqueTypesByNetworkRef =
            new HashMap<ManagedObjectReference, String>(destinationNetworks.length);
      for (PropertyValue propertyValue : destinationNetworkProperties) {
         // Skips any value that is not a String or whose resource is not a managed object
         // reference, so a property with a null value is simply absent from its map.
         if (propertyValue == null ||
               !(propertyValue.value instanceof String) ||
               !(propertyValue.resourceObject instanceof ManagedObjectReference)) {
            _logger.debug("Could not parse data results for some destination network.");
            continue;
         }

         destinationNetwork = (ManagedObjectReference)propertyValue.resourceObject;
         if (NETWORK_NAME_PROPERTY.equals(propertyValue.propertyName)) {
            networkName = (String)propertyValue.value;
            networkNamesByNetworkRef.put(destinationNetwork, networkName);

         } else if (DVPG_KEY_PROPERTY.equals(propertyValue.propertyName)) {
            portgroupKey = (String)propertyValue.value;
            portgroupKeysByNetworkRef.put(destinationNetwork, portgroupKey);

         } else if (DVPG_DVS_UUID_PROPERTY.equals(propertyValue.propertyName)) {
            switchUuid = (String)propertyValue.value;
            switchUuidsByNetworkRef.put(destinationNetwork, switchUuid);

         } else if (OPAQUE_NETWORK_ID_PROPERTY.equals(propertyValue.propertyName)) {
            opaqueId = (String)propertyValue.value;
            opaqueIdsByNetworkRef.put(destinationNetwork, opaqueId);
         } else if (OPAQUE_NETWORK_TYPE_PROPERTY.equals(propertyValue.propertyName)) {
            opaqueType = (String)propertyValue.value;
            opaqueTypesByNetworkRef.put(destinationNetwork, opaqueType);
         }
      }

      // An adapter without a resolved source network gets null for every destination field,
      // because the lookups below then miss.
      for (NetworkAdapterNetworkMatch match : matches) {
         match.destinationNetwork =
            destinationNetworkBySource.get(match.sourceNetwork);
         match.destinationNetworkName =
            networkNamesByNetworkRef.get(match.destinationNetwork);
         match.destinationPortgroupKey =
            portgroupKeysByNetworkRef.get(match.destinationNetwork);
         match.destinationSwitchUuid =
            switchUuidsByNetworkRef.get(match.destinationNetwork);

         match.destinationOpaqueId =
                 opaqueIdsByNetworkRef.get(match.destinationNetwork);

         match.destinationOpaqueType =
                 opaqueTypesByNetworkRef.get(match.destinationNetwork);
      }
   }

   /**
    * Matches each source network to a network under destination by name, after collecting the
    * destination's networks through the normal filtered path.
    */
   private NetworkSelectorNetworkMatch[] getDestinationNetworksByContextInternal(
         ManagedObjectReference destination, Object[] sources) throws Exception {
      // The spec sets no count, text or field filter, so every standard network, opaque network
      // and non-uplink port group under destination is loaded. The uplink flag is left unset.
      NetworkSelectorFilterSpec filterSpec = new NetworkSelectorFilterSpec();
      filterSpec.includeStandardNetworks = true;
      filterSpec.includeOpaqueNetworks = true;
      filterSpec.includeDistributedPortGroups = true;

      NetworkSelectorResult destinationData =
            getNetworkSelectorFilteredNetworksInternal(destination, filterSpec);
      // The index is keyed by name, so destination networks that share a name end up in one list
      // in query order.
      NetworkMatchFactory networkMatchFactory =
            new NetworkMatchFactory(destinationData.networks);

      // Sources get basic data only, because matching needs just the name and the reference.
      NetworkSelectorPortgroupData[] sourceData =
            getNetworkSelectorFilteredNetworksByRefs(sources, false);

      Collection<NetworkSelectorNetworkMatch> networkMatches =
                                                new ArrayList<NetworkSelectorNetworkMatch>();
      // Produces exactly one match per source record, in the order standard, opaque, port group.
      for (NetworkSelectorPortgroupData data : sourceData) {
         networkMatches.add(networkMatchFactory.newNetworkMatch(data));
      }

      return networkMatches.toArray(new NetworkSelectorNetworkMatch[networkMatches.size()]);
   }

   /**
    * Gets networks data for specified network references. It retrieves info only for the
    * references specified in {@code networkRefs}.
    */
   private NetworkSelectorPortgroupData[] getNetworkSelectorFilteredNetworksByRefs(
         Object[] networkRefs, boolean advancedData) throws Exception {
      // Fetches data only for the given references, with no filter constraint. References that are
      // not standard networks, opaque networks or port groups are dropped.
      long startTimeMs = System.currentTimeMillis();

      ManagedObjectReference[] standardNetworkRefs = NetworkSelectorUtil.getMorsOfType(
            networkRefs, Network.class.getSimpleName());
      ManagedObjectReference[] opaqueNetworkRefs = NetworkSelectorUtil.getMorsOfType(
            networkRefs, OpaqueNetwork.class.getSimpleName());
      ManagedObjectReference[] distributedPortGroupRefs =
            NetworkSelectorUtil.getMorsOfType(networkRefs,
                                       DistributedVirtualPortgroup.class.getSimpleName());

      Collection<NetworkSelectorPortgroupData> rawStandardNetworks =
            retrieveStandardNetworkProperties(standardNetworkRefs, advancedData);
      NetworkSelectorPortgroupData[] standardNetworks = rawStandardNetworks.
            toArray(new NetworkSelectorPortgroupData[rawStandardNetworks.size()]);

      Collection<NetworkSelectorPortgroupData> rawOpaqueNetworks =
            retrieveOpaqueNetworkProperties(opaqueNetworkRefs, advancedData, false);
      NetworkSelectorPortgroupData[] opaqueNetworks = rawOpaqueNetworks.
            toArray(new NetworkSelectorPortgroupData[rawOpaqueNetworks.size()]);

      Collection<NetworkSelectorPortgroupData> rawDistributedPortGroups =
            retrieveDistributedPortGroupPropertiesInChunks(distributedPortGroupRefs, CHUNK_SIZE,
                  null, null, true, advancedData);
      NetworkSelectorPortgroupData[] distributedPortGroups = rawDistributedPortGroups.
            toArray(new NetworkSelectorPortgroupData[rawDistributedPortGroups.size()]);

      // combine standard, opaque and distributed networks
      NetworkSelectorPortgroupData[] result = new NetworkSelectorPortgroupData[
            standardNetworks.length + opaqueNetworks.length + distributedPortGroups.length];
      System.arraycopy(standardNetworks, 0, result, 0, standardNetworks.length);
      System.arraycopy(opaqueNetworks, 0, result, standardNetworks.length, opaqueNetworks.length);
      System.arraycopy(distributedPortGroups, 0, result,
         standardNetworks.length + opaqueNetworks.length, distributedPortGroups.length);

      // Each record is marked with the data level actually fetched.
      for (NetworkSelectorPortgroupData item :result) {
         item.isExtendedData = advancedData;
      }

      if (_logger.isDebugEnabled()) {
         long stopTimeMs = System.currentTimeMillis();
         long durationMs = stopTimeMs - startTimeMs;
         double durationS = durationMs / 1000.0;

         _logger.debug(String.format("Retrieved in %.3fs (networks %d)",
               durationS, result.length));
      }

      return result;
   }

   /**
    * Returns the references from 'networkRefs' that are related to 'target'. When
    * 'includeInaccessibleNetworks' is set, the remaining references are appended.
    */
   private Object[] getRelatedNetworksByRefs(Object target, Object[] networkRefs,
         boolean includeInaccessibleNetworks) {
      // Related references come first in query order; when requested, the unrelated ones are
      // appended after them.
      ArrayList<Object> resultNetworkRefs = new ArrayList<Object>();

      Constraint allNetworksConstraint = NetworkSelectorUtil.createConstraintForAllNetworks(target);
      Constraint searchedNetworksConstraint = NetworkSelectorUtil.createConstraintForNetworks(networkRefs);

      // The AND keeps only references that are both among networkRefs and among the networks under
      // target.
      CompositeConstraint compositeConstraint = QueryUtil.
            createCompositeConstraint(
               new Constraint[] {
                  allNetworksConstraint, searchedNetworksConstraint }, Conjoiner.AND);

      QuerySpec querySpec = NetworkSelectorUtil.createEmptyQuerySpecForConstraint(compositeConstraint);

      ResultSet resultSet = null;
      // A failed query is logged and treated as returning nothing. With
      // includeInaccessibleNetworks false the result is then empty, and with it true every
      // reference passed in is returned.
      try {
         resultSet = QueryUtil.getData(_dataService, querySpec);
      } catch (Exception e) {
         _logger.error("Data retrieval of network references failed: " + e.getMessage());
      }

      // Set of related references, used for membership checks when unrelated ones are appended.
      Set<ManagedObjectReference> networkSet = new HashSet<ManagedObjectReference>();
      if (resultSet != null && resultSet.items != null) {
         for (ResultItem resultItem : resultSet.items) {
            if (resultItem != null && resultItem.resourceObject instanceof ManagedObjectReference) {
               resultNetworkRefs.add(resultItem.resourceObject);
               networkSet.add((ManagedObjectReference) resultItem.resourceObject);
            }
         }
      }

      if (includeInaccessibleNetworks && !ArrayUtil.isNullOrEmpty(networkRefs)) {
         for (Object networkRef : networkRefs) {
            // Entries that are not managed object references are never appended, and related
            // references are not appended twice.
            if (networkRef instanceof ManagedObjectReference &&
               !networkSet.contains(networkRef)) {
               resultNetworkRefs.add(networkRef);
            }
         }
      }

      return resultNetworkRefs.toArray(new Object[resultNetworkRefs.size()]);
   }

   /**
    * Lists the port groups to fetch, distributed ones before uplink ones, each group in set
    * iteration order.
    */
   private ManagedObjectReference[] getPortGroupRefs(NetworkSelectorFilterSpec filterSpec,
         Set<ManagedObjectReference> distributedPortGroupsSet,
         Set<ManagedObjectReference> uplinkPortGroupsSet) {

      LinkedList<ManagedObjectReference> portGroupRefs = new LinkedList<ManagedObjectReference>();

      if (filterSpec.includeDistributedPortGroups) {
         portGroupRefs.addAll(distributedPortGroupsSet);
      }

      if (filterSpec.includeUplinkPortGroups) {
         portGroupRefs.addAll(uplinkPortGroupsSet);
      }

      return portGroupRefs.toArray(new ManagedObjectReference[portGroupRefs.size()]);
   }

   private QuerySpec buildQuerySpecForNetworks(Object target,
         NetworkSelectorFilterSpec filterSpec) {

      Constraint identifyingConstraint = buildNetworkIdentificationConstraint(target, filterSpec);

      // A text filter takes precedence: when filterText and filteredFields are both set,
      // fieldFilterSpecs is ignored.
      Constraint filteringConstraint = null;
      if (filterSpec.filterText != null && filterSpec.filteredFields != null) {
         filteringConstraint = buildTextFilterConstraint(filterSpec);
      } else if (!ArrayUtil.isNullOrEmpty(filterSpec.fieldFilterSpecs)) {
         filteringConstraint = buildFieldFilterConstraint(filterSpec.fieldFilterSpecs);
      }

      Constraint finalConstraint;
      if (filteringConstraint != null) {
         // Both parts must hold, so a network has to be of a requested kind under target and also
         // pass the filter.
         finalConstraint = QueryUtil.combineIntoSingleConstraint(
               new Constraint[] { identifyingConstraint, filteringConstraint },
               Conjoiner.AND);
      } else {
         finalConstraint = identifyingConstraint;
      }

      QuerySpec networksQuerySpec = NetworkSelectorUtil.createPortgroupTypeQuerySpec(finalConstraint);
      // A null result spec, returned when no count is set, leaves the query without paging or
      // ordering.
      networksQuerySpec.resultSpec = buildResultSpec(filterSpec);

      return networksQuerySpec;
   }

   /**
    * Selects every network of the requested kinds under target, then removes the pre-fetched and
    * explicitly excluded networks.
    */
   private Constraint buildNetworkIdentificationConstraint(Object target,
         NetworkSelectorFilterSpec filterSpec) {

      // We select all networks of the required types from 'target' and except the networks
      // that we already fetched or the ones specified for exclusion.
      ArrayList<Constraint> constraints = new ArrayList<Constraint>();

      if (filterSpec.includeStandardNetworks) {
         Constraint standardNetworksConstraint =
               NetworkSelectorUtil.createConstraintForStandardNetworks(target);
         constraints.add(standardNetworksConstraint);
      }
      if (filterSpec.includeOpaqueNetworks) {
         Constraint opaqueNetworksConstraint =
               NetworkSelectorUtil.createConstraintForOpaqueNetworks(target);
         constraints.add(opaqueNetworksConstraint);
      }

      // When both port group flags are set, one unrestricted port group constraint covers both
      // kinds. Otherwise the uplink-restricted variants select only the requested kind.
      if (filterSpec.includeDistributedPortGroups &&
          filterSpec.includeUplinkPortGroups) {
         Constraint portGroupsConstraint =
               NetworkSelectorUtil.createConstraintForDistributedPortGroups(target);
         constraints.add(portGroupsConstraint);
      } else {
         if (filterSpec.includeDistributedPortGroups) {
            Constraint nonUplinkPortGroupsConstraint =
                  NetworkSelectorUtil.createConstraintForDistributedPortGroups(target, false);
            constraints.add(nonUplinkPortGroupsConstraint);
         }
         if (filterSpec.includeUplinkPortGroups) {
            Constraint uplinkPortGroupsConstraint =
                  NetworkSelectorUtil.createConstraintForDistributedPortGroups(target, true);
            constraints.add(uplinkPortGroupsConstraint);
         }
      }

      // An OR over the kinds, so a network matches if it belongs to any requested kind.
      Constraint compositeConstraint = QueryUtil.combineIntoSingleConstraint(
            constraints.toArray(new Constraint[constraints.size()]), Conjoiner.OR);

      // filterSpec.networks is excluded whenever it is non-empty, even when networksCount was null
      // and the networks were not pre-fetched.
      int preFetchedNetCount = (filterSpec.networks == null ? 0 : filterSpec.networks.length);
      int networksToOmitCount = (filterSpec.networksToExclude == null ?
            0 : filterSpec.networksToExclude.length);

      // both pre-fetched networks and networks to omit are excluded
      int networksToExcludeCount = preFetchedNetCount + networksToOmitCount;

      // For example, 3 pre-fetched and 2 excluded networks give an array of 5: the pre-fetched
      // ones at positions 0 to 2 and the excluded ones at 3 and 4.
      if (networksToExcludeCount > 0) {
         // remove the excluded networks from the main query constraint
         ManagedObjectReference[] networksToExclude =
               new ManagedObjectReference[networksToExcludeCount];

         if (preFetchedNetCount > 0) {
            System.arraycopy(filterSpec.networks, 0, networksToExclude, 0, preFetchedNetCount);
         }
         if (networksToOmitCount > 0) {
            System.arraycopy(filterSpec.networksToExclude, 0,
                           networksToExclude, preFetchedNetCount, networksToOmitCount);
         }

         Constraint requiredNetworksConstraint =
               NetworkSelectorUtil.createConstraintForNetworks(networksToExclude);

         // EXCEPT removes the listed networks from everything the kind constraints matched.
         compositeConstraint = QueryUtil.combineIntoSingleConstraint(
               new Constraint[] {compositeConstraint, requiredNetworksConstraint },
               Conjoiner.EXCEPT);
      }

      return compositeConstraint;
   }

   /**
    * The same filterText is matched against each named field, and a network passes if any field
    * matches. The name field applies to every network kind, while dvsName applies only to port
    * groups.
    */
   private Constraint buildTextFilterConstraint(NetworkSelectorFilterSpec filterSpec) {
      Constraint[] filterConstraints = new Constraint[filterSpec.filteredFields.length];

      for (int i = 0; i < filterSpec.filteredFields.length; i++) {
         if (NETWORK_NAME_UI_FIELD.equals(filterSpec.filteredFields[i])) {
            filterConstraints[i] = QueryUtil.createPropertyConstraint(ANY_NETWORK_TYPE,
                  NAME_PROPERTY, com.vmware.vise.data.query.Comparator.TEXTUALLY_MATCHES,
                  filterSpec.filterText);
         } else if (PORTGROUP_DVSNAME_UI_FIELD.equals(filterSpec.filteredFields[i])) {
            filterConstraints[i] = QueryUtil.createPropertyConstraint(DistributedVirtualPortgroup
                  .class.getSimpleName(),
                  PORTGROUP_DVS_NAME_PROPERTY, com.vmware.vise.data.query.Comparator.TEXTUALLY_MATCHES,
                  filterSpec.filterText);
         }
      }

      Constraint combinedFilteringConstraint =
         QueryUtil.combineIntoSingleConstraint(filterConstraints, Conjoiner.OR);

      return combinedFilteringConstraint;
   }

   /**
    * Unlike the text filter, these field filters are combined with AND, so a network must match
    * every supported field, each with its own text.
    */
   private Constraint buildFieldFilterConstraint(
         NetworkSelectorFilterSpec.FieldFilterSpec[] fieldFilterSpecs) {
      List<Constraint> filterConstraints = new ArrayList<Constraint>();

      for (NetworkSelectorFilterSpec.FieldFilterSpec fieldFilterSpec : fieldFilterSpecs) {
         if (NETWORK_NAME_UI_FIELD.equals(fieldFilterSpec.filterField)) {
            filterConstraints.add(QueryUtil.createPropertyConstraint(ANY_NETWORK_TYPE,
                  NAME_PROPERTY, com.vmware.vise.data.query.Comparator.TEXTUALLY_MATCHES,
                  fieldFilterSpec.filterText));
         } else if (PORTGROUP_DVSNAME_UI_FIELD.equals(fieldFilterSpec.filterField)) {
            filterConstraints.add(QueryUtil.createPropertyConstraint(
                  DistributedVirtualPortgroup.class.getSimpleName(), PORTGROUP_DVS_NAME_PROPERTY,
                  com.vmware.vise.data.query.Comparator.TEXTUALLY_MATCHES,
                  fieldFilterSpec.filterText));
         } else {
            // Unsupported field - no filter constraint is added
            _logger.error("Unsupported filter field.");
         }
      }

      Constraint combinedFilteringConstraint =
         QueryUtil.createCompositeConstraint(filterConstraints.
               toArray(new Constraint[filterConstraints.size()]), Conjoiner.AND);

      return combinedFilteringConstraint;
   }

   private ResultSpec buildResultSpec(NetworkSelectorFilterSpec filterSpec) {
      // A null or zero count means no paging, and offset and order are then ignored as well.
      if (filterSpec.networksCount == null || filterSpec.networksCount == 0) {
         return null;
      }

      ResultSpec resultSpec = new ResultSpec();

      // For example, a count of 15 with offset 30 asks the service for at most 15 items starting
      // at offset 30.
      resultSpec.maxResultCount = filterSpec.networksCount;
      resultSpec.offset = filterSpec.offset;
      if (filterSpec.order != null) {
         resultSpec.order = new OrderingCriteria();
         resultSpec.order.orderingProperties = filterSpec.order;
      }

      return resultSpec;
   }

   /**
    * Runs the network query and swallows any failure, returning null so the caller falls back to
    * the pre-fetched networks only.
    */
   private ResultSet requestNetworks(QuerySpec networksQuerySpec) {
      long startTimeNs = System.nanoTime();

      ResultSet networks = null;
      try {
         networks = QueryUtil.getData(_dataService, networksQuerySpec);
      } catch (Exception e) {
         _logger.error("Data retrieval of related ntworks failed.", e);
      }

      if (_logger.isDebugEnabled()) {
         long stopTimeNs = System.nanoTime();
         long durationNs = stopTimeNs - startTimeNs;
         double durationS = durationNs / 1000000000.0;

         int netCount = networks == null || networks.items == null ? 0 : networks.items.length;
         _logger.debug(
               String.format("requestNetworks() - %.3fs - %d networks.",
               durationS, netCount));
      }

      return networks;
   }

   /**
    * Handles three cases of the pool key. A missing or empty key counts as associated.
    * NRP_NOT_ASSOCIATED counts as not associated. Any other key is looked up among the switch's
    * pools, setting the flag and pool name only on a match and leaving both untouched otherwise.
    */
   private void populateNetworkResoucePoolData(NetworkSelectorPortgroupData ns,
                     NetworkSelectorDvsData dvsData, String networkResourcePoolKey) {
      if (networkResourcePoolKey != null && !networkResourcePoolKey.isEmpty()) {
         if (networkResourcePoolKey.equals(NRP_NOT_ASSOCIATED)) {
            ns.isNetworkResourcePoolAssociated = false;
         } else if (dvsData != null && !ArrayUtil.isNullOrEmpty(dvsData.networkResourcePool)) {
            for (NetworkResourcePool nrp : dvsData.networkResourcePool) {
               if (nrp != null && nrp.key != null && nrp.key.equals(networkResourcePoolKey)) {
                  ns.isNetworkResourcePoolAssociated = true;
                  ns.networkResourcePoolName = nrp.name;
                  break;
               }
            }
         }
      } else {
         ns.isNetworkResourcePoolAssociated = true;
      }
   }

   /**
    * Sorts port groups into distributed and uplink sets using the Boolean isUplinkPortgroup value
    * carried on the query's result items. Either set may be null, in which case that kind is
    * simply not collected.
    */
   private void populatePortGroupSets(Set<ManagedObjectReference> distributedPortGroupsSet,
                              Set<ManagedObjectReference> uplinkPortGroupsSet,
                              ResultItem[] resultItems) {
      if (!ArrayUtil.isNullOrEmpty(resultItems)) {
         for (ResultItem ri : resultItems) {
            if (ri.resourceObject instanceof ManagedObjectReference) {
               ManagedObjectReference mor = (ManagedObjectReference) ri.resourceObject;
               // Only port group references that carry properties are inspected; standard and
               // opaque networks are skipped.
               if (ManagedObjectUtil.isOfType(mor, DistributedVirtualPortgroup.class)
                     && !ArrayUtil.isNullOrEmpty(ri.properties)) {
                  for (PropertyValue pv : ri.properties) {
                     if (pv.propertyName.equals("isUplinkPortgroup")
                           && pv.value instanceof java.lang.Boolean) {

                        // distributed or uplink port group
                        Boolean isUplink = (java.lang.Boolean) pv.value;
                        if (!isUplink && distributedPortGroupsSet != null) {
                           distributedPortGroupsSet.add(mor);

                        } else if (isUplink && uplinkPortGroupsSet != null) {
                           uplinkPortGroupsSet.add(mor);
                        }
                     }
                  }
               }
            }
         }
      }
   }

   /**
    * Reads port group properties in chunks and merges them into one record per port group. Switch
    * data is shared across all chunks through dvsMap.
    */
   private Collection<NetworkSelectorPortgroupData> retrieveDistributedPortGroupPropertiesInChunks(
      ManagedObjectReference[] portgroups, int chunkSize,
      Set<ManagedObjectReference> distributedPortGroupsSet,
      Set<ManagedObjectReference> uplinkPortGroupsSet,
      boolean retrieveIsUplinkProperty,
      boolean includeExtendedProperties) {
      // Also guards against a non-positive chunk size, which would otherwise give a zero or
      // negative chunk count.
      if (ArrayUtil.isNullOrEmpty(portgroups) || chunkSize <= 0) {
         return Collections.emptyList();
      }

      // These maps outlive a single chunk, so a switch fetched for one chunk is reused by later
      // chunks without a second request.
      Map<ManagedObjectReference, NetworkSelectorPortgroupData> portGroupsMap = new HashMap<ManagedObjectReference, NetworkSelectorPortgroupData>();
      Map<ManagedObjectReference, NetworkSelectorDvsData> dvsMap = new HashMap<ManagedObjectReference, NetworkSelectorDvsData>();
      Map<ManagedObjectReference, ManagedObjectReference> pgToDvsMap = new HashMap<ManagedObjectReference, ManagedObjectReference>();

      // For 8193 port groups and a chunk size of 4096, ceil gives 3 chunks: two of 4096 and a last
      // one of 1.
      int numberOfChunks = (int) Math.ceil((double) portgroups.length / chunkSize);

      for (int i = 0; i < numberOfChunks; i++) {
         ManagedObjectReference[] mors = null;
         // Full chunks cover chunkSize references; the last chunk runs to the end of the array, so
         // no reference is lost to rounding.
         if (i < numberOfChunks - 1) {
            mors = Arrays.copyOfRange(portgroups, chunkSize * i, chunkSize * i + chunkSize);
         } else {
            mors = Arrays.copyOfRange(portgroups, chunkSize * i, portgroups.length);
         }

         PropertyValue[] propertyValues = null;
         try {
            String[] propertyNames;
            Collection<String> properties = new ArrayList<String>();

            properties.add(NAME_PROPERTY);
            if (retrieveIsUplinkProperty) {
               properties.add("isUplinkPortgroup");
            }

            // Extended mode requests the switch reference and configuration, and the switch name
            // is then taken from the switch. Basic mode reads the port group's own dvsName
            // instead.
            if (includeExtendedProperties) {
               properties.add(DVS_PROPERTY);
               properties.add(VM_LENGTH_PROPERTY);
               properties.add(DEFAULT_PORT_CONFIG_PROPERTY);
               properties.add(NUM_PORTS_PROPERTY);
               properties.add(TYPE_PROPERTY);
            } else {
               properties.add(PORTGROUP_DVS_NAME_PROPERTY);
            }
            propertyNames = properties.toArray(new String[properties.size()]);

            propertyValues = QueryUtil.getProperties(_dataService, mors, propertyNames);
         } catch (Exception e) {
            // A failed chunk is logged and leaves propertyValues null. Both update helpers do
            // nothing for null input, so the remaining chunks still run.
            _logger.error("Retrieval of distributed network properties failed.", e);
         }

         // Switch data must be loaded before port group records are built, because the port config
         // parsing needs switch uplinks, resource pools and private VLAN entries.
         updateDvsMap(propertyValues, dvsMap);
         updatePortGroupsMap(propertyValues, portGroupsMap, dvsMap,
                     distributedPortGroupsSet, uplinkPortGroupsSet, pgToDvsMap);
      }

      // Values come back in hash-map order; callers that need a particular order sort them
      // afterwards.
      return portGroupsMap.values();
   }

   private void updatePortGroupsMap(PropertyValue[] properties,
                     Map<ManagedObjectReference, NetworkSelectorPortgroupData> portGroupsMap,
                     Map<ManagedObjectReference, NetworkSelectorDvsData> dvsMap,
                     Set<ManagedObjectReference> distributedPortGroupsSet,
                     Set<ManagedObjectReference> uplinkPortGroupsSet,
                     Map<ManagedObjectReference, ManagedObjectReference> pgToDvsMap) {
      // The port group to switch links for the whole chunk are recorded before the loop, so switch
      // data is available whatever order the property values arrive in.
      populatePgToDvsMap(properties, pgToDvsMap);

      if (!ArrayUtil.isNullOrEmpty(properties)) {
         for (PropertyValue pv : properties) {
            ManagedObjectReference pgRef = (ManagedObjectReference) pv.resourceObject;

            // Property values arrive one per property, so the record is created on first sight of
            // a port group and then filled in over several passes.
            NetworkSelectorPortgroupData networkData = portGroupsMap.get(pgRef);
            if (networkData == null) {
               networkData = new NetworkSelectorPortgroupData();
               networkData.networkRef = pgRef;
               portGroupsMap.put(pgRef, networkData);
            }

            // Set the uplink flag from the given sets; without them it comes from
            // the isUplinkPortgroup property.
            if (distributedPortGroupsSet != null &&
                  distributedPortGroupsSet.contains(pgRef)) {
               networkData.isUplink = false;
            } else if (uplinkPortGroupsSet != null &&
                  uplinkPortGroupsSet.contains(pgRef)) {
               networkData.isUplink = true;
            }

            // In basic mode no switch references are requested, so this lookup finds nothing and
            // dvsName comes from the port group's own property instead.
            ManagedObjectReference dvsRef = pgToDvsMap.get(pgRef);
            NetworkSelectorDvsData dvsData = dvsMap.get(dvsRef);
            if (dvsData != null) {
               networkData.dvsName = dvsData.name;
            }

            if (pv.propertyName.equals(NAME_PROPERTY) && pv.value instanceof String) {
               networkData.name = (String) pv.value;

            } else if (pv.propertyName.equals(VM_LENGTH_PROPERTY) && pv.value != null) {
               // Parses the value's string form, so both numeric and text values are accepted
               // here.
               networkData.vmCount = Integer.parseInt(pv.value.toString());

            } else if (pv.propertyName.equals(PORTGROUP_DVS_NAME_PROPERTY) && pv.value instanceof String) {
               // field for filtering
               networkData.dvsName = (String) pv.value;

            } else if (pv.propertyName.equals(NUM_PORTS_PROPERTY) && pv.value instanceof Integer) {
               networkData.portCount = (Integer) pv.value;

            } else if (pv.propertyName.equals(TYPE_PROPERTY) && pv.value instanceof String) {
               networkData.type = (String) pv.value;

            } else if (pv.propertyName.equals(IP_POOL_NAME_PROPERTY) && pv.value instanceof String) {
               networkData.ipPoolName = (String) pv.value;

            } else if (pv.propertyName.equals(DEFAULT_PORT_CONFIG_PROPERTY) &&
                  pv.value instanceof DistributedVirtualPort.Setting) {
               // dvsData may be null when the switch could not be fetched. The helpers then leave
               // switch-dependent fields such as unused uplinks and the private VLAN primary id
               // unset.
               populatePortConfigSettings(networkData, (DistributedVirtualPort.Setting) pv.value,
                     dvsData);

            } else if (pv.propertyName.equals("isUplinkPortgroup") &&
                        pv.value instanceof java.lang.Boolean) {
               networkData.isUplink = (java.lang.Boolean)pv.value;
            }
         }
      }
   }

   /**
    * Copies a port group's default port settings onto its record. Security, teaming, monitoring,
    * blocking and VLAN data need the VmwarePortConfigPolicy subtype, while traffic shaping and the
    * resource pool are read from any setting.
    */
   private void populatePortConfigSettings(NetworkSelectorPortgroupData networkData,
                           DistributedVirtualPort.Setting portSetting, NetworkSelectorDvsData dvsData) {
      if (portSetting == null || networkData == null) {
         return;
      }

      // General
      VmwareDistributedVirtualSwitch.VmwarePortConfigPolicy vmwarePolicy = null;
      if (portSetting instanceof VmwareDistributedVirtualSwitch.VmwarePortConfigPolicy) {
         vmwarePolicy = (VmwareDistributedVirtualSwitch.VmwarePortConfigPolicy) portSetting;
      }

      // Get security policy data
      if (vmwarePolicy != null) {
         // Each policy value is copied only when present, so absent values leave the record's
         // defaults.
         if (vmwarePolicy.securityPolicy != null) {
            if (vmwarePolicy.securityPolicy.allowPromiscuous != null) {
               networkData.securityAllowPromiscuous =
                  vmwarePolicy.securityPolicy.allowPromiscuous.value;
            }
            if (vmwarePolicy.securityPolicy.macChanges != null) {
               networkData.securityMacChanges =
                  vmwarePolicy.securityPolicy.macChanges.value;
            }
            if (vmwarePolicy.securityPolicy.forgedTransmits != null) {
               networkData.securityForgedTransmits =
                  vmwarePolicy.securityPolicy.forgedTransmits.value;
            }
         }

         // Get uplink teaming and failover policy data
         if (vmwarePolicy.uplinkTeamingPolicy != null) {
            if (vmwarePolicy.uplinkTeamingPolicy.policy != null) {
               networkData.failoverLoadBalancing =
                           vmwarePolicy.uplinkTeamingPolicy.policy.value;
            }

            if (vmwarePolicy.uplinkTeamingPolicy.failureCriteria != null) {
               networkData.failoverFailureDetection =
                           vmwarePolicy.uplinkTeamingPolicy.failureCriteria.checkBeacon.value;
            }

            if (vmwarePolicy.uplinkTeamingPolicy.notifySwitches != null) {
               networkData.failoverNotifySwitches =
                           vmwarePolicy.uplinkTeamingPolicy.notifySwitches.value;
            }

            if (vmwarePolicy.uplinkTeamingPolicy.rollingOrder != null) {
               networkData.failoverFailback = vmwarePolicy.uplinkTeamingPolicy.rollingOrder.value;
            }

            if (vmwarePolicy.uplinkTeamingPolicy.uplinkPortOrder != null) {
               if (vmwarePolicy.uplinkTeamingPolicy.uplinkPortOrder.activeUplinkPort != null) {
                  networkData.failoverActiveUplinksText =
                                       NetworkSelectorUtil.convertArrayToString(
                                          vmwarePolicy.uplinkTeamingPolicy.uplinkPortOrder.
                                          activeUplinkPort, UPLINKS_DELIMITER);
               }

               if (vmwarePolicy.uplinkTeamingPolicy.uplinkPortOrder.standbyUplinkPort != null) {
                  networkData.failoverStandbyUplinksText =
                                       NetworkSelectorUtil.convertArrayToString(
                                          vmwarePolicy.uplinkTeamingPolicy.uplinkPortOrder.
                                          standbyUplinkPort, UPLINKS_DELIMITER);
               }

               // retrieve unused uplinks
               networkData.failoverUnusedUplinksText =
                     getUnusedUplinkText(dvsData, vmwarePolicy.uplinkTeamingPolicy.uplinkPortOrder);
            }
         }

         // monitoring status
         if (vmwarePolicy.ipfixEnabled != null) {
            networkData.monitoringStatus = vmwarePolicy.ipfixEnabled.value;
         }

         // Get blocking policy data
         if (vmwarePolicy.blocked != null) {
            networkData.portBlockingStatus = vmwarePolicy.blocked.value;
         }

         // Get VLAN data
         if (vmwarePolicy.vlan != null) {
            populateVlanData(networkData, dvsData, vmwarePolicy.vlan);
         }
      }

      // Get ShapingPolicy data.
      if (portSetting.inShapingPolicy != null) {
         if (portSetting.inShapingPolicy.enabled != null) {
            networkData.trafficShapingInStatus = portSetting.inShapingPolicy.enabled.value;
         }
         if (portSetting.inShapingPolicy.averageBandwidth != null) {
            networkData.trafficShapingInAvgBw = portSetting.inShapingPolicy.averageBandwidth.value;
         }
         if (portSetting.inShapingPolicy.peakBandwidth != null) {
            networkData.trafficShapingInPeakBw = portSetting.inShapingPolicy.peakBandwidth.value;
         }
         if (portSetting.inShapingPolicy.burstSize != null) {
            networkData.trafficShapingInBurstSize = portSetting.inShapingPolicy.burstSize.value;
         }
      }
      if (portSetting.outShapingPolicy != null) {
         if (portSetting.outShapingPolicy.enabled != null) {
            networkData.trafficShapingOutStatus = portSetting.outShapingPolicy.enabled.value;
         }
         if (portSetting.outShapingPolicy.averageBandwidth != null) {
            networkData.trafficShapingOutAvgBw = portSetting.outShapingPolicy.averageBandwidth.value;
         }
         if (portSetting.outShapingPolicy.peakBandwidth != null) {
            networkData.trafficShapingOutPeakBw = portSetting.outShapingPolicy.peakBandwidth.value;
         }
         if (portSetting.outShapingPolicy.burstSize != null) {
            networkData.trafficShapingOutBurstSize = portSetting.outShapingPolicy.burstSize.value;
         }
      }

      // get network resource pool data
      populateNetworkResoucePoolData(networkData,
                        dvsData, portSetting.networkResourcePoolKey == null ?
                              null : portSetting.networkResourcePoolKey.value);
   }

   /**
    * Sets vlanType and vlanId according to the subtype of the VLAN spec. Access ports show a
    * single id, trunks show formatted ranges, and private VLANs are resolved through the switch's
    * map.
    */
   private void populateVlanData(NetworkSelectorPortgroupData ns, NetworkSelectorDvsData dvsData,
         VmwareDistributedVirtualSwitch.VlanSpec vlanSpec) {
      if (vlanSpec instanceof VmwareDistributedVirtualSwitch.PvlanSpec) {
         VmwareDistributedVirtualSwitch.PvlanSpec pvlanSpec =
               (VmwareDistributedVirtualSwitch.PvlanSpec) vlanSpec;

         ns.vlanType = "privateVlan";
         // The id starts empty and stays empty unless a map entry's secondary id equals the port
         // group's pvlanId.
         ns.vlanId = "";
         if (dvsData != null && !ArrayUtil.isNullOrEmpty(dvsData.pvlanConfig)) {
            for (VmwareDistributedVirtualSwitch.PvlanMapEntry pvlanMapEntry : dvsData.pvlanConfig) {
               // The loop does not stop at a match, so the last matching entry wins. For an entry
               // with primary 100 and secondary 101 and a pvlanId of 101, vlanId becomes "100" and
               // secondaryVlanId becomes "101".
               if (pvlanMapEntry.secondaryVlanId == pvlanSpec.pvlanId) {
                  ns.vlanId = Integer.toString(pvlanMapEntry.primaryVlanId);
                  ns.secondaryVlanId = Integer.toString(pvlanMapEntry.secondaryVlanId);
                  ns.pvlanType = pvlanMapEntry.pvlanType;
               }
            }
         }

      } else if (vlanSpec instanceof VmwareDistributedVirtualSwitch.TrunkVlanSpec) {
         VmwareDistributedVirtualSwitch.TrunkVlanSpec trunkVlanSpec =
               (VmwareDistributedVirtualSwitch.TrunkVlanSpec) vlanSpec;
         ns.vlanType = "vlanTrunk";
         ns.vlanId = formatVlanTrunkRange(trunkVlanSpec.vlanId);

      } else if (vlanSpec instanceof VmwareDistributedVirtualSwitch.VlanIdSpec) {
         VmwareDistributedVirtualSwitch.VlanIdSpec vlanIdSpec =
               (VmwareDistributedVirtualSwitch.VlanIdSpec) vlanSpec;
         ns.vlanType = "vlanAccess";
         ns.vlanId = Integer.toString(vlanIdSpec.vlanId);
      }
   }

   /**
    * Renders ranges in their given order: a range whose start equals its end prints once, and
    * others print as start-end. For example, {10,10} and {20,30} give "10, 20-30".
    */
   private static String formatVlanTrunkRange(NumericRange[] vlanTrunkRange) {
      StringBuilder vlanId = new StringBuilder();

      if (!ArrayUtil.isNullOrEmpty(vlanTrunkRange)) {
         for (int i = 0; i < vlanTrunkRange.length; i++) {
            NumericRange nr = vlanTrunkRange[i];
            if (nr != null) {
               if (nr.start == nr.end) {
                  vlanId.append(nr.start);
               } else {
                  vlanId.append(nr.start);
                  vlanId.append("-");
                  vlanId.append(nr.end);
               }
            } else {
               _logger.error("Null NumericRange detected!");
            }

            // The separator goes after every entry except the last, including after an entry that
            // was null and printed nothing.
            if (i < vlanTrunkRange.length - 1) {
               vlanId.append(UPLINKS_DELIMITER);
            }
         }
      }

      return vlanId.toString();
   }

   /**
    * Returns the switch uplinks named in neither the active nor the standby list, in switch order.
    * For switch uplinks uplink1 to uplink4 with active uplink1 and standby uplink2, it gives
    * "uplink3, uplink4".
    */
   private String getUnusedUplinkText(NetworkSelectorDvsData dvsData,
         VmwareDistributedVirtualSwitch.UplinkPortOrderPolicy policy) {
      if (policy == null || dvsData == null) {
         return null;
      }

      Set<String> usedUplinks = new HashSet<String>();
      ArrayList<String> result = new ArrayList<String>();

      if (!ArrayUtil.isNullOrEmpty(policy.activeUplinkPort)) {
         for (String uplink : policy.activeUplinkPort) {
            usedUplinks.add(uplink);
         }
      }

      if (!ArrayUtil.isNullOrEmpty(policy.standbyUplinkPort)) {
         for (String uplink : policy.standbyUplinkPort) {
            usedUplinks.add(uplink);
         }
      }

      if (!ArrayUtil.isNullOrEmpty(dvsData.uplinkPortName)) {
         for (String uplink : dvsData.uplinkPortName) {
            if (!usedUplinks.contains(uplink)) {
               result.add(uplink);
            }
         }
      }

      return NetworkSelectorUtil.convertArrayToString(
               result.toArray(new String[result.size()]), UPLINKS_DELIMITER);
   }

   /**
    * Links each port group to its switch from the config.distributedVirtualSwitch values in one
    * chunk's results.
    */
   private void populatePgToDvsMap(PropertyValue[] properties,
         Map<ManagedObjectReference, ManagedObjectReference> pgToDvsMap) {
      // retrieve dvs refs
      if (!ArrayUtil.isNullOrEmpty(properties)) {
         for (PropertyValue pv : properties) {
            if (pv.propertyName.equals(DVS_PROPERTY) &&
                  pv.value instanceof ManagedObjectReference) {
               pgToDvsMap.put((ManagedObjectReference)pv.resourceObject,
                        (ManagedObjectReference)pv.value);
            }
         }
      }
   }

   /**
    * Fetches and caches data only for switches not already in dvsMap, in one request per chunk. A
    * chunk whose switches are all cached issues no request.
    */
   private void updateDvsMap(PropertyValue[] properties,
            Map<ManagedObjectReference, NetworkSelectorDvsData> dvsMap) {
      // retrieve dvs refs
      ArrayList<ManagedObjectReference> missingDvses = getRefsForMissingDvses(properties, dvsMap);
      if (!ArrayUtil.isNullOrEmpty(missingDvses)) {
         // retrieve data for missing dvses
         PropertyValue[] dvsProperties =
                  retrieveDvsProperties(missingDvses.toArray(
                           new ManagedObjectReference[missingDvses.size()]));
         if (!ArrayUtil.isNullOrEmpty(dvsProperties)) {
            for (PropertyValue pv : dvsProperties) {
               ManagedObjectReference dvsRef = (ManagedObjectReference) pv.resourceObject;

               NetworkSelectorDvsData dvsData = null;
               // The record is created on first sight of a switch and filled as its property
               // values arrive.
               if ((dvsData = dvsMap.get(dvsRef)) == null) {
                  dvsData = new NetworkSelectorDvsData();
                  dvsMap.put(dvsRef, dvsData);
               }

               if (pv.propertyName.equals(NAME_PROPERTY) &&
                     pv.value instanceof java.lang.String) {
                  dvsData.name = (java.lang.String) pv.value;
               } else if (pv.propertyName.equals(DVS_UUID_PROPERTY) &&
                     pv.value instanceof java.lang.String) {
                  dvsData.uuid = (java.lang.String) pv.value;
               } else if (pv.propertyName.equals(DVS_NETWORK_RESOURCE_POOL_PROPERTY) &&
                     pv.value instanceof NetworkResourcePool[]) {
                  dvsData.networkResourcePool = ((NetworkResourcePool[]) pv.value);
               } else if (pv.propertyName.equals(DVS_UPLINK_PORT_POLICY_PROPERTY) &&
                     pv.value instanceof java.lang.String[]) {
                  dvsData.uplinkPortName = (java.lang.String[]) pv.value;
               } else if (pv.propertyName.equals(DVS_PVLAN_CONFIG) &&
                     pv.value instanceof VmwareDistributedVirtualSwitch.PvlanMapEntry[]) {
                  dvsData.pvlanConfig = (VmwareDistributedVirtualSwitch.PvlanMapEntry[]) pv.value;
               }
            }
         }
      }
   }

   /**
    * Collects switch references that the chunk names but the cache lacks.
    */
   private ArrayList<ManagedObjectReference> getRefsForMissingDvses(
            PropertyValue[] properties,
            Map<ManagedObjectReference, NetworkSelectorDvsData> dvsMap) {

      ArrayList<ManagedObjectReference> missingDvses =
               new ArrayList<ManagedObjectReference>();

      if (!ArrayUtil.isNullOrEmpty(properties)) {
         for (PropertyValue pv : properties) {
            if (pv.propertyName.equals(DVS_PROPERTY) &&
                  pv.value instanceof ManagedObjectReference) {

               ManagedObjectReference dvsRef = (ManagedObjectReference) pv.value;
               if (dvsMap.get(dvsRef) == null) {
                  missingDvses.add(dvsRef);
               }
            }
         }
      }

      return missingDvses;
   }

   /**
    * Returns null when the request fails, after logging. Port groups on those switches then get no
    * switch name or switch-dependent settings.
    */
   private PropertyValue[] retrieveDvsProperties(ManagedObjectReference[] dvsRefs) {
      PropertyValue[] propertyValues = null;
      try {
         propertyValues = QueryUtil.getProperties(
                  _dataService, dvsRefs, new String[] {
                           NAME_PROPERTY,
                           DVS_UUID_PROPERTY,
                           DVS_NETWORK_RESOURCE_POOL_PROPERTY,
                           DVS_UPLINK_PORT_POLICY_PROPERTY,
                           DVS_PVLAN_CONFIG
                        });
      } catch (Exception e) {
         _logger.error("Retrieval of dvs properties failed: "
               + e.getLocalizedMessage());
      }

      return propertyValues;
   }

   /**
    * Builds one record per standard network, keyed by the reference's string form because values
    * arrive one per property. A failed request yields an empty collection instead of an error.
    */
   private Collection<NetworkSelectorPortgroupData> retrieveStandardNetworkProperties(
                                 ManagedObjectReference[] networks,
                                 boolean includeExtendedProperties) {
      if (ArrayUtil.isNullOrEmpty(networks)) {
         return Collections.emptyList();
      }

      PropertyValue[] propertyValues = null;
      try {
         String[] properties = includeExtendedProperties ? STD_NETWORK_PROPS_ADVANCED :
               STD_NETWORK_PROPS_BASIC;

         propertyValues = QueryUtil.getProperties(
                  _dataService, networks, properties);
      } catch (Exception e) {
         _logger.error("Retrieval of standard network properties failed.", e);
      }

      HashMap<String, NetworkSelectorPortgroupData> standardNetworksData =
            new HashMap<String, NetworkSelectorPortgroupData>();
      if (!ArrayUtil.isNullOrEmpty(propertyValues)) {
         for (PropertyValue pv : propertyValues) {
            if (pv.resourceObject == null ||
                !(pv.resourceObject instanceof ManagedObjectReference)) {
               continue;
            }

            NetworkSelectorPortgroupData networkData =
                  standardNetworksData.get(pv.resourceObject.toString());

            if (networkData == null) {
               networkData = new NetworkSelectorPortgroupData();
               networkData.networkRef = (ManagedObjectReference) pv.resourceObject;
               networkData.isStandardNetwork = true;
               standardNetworksData.put(pv.resourceObject.toString(), networkData);
            }

            if (NAME_PROPERTY.equals(pv.propertyName) && pv.value instanceof java.lang.String) {
               networkData.name = (java.lang.String) pv.value;
            } else if (ACCESSIBLE_PROPERTY.equals(pv.propertyName) &&
                   pv.value instanceof java.lang.Boolean) {
               // Only typed values are copied; unlike the port group path, the VM count is
               // accepted only as an Integer.
               networkData.isAccessible = (java.lang.Boolean) pv.value;
            } else if (VM_LENGTH_PROPERTY.equals(pv.propertyName) &&
                   pv.value instanceof java.lang.Integer) {
               networkData.vmCount = (java.lang.Integer) pv.value;
            } else if (IP_POOL_NAME_PROPERTY.equals(pv.propertyName) &&
                   pv.value instanceof java.lang.String) {
               networkData.ipPoolName = (java.lang.String) pv.value;
            }
         }
      }

      return standardNetworksData.values();
   }

   /**
    * Works like retrieveStandardNetworkProperties but marks records as opaque and can also read
    * the opaque network type.
    */
   private Collection<NetworkSelectorPortgroupData> retrieveOpaqueNetworkProperties(
                                  ManagedObjectReference[] opaqueNetworks,
                                  boolean includeExtendedProperties,
                                  boolean includeOpaqueNetworkTypes) {
      if (ArrayUtil.isNullOrEmpty(opaqueNetworks)) {
         return Collections.emptyList();
      }

      PropertyValue[] propertyValues = null;
      try {
         String[] properties;
         if (includeExtendedProperties) {
            properties = OPAQUE_NETWORK_PROPS_ADVANCED;
         } else {
            // ArrayUtils.add returns a new array, so the shared basic property constant is not
            // modified.
            properties = includeOpaqueNetworkTypes ?
                  (String[])ArrayUtils.add(OPAQUE_NETWORK_PROPS_BASIC,
                        OPAQUE_NETWORK_TYPE_PROPERTY) :
                  OPAQUE_NETWORK_PROPS_BASIC;
         }

         propertyValues = QueryUtil.getProperties(
                  _dataService, opaqueNetworks, properties);

      } catch (Exception e) {
         _logger.error("Retrieval of opaque network properties failed:" +
               e.getLocalizedMessage());
      }

      // A failed or empty request yields an empty collection, and the returned collections are
      // never null.
      if (ArrayUtil.isNullOrEmpty(propertyValues)) {
         return Collections.emptyList();
      }

      HashMap<String, NetworkSelectorPortgroupData> opaqueNetworksData =
            new HashMap<String, NetworkSelectorPortgroupData>();
      for (PropertyValue pv : propertyValues) {
         if (pv.resourceObject == null ||
               !(pv.resourceObject instanceof ManagedObjectReference)) {
            continue;
         }

         NetworkSelectorPortgroupData networkData =
               opaqueNetworksData.get(pv.resourceObject.toString());

         if (networkData == null) {
            networkData = new NetworkSelectorPortgroupData();
            networkData.networkRef = (ManagedObjectReference) pv.resourceObject;
            networkData.isOpaqueNetwork = true;
            opaqueNetworksData.put(pv.resourceObject.toString(), networkData);
         }

         if (NAME_PROPERTY.equals(pv.propertyName) && pv.value instanceof java.lang.String) {
            networkData.name = (java.lang.String) pv.value;
         } else if (ACCESSIBLE_PROPERTY.equals(pv.propertyName) &&
                pv.value instanceof java.lang.Boolean) {
            networkData.isAccessible = (java.lang.Boolean) pv.value;
         } else if (VM_LENGTH_PROPERTY.equals(pv.propertyName) &&
                pv.value instanceof java.lang.Integer) {
            networkData.vmCount = (java.lang.Integer) pv.value;
         } else if (IP_POOL_NAME_PROPERTY.equals(pv.propertyName) &&
                pv.value instanceof java.lang.String) {
            networkData.ipPoolName = (java.lang.String) pv.value;
         } else if (OPAQUE_NETWORK_TYPE_PROPERTY.equals(pv.propertyName) &&
               pv.value instanceof java.lang.String) {
            networkData.opaqueNetworkType = (java.lang.String) pv.value;
         }
      }

      return opaqueNetworksData.values();
   }

   /**
    * Chooses a destination network for each source network by name, using the destination's
    * networks as given to the constructor.
    */
   private static class NetworkMatchFactory {
      /**
       * Each list keeps destination order, so its first element is the first destination network
       * with that name. Records with a null name are grouped under the null key.
       */
      private final HashMap<String, List<ManagedObjectReference>> networksByName =
            new HashMap<String, List<ManagedObjectReference>>();

      public NetworkMatchFactory(NetworkSelectorPortgroupData[] networks) {
         initializeNetworksMap(networks);
      }

      private void initializeNetworksMap(NetworkSelectorPortgroupData[] networks) {
         if (!ArrayUtil.isNullOrEmpty(networks)) {
            for (NetworkSelectorPortgroupData network : networks) {
               List<ManagedObjectReference> networkMorefs = networksByName.get(network.name);

               if (networkMorefs == null) {
                  networkMorefs = new ArrayList<ManagedObjectReference>();
                  networksByName.put(network.name, networkMorefs);
               }

               networkMorefs.add(network.networkRef);
            }
         }
      }

      /**
       * When no destination network shares the source's name, a standard network maps to itself,
       * any other source maps to the only destination network if there is exactly one, and
       * otherwise to null. When names match, the same reference is preferred, and failing that the
       * first same-named destination is chosen.
       */
      public NetworkSelectorNetworkMatch newNetworkMatch(final NetworkSelectorPortgroupData networkData) {
         List<ManagedObjectReference> destinationNetworks =
               networksByName.get(networkData.name);

         if (destinationNetworks == null) {
            // The standard network maps to itself even though it was not found among the
            // destination's networks.
            if (ManagedObjectUtil.isOfType(networkData.networkRef, Network.class)) {
               return new NetworkSelectorNetworkMatch(networkData.networkRef, networkData.networkRef);
            }

            // When the destination has a single network, match to it
            if (networksByName.size() == 1 && networksByName.values().iterator().next().size() == 1) {
               return new NetworkSelectorNetworkMatch(networkData.networkRef,
                     networksByName.values().iterator().next().get(0));
            }

            return new NetworkSelectorNetworkMatch(networkData.networkRef, null);
         }

         ManagedObjectReference destinationNetworkMoref = null;
         for (ManagedObjectReference mor : destinationNetworks) {
            if (mor.equals(networkData.networkRef)) {
               destinationNetworkMoref = mor;
               break;
            }
         }

         if (destinationNetworkMoref != null) {
            return new NetworkSelectorNetworkMatch(networkData.networkRef, destinationNetworkMoref);
         }

         // For example, if the destination has networks A and B named "VM Network" and source C
         // has that name, C maps to A.
         return new NetworkSelectorNetworkMatch(networkData.networkRef, destinationNetworks.get(0));
      }
   }
}

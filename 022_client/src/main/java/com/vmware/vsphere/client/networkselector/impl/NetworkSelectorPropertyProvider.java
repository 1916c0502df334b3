/*
 * Answers network-selector queries by building data-service queries for standard networks, opaque
 * networks and distributed portgroups reachable from a target object, and turns the returned
 * property values into NetworkSelectorPortgroupData. The filtered path builds one paged query from
 * the filter spec and puts preselected related networks ahead of the page items. It then sorts
 * portgroups into uplink and non-uplink sets, fetches the remaining properties for each network
 * kind and sorts the result back into query order. The VM path reads each VM's networks and
 * ethernet-card devices, asks the matcher service for destination networks, pairs sources with
 * destinations by name through the nested NetworkMatchFactory and then fills in destination
 * properties. The only fields are the injected DataService and matcher service; helpers pass data
 * through local maps and through the two portgroup sets, which the caller creates and the helpers
 * fill.
 */
package com.vmware.vsphere.client.networkselector.impl;

import com.vmware.vim.binding.vim.Network;
import com.vmware.vim.binding.vim.OpaqueNetwork;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.dvs.DistributedVirtualPortgroup;
import com.vmware.vim.binding.vim.vm.device.VirtualDevice;
import com.vmware.vim.binding.vim.vm.device.VirtualEthernetCard;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.Constraint;
import com.vmware.vise.data.query.CompositeConstraint;
import com.vmware.vise.data.query.Conjoiner;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.OrderingCriteria;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.data.query.ResultSpec;
import com.vmware.vise.data.query.internal.PropertyProviderBean;
import com.vmware.vise.data.query.type;
import com.vmware.vise.data.query.util.QueryUtil;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vise.vim.commons.VcServiceUtil;
import com.vmware.vsphere.client.modules.api.networkselector.NetworkSelectorFilterSpec;
import com.vmware.vsphere.client.modules.api.networkselector.NetworkSelectorMatcherResult;
import com.vmware.vsphere.client.modules.api.networkselector.NetworkSelectorPortgroupData;
import com.vmware.vsphere.client.modules.api.networkselector.NetworkSelectorResult;
import com.vmware.vsphere.client.networkselector.NetworkAdapterNetworkMatch;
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
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Property provider for the NetworkSelector. Exposes methods, required to
 * retrieve the available networks.
 */
public class NetworkSelectorPropertyProvider implements PropertyProviderBean {
   // standard network properties
   private static final String NAME_PROPERTY = "name";

   // opaque network properties
   private static final String OPAQUE_NETWORK_TYPE_PROPERTY = "summary[@type='OpaqueNetworkSummary'].opaqueNetworkType";
   /**
    * Opaque network type value compared for exact equality in retrieveOpaqueNetworkProperties; a
    * match is what sets isNsxNetwork on the network data.
    */
   private static final String NSX_NETWORK_TYPE_PROPERTY_VALUE = "nsx.LogicalSwitch";
   /**
    * Read together with OPAQUE_NETWORK_TYPE_PROPERTY so that
    * NetworkSelectorUtil.getOpaqueNetworkKey can build a key from a network's summary; the adapter
    * lookup in getAdaptersDataForVms only finds the network when this key agrees with the one
    * built from the adapter's opaque backing.
    */
   private static final String OPAQUE_NETWORK_ID_PROPERTY = "summary[@type='OpaqueNetworkSummary'].opaqueNetworkId";

   // distributed portgroup properties
   private static final String NETWORK_NAME_PROPERTY = "name";
   /**
    * Portgroup property names read by retrieveDistributedPortGroupProperties and
    * populateDestinationNetworkData; DVS_NAME_PROPERTY also serves as the constrained property
    * when the caller filters on the dvsName field.
    */
   private static final String IS_NSX_PORTGROUP_PROPERTY = "isNsxPortgroup";
   private static final String DVS_NAME_PROPERTY = "dvsName";
   private static final String PORTGROUP_DVS_NAME_PROPERTY = "dvsName";
   private static final String DVPG_KEY_PROPERTY = "key";
   private static final String DVPG_DVS_UUID_PROPERTY = "dvsUuid";
   private static final String DVPG_NSX_ID_PROPERTY = "dvpgNsxId";
   /**
    * Only referenced by the text filter for NSX_PORTGROUP_ID_UI_FIELD, which matches the filter
    * text against either of these two config values.
    */
   private static final String PORTGROUP_SEGMENT_ID_PROPERTY = "config.segmentId";
   private static final String PORTGROUP_LOGICAL_SWITCH_ID_PROPERTY = "config.logicalSwitchUuid";

   // vm properties
   private static final String VM_DEVICES_PROPERTY = "config.hardware.device";

   /**
    * Relationship followed from each VM to its networks in populateSourceNetworkData;
    * ANY_NETWORK_TYPE is the target type there and in the name filter and privilege constraint, so
    * those constraints are not tied to one network kind.
    */
   private static final String VM_NETWORK_RELATION = "allNetwork";
   private static final String ANY_NETWORK_TYPE = "AnyNetwork";

   /**
    * Field identifiers the caller sends in filteredFields or FieldFilterSpec.filterField; each one
    * selects which property constraint is built, and identifiers outside this set add no
    * constraint.
    */
   private static final String NETWORK_NAME_UI_FIELD = "name";
   private static final String PORTGROUP_DVSNAME_UI_FIELD = "dvsName";
   private static final String NSX_PORTGROUP_ID_UI_FIELD = "nsxPortgroupId";

   /**
    * Shared by all instances; the timing messages below are only formatted when debug logging is
    * enabled.
    */
   private static Log _logger = LogFactory
         .getLog(NetworkSelectorPropertyProvider.class);
   /**
    * The data service runs every query and property fetch in this class; the matcher service is
    * used only by getDestinationNetworksForVms to choose destination networks.
    */
   private final DataService _dataService;
   private final NetworkSelectorMatcherService _networkSelectorMatcherService;

   /**
    * Stores both collaborators as given without checks, so a null argument only shows up on first
    * use.
    */
   public NetworkSelectorPropertyProvider(
         DataService dataService,
         NetworkSelectorMatcherService networkSelectorMatcherService) {
      this._dataService = dataService;
      this._networkSelectorMatcherService = networkSelectorMatcherService;
   }

   /**
    * Retrieve the properties of the given networks which are related to the
    * target object.
    *
    * @param target
    *           the target MoRef whose scope is used
    * @param networkRefs
    *           the networks to retrieve the data for
    * @return the data of the related networks
    */
   @type("VmwareDistributedVirtualSwitch,DistributedVirtualSwitch,Datacenter,HostSystem,VirtualMachine,Folder,ClusterComputeResource,com.vmware.vcenter.vdcs.Vdc")
   public NetworkSelectorPortgroupData[] getNetworkSelectorFilteredNetworksByRefs(
         Object target, Object[] networkRefs) {
      // Scoping first drops every ref the target cannot reach (includeInaccessibleNetworks is
      // false), so the private overload only fetches properties for in-scope networks.
      networkRefs = getRelatedNetworksByRefs(target, networkRefs, false);
      return getNetworkSelectorFilteredNetworksByRefs(networkRefs);
   }

   /**
    * Retrieve the filtered networks, according to the given spec.
    *
    * @param target
    *           the target MoRef on which the data needs to be calculated
    * @param filterSpec
    *           the filter specification, indicating which type of networks,
    *           the requested data should include
    * @return the requested filtered networks
    */
   @type("VmwareDistributedVirtualSwitch,DistributedVirtualSwitch,Datacenter,HostSystem,VirtualMachine,Folder,ClusterComputeResource,com.vmware.vcenter.vdcs.Vdc")
   public NetworkSelectorResult getNetworkSelectorFilteredNetworks(
         Object target, NetworkSelectorFilterSpec filterSpec) {

      // Timing wraps the whole internal search; the count below treats a null networks array as
      // zero so the debug line cannot fail.
      long startTimeNs = System.nanoTime();
      NetworkSelectorResult networks = getNetworkSelectorFilteredNetworksInternal(
            target, filterSpec);

      if (_logger.isDebugEnabled()) {
         long stopTimeNs = System.nanoTime();
         long durationNs = stopTimeNs - startTimeNs;
         double durationS = durationNs / 1e9;
         int netCount = networks.networks == null ? 0 : networks.networks.length;
         _logger.debug(String.format(
               "getNetworkSelectorFilteredNetworks() - %.3fs - %d networks.",
               durationS, netCount));
      }

      return networks;
   }

   /**
    * Return networks which are equivalent of source networks associated with
    * the given virtual machines.
    *
    * @param destination
    *           destination container - can be a compute resource, cluster,
    *           folder or datacenter
    * @param vms
    *           array of virtual machines for which network equivalents are
    *           requested
    * @return array of matches - each one containing the vm's network adapter,
    *         source network and destination network
    * @throws Exception
    */
   @type("VmwareDistributedVirtualSwitch,DistributedVirtualSwitch,Datacenter,HostSystem,VirtualMachine,Folder,ClusterComputeResource")
   public NetworkAdapterNetworkMatch[] getDestinationNetworksForVms(
         ManagedObjectReference destination, Object vms[]) throws Exception {
      // Entries of vms that are not VirtualMachine refs are discarded; if none remain, an empty
      // array is returned before any query runs.
      ManagedObjectReference[] vmRefs = NetworkSelectorUtil.getMorsOfType(vms,
            VirtualMachine.class.getSimpleName());
      if (ArrayUtils.isEmpty(vmRefs)) {
         return new NetworkAdapterNetworkMatch[0];
      }

      // create query spec for a network search constraint for certain data from
      // each source network
      // populate portgroup data for each case of a source distributed portgroup
      // or opaque network - this equipment will help us populate the key data
      // of the source network, because this is the data we get from a vm
      // network adapter device
      Map<String, ManagedObjectReference> networksByPortgroupKey = new HashMap<>();
      List<Object> sourceNetworks = new ArrayList<>();
      // Fills sourceNetworks with every network related to any of the VMs, and maps portgroup keys
      // and opaque network keys back to network refs, because adapter backings of those kinds
      // carry keys rather than a ref.
      populateSourceNetworkData(vmRefs, networksByPortgroupKey, sourceNetworks);

      // populate source network adapter data: vm, network adapter, key of the
      // source portgroup/opaque id
      List<NetworkAdapterNetworkMatch> matches = getAdaptersDataForVms(vmRefs,
            networksByPortgroupKey);

      // match the source networks of the vms to destination networks
      NetworkSelectorPortgroupData[] sourceData = getNetworkSelectorFilteredNetworksByRefs(sourceNetworks
            .toArray(new Object[sourceNetworks.size()]));
      // The matcher receives the source networks' properties and returns candidate destination
      // refs plus singleNetworkAvailable, which lets NetworkMatchFactory fall back to a lone
      // destination when a source name has no counterpart.
      NetworkSelectorMatcherResult result = _networkSelectorMatcherService
            .getMatchingNetworks(destination, sourceData);
      // Destination refs are turned into property data because NetworkMatchFactory pairs networks
      // by name.
      NetworkSelectorPortgroupData[] destinationNetworksData = getNetworkSelectorFilteredNetworksByRefs(result.matchedNetworks);
      NetworkMatchFactory networkMatchFactory = new NetworkMatchFactory(
            destinationNetworksData, result.singleNetworkAvailable);
      // One match per source data entry; entries follow the type grouping of the by-refs helper
      // (standard, opaque, portgroups), not the order of sourceNetworks.
      NetworkSelectorNetworkMatch[] networkMatches = new NetworkSelectorNetworkMatch[sourceData.length];
      for (int index = 0; index < networkMatches.length; index++) {
         networkMatches[index] = networkMatchFactory
               .newNetworkMatch(sourceData[index]);
      }
      // Keyed by source ref so each adapter match can look up its destination; a source without a
      // destination maps to null, and populateDestinationNetworkData removes those nulls before
      // querying.
      Map<ManagedObjectReference, ManagedObjectReference> destinationNetworkBySource = new HashMap<>(
            networkMatches.length);
      for (NetworkSelectorNetworkMatch networkMatch : networkMatches) {
         destinationNetworkBySource.put(networkMatch.source,
               networkMatch.destination);
      }

      // populate destination network data: source network, destination network,
      // name, type, etc.
      populateDestinationNetworkData(destinationNetworkBySource, matches);

      // Every ethernet card found is returned, including those with an unhandled backing type,
      // which keep a null sourceNetwork.
      return matches.toArray(new NetworkAdapterNetworkMatch[matches.size()]);
   }

   /**
    * Retrieves the corresponding destination networks in the destination
    * context which are associated with the given source networks.
    *
    * @param destination
    *           : the destination context
    * @param sources
    *           : source networks to return the destination networks for
    * @return the corresponding destination networks in the destination context
    *         which are associated with the given source networks
    * @throws Exception
    */
   @type("VmwareDistributedVirtualSwitch,DistributedVirtualSwitch,Datacenter,HostSystem,VirtualMachine,Folder,ClusterComputeResource")
   public NetworkSelectorNetworkMatch[] getDestinationNetworksByContext(
         ManagedObjectReference destination, Object sources[]) throws Exception {
      // Unlike the public by-refs method, the sources are not scoped to the destination before
      // matching.
      return getDestinationNetworksByContextInternal(destination, sources);
   }

   /**
    * Retrieves the opaque network type data for the specified opaque networks.
    *
    * @param destination
    *           : destination context to search
    * @param opaqueNetworks
    *           : the opaque networks for which the data is requested
    * @return opaque network type data for the specified opaque networks
    * @throws Exception
    */
   @type("VmwareDistributedVirtualSwitch,DistributedVirtualSwitch,Datacenter,HostSystem,VirtualMachine,Folder,ClusterComputeResource")
   public NetworkSelectorOpaqueNetworkTypeData[] getOpaqueNetworkTypes(
         ManagedObjectReference destination, Object[] opaqueNetworks)
         throws Exception {
      PropertyValue propertyValues[];

      // Returns null rather than an empty array for empty input, and again below when the query
      // fails or returns nothing, so callers must check for null.
      if (ArrayUtils.isEmpty(opaqueNetworks)) {
         return null;
      }

      propertyValues = null;
      // A query failure is only logged; propertyValues stays null and leads to the null return
      // that follows.
      try {
         propertyValues = QueryUtil.getProperty(_dataService, opaqueNetworks,
               OPAQUE_NETWORK_TYPE_PROPERTY);
      } catch (Exception e) {
         _logger.error("Retrieval of opaque network types failed:"
               + e.getLocalizedMessage());
      }
      if (ArrayUtils.isEmpty(propertyValues)) {
         return null;
      }

      List<NetworkSelectorOpaqueNetworkTypeData> networkTypes = new LinkedList<NetworkSelectorOpaqueNetworkTypeData>();
      // Each returned property value becomes one entry; the resource object and value are cast to
      // a ref and a String without a type check.
      for (PropertyValue prop : propertyValues) {
         networkTypes.add(new NetworkSelectorOpaqueNetworkTypeData(
               (ManagedObjectReference) prop.resourceObject, (String) prop.value));
      }
      return networkTypes
            .toArray(new NetworkSelectorOpaqueNetworkTypeData[networkTypes
                  .size()]);
   }

   /**
    * Runs the filtered search in four stages: scope the preselected networks and sort their
    * portgroups into the sets, run one paged query built from the spec, choose the refs to return,
    * then fetch per-kind properties and sort them back into query order. The count returned is
    * totalMatchedObjectCount from the query, not the number of networks in the array, so a caller
    * can page through the full match set.
    */
   private NetworkSelectorResult getNetworkSelectorFilteredNetworksInternal(
         Object target, NetworkSelectorFilterSpec filterSpec) {

      // gather the portgroup, opaque networks and uplink portgroups morefs
      Set<ManagedObjectReference> distributedPortGroupsSet = new HashSet<>();
      Set<ManagedObjectReference> uplinkPortGroupsSet = new HashSet<>();
      Object[] relatedFilterNetworks;
      // Preselected networks are only considered when a page size is set; with networksCount null
      // they are ignored. Passing true as the last argument makes the scoping query also fill both
      // portgroup sets for the preselected portgroups.
      if (!ArrayUtils.isEmpty(filterSpec.networks)
            && filterSpec.networksCount != null) {
         relatedFilterNetworks = getRelatedNetworksByRefs(target,
               filterSpec.networks, distributedPortGroupsSet,
               uplinkPortGroupsSet, filterSpec.includeInaccessibleNetworks,
               true);
      } else {
         relatedFilterNetworks = new Object[0];
      }

      // build and execute the query spec
      QuerySpec networksQuerySpec = buildQuerySpecForNetworks(target,
            filterSpec);
      // requestNetworks logs and swallows query errors, so a failed query and an empty match both
      // produce an empty result with a count of zero.
      ResultSet networkPropsResultSet = requestNetworks(networksQuerySpec);
      if (networkPropsResultSet == null
            || ArrayUtils.isEmpty(networkPropsResultSet.items)) {
         return new NetworkSelectorResult(new NetworkSelectorPortgroupData[0],
               0);
      }

      // Preselected refs come first, followed by page items until networksCount is reached; see
      // getRequiredNetworkRefs.
      ArrayList<ManagedObjectReference> requiredNetworkRefs = getRequiredNetworkRefs(
            relatedFilterNetworks, networkPropsResultSet.items,
            filterSpec.networksCount);
      // Sorts page portgroups that made it into requiredNetworkRefs into the same sets that
      // already hold the preselected ones; retrieveNetworkProperties takes portgroups only from
      // these sets.
      populatePortGroupSets(distributedPortGroupsSet, uplinkPortGroupsSet,
            requiredNetworkRefs, networkPropsResultSet.items);

      // additionally retrieve the rest of network properties
      List<NetworkSelectorPortgroupData> retrievedNetworksProperties = retrieveNetworkProperties(
            filterSpec, requiredNetworkRefs, distributedPortGroupsSet,
            uplinkPortGroupsSet);

      // Create the networks map in order to sort them according to the
      // result items.
      Map<Object, Integer> resultsOrder = new HashMap<Object, Integer>(
            requiredNetworkRefs.size());

      // Position in requiredNetworkRefs becomes the sort key, so preselected networks sort ahead
      // of page items and page items keep the query's order. Example: required [p1, n2, n3] maps
      // p1 to 0, n2 to 1 and n3 to 2.
      for (int i = 0; i < requiredNetworkRefs.size(); i++) {
         Object ref = requiredNetworkRefs.get(i);
         resultsOrder.put(ref, i);
      }

      // Fetched data comes out of hash maps in no fixed order, so this sort is what restores the
      // order chosen above.
      NetworkSelectorPortgroupData[] resultNetworks = processResultNetworks(
            retrievedNetworksProperties, resultsOrder);

      return new NetworkSelectorResult(resultNetworks,
            networkPropsResultSet.totalMatchedObjectCount);
   }

   /*Ensures that the preselected networks have a priority in the result set and are retrieved.
     If theere is less than needed number of networks they will be fetched from the result items.*/
   private ArrayList<ManagedObjectReference> getRequiredNetworkRefs(
         final Object[] relatedFilterNetworks,
         final ResultItem[] retrievedNetworks, final Integer networksCount) {
      // LinkedHashSet keeps first-insertion order and drops a page item that is already
      // preselected. Example: related [a, b], page items [b, c, d], networksCount 3: adding b
      // changes nothing (size 2), c makes the size 3 and the loop stops, giving [a, b, c].
      Set<ManagedObjectReference> requiredNetworks = new LinkedHashSet<>();

      // With no page items, the preselected networks are not returned either.
      if (ArrayUtils.isEmpty(retrievedNetworks)) {
         return new ArrayList<>(requiredNetworks);
      }

      //Add related networks. They have priority in the result set.
      if (!ArrayUtils.isEmpty(relatedFilterNetworks)) {
         for (Object relatedNetwork : relatedFilterNetworks) {
            if (relatedNetwork instanceof ManagedObjectReference) {
               requiredNetworks.add((ManagedObjectReference) relatedNetwork);
            }
         }
      }

      //Add retrieved networks.
      for (ResultItem retrievedNetwork : retrievedNetworks) {

         // Resource objects that are not refs are skipped and do not count toward networksCount;
         // with networksCount null every page item is kept.
         if (retrievedNetwork.resourceObject instanceof ManagedObjectReference) {
            requiredNetworks
                  .add((ManagedObjectReference) retrievedNetwork.resourceObject);

            //networks count is desired, the rest are not required.
            if (networksCount != null
                  && requiredNetworks.size() >= networksCount) {
               break;
            }
         }
      }

      return new ArrayList<>(requiredNetworks);
   }

   private NetworkSelectorPortgroupData[] processResultNetworks(
         final List<NetworkSelectorPortgroupData> retrievedNetworks,
         final Map<Object, Integer> resultsOrder) {
      NetworkSelectorPortgroupData[] result = retrievedNetworks
            .toArray(new NetworkSelectorPortgroupData[retrievedNetworks.size()]);

      // Ranks by index in resultsOrder; the subtraction cannot overflow because the indices are
      // list positions. Arrays.sort on objects is stable, so networks missing from resultsOrder
      // keep their relative input order at the end.
      Arrays.sort(result, new Comparator<NetworkSelectorPortgroupData>() {
         @Override
         public int compare(final NetworkSelectorPortgroupData lhs,
               final NetworkSelectorPortgroupData rhs) {
            //Negative:
            //If lhs is in results and rhs is not in results.

            //Positive:
            //If lhs is not in results and rhs is in results.

            //Zero is when lhs and rhs are both not in results
            //or if their relative position in results is equal.
            Integer leftIdx = resultsOrder.get(lhs.networkRef);
            Integer rightIdx = resultsOrder.get(rhs.networkRef);

            if (leftIdx == null) {
               if (rightIdx == null) {
                  return 0;
               }
               return 1;
            }
            if (rightIdx == null) {
               return -1;
            }
            return leftIdx - rightIdx;
         }
      });

      return result;
   }

   /**
    * Splits the required refs by type name into standard and opaque lists and drops refs of any
    * other type. Portgroups are taken from the two sets, not from requiredNetworks, so a portgroup
    * whose uplink flag was never read is not fetched.
    */
   private List<NetworkSelectorPortgroupData> retrieveNetworkProperties(
         NetworkSelectorFilterSpec filterSpec,
         ArrayList<ManagedObjectReference> requiredNetworks,
         Set<ManagedObjectReference> distributedPortGroupsSet,
         Set<ManagedObjectReference> uplinkPortGroupsSet) {
      long startTimeNs = System.nanoTime();

      ArrayList<ManagedObjectReference> standardNetworkRefs = new ArrayList<>();
      ArrayList<ManagedObjectReference> opaqueNetworkRefs = new ArrayList<>();
      for (ManagedObjectReference requiredNetwork : requiredNetworks) {
         if (Network.class.getSimpleName().equals(requiredNetwork.getType())) {
            standardNetworkRefs.add(requiredNetwork);
         } else if (OpaqueNetwork.class.getSimpleName().equals(
               requiredNetwork.getType())) {
            opaqueNetworkRefs.add(requiredNetwork);
         }
      }

      // collect non-dynamic properties (property queries, useful for
      // compatibility of the source network with a target network)
      Collection<NetworkSelectorPortgroupData> standardNetworks = retrieveStandardNetworkProperties(standardNetworkRefs
            .toArray(new ManagedObjectReference[standardNetworkRefs.size()]));
      // Opaque network types are fetched only when the filter spec asks for them.
      Collection<NetworkSelectorPortgroupData> opaqueNetworks = retrieveOpaqueNetworkProperties(
            opaqueNetworkRefs
                  .toArray(new ManagedObjectReference[opaqueNetworkRefs.size()]),
            filterSpec.includeOpaqueNetworkTypes);

      // gather the portgroup refs and retrieve the properties
      ManagedObjectReference[] portGroupRefs = getPortGroupRefs(filterSpec,
            distributedPortGroupsSet, uplinkPortGroupsSet);
      // false because uplink state is already known from the sets, which updatePortGroupsMap
      // applies to each ref.
      Collection<NetworkSelectorPortgroupData> distributedPortGroups = retrieveDistributedPortGroupProperties(
            portGroupRefs, distributedPortGroupsSet, uplinkPortGroupsSet, false);

      // Concatenated by kind; processResultNetworks sets the final order afterwards.
      List<NetworkSelectorPortgroupData> unsortedNetworks = new ArrayList<>(
            standardNetworks.size() + opaqueNetworks.size()
                  + distributedPortGroups.size());
      unsortedNetworks.addAll(standardNetworks);
      unsortedNetworks.addAll(opaqueNetworks);
      unsortedNetworks.addAll(distributedPortGroups);

      if (_logger.isDebugEnabled()) {
         long stopTimeNs = System.nanoTime();
         long durationNs = stopTimeNs - startTimeNs;
         double durationS = durationNs / 1e9;
         _logger.debug(String.format("additional property retrieval - %.3fs.",
               durationS));
      }
      return unsortedNetworks;
   }

   /**
    * Builds one OR constraint holding one relation constraint per VM, so the networks of all VMs
    * come back in a single query. The query also returns portgroup keys and opaque ids and types,
    * which fill networksByPortgroupKey. Query exceptions are not caught here and propagate out of
    * getDestinationNetworksForVms.
    */
   private final void populateSourceNetworkData(
         ManagedObjectReference[] vmRefs,
         Map<String, ManagedObjectReference> networksByPortgroupKey,
         List<Object> sourceNetworks) throws Exception {
      CompositeConstraint sourceNetworksConstraint = new CompositeConstraint();
      // OR means a network is returned if any one of the VMs is related to it; each network is
      // expected once in the items even when several VMs share it.
      sourceNetworksConstraint.conjoiner = Conjoiner.OR;
      sourceNetworksConstraint.targetType = ANY_NETWORK_TYPE;
      sourceNetworksConstraint.nestedConstraints = new Constraint[vmRefs.length];

      for (int i = 0; i < vmRefs.length; i++) {
         ManagedObjectReference vmRef = vmRefs[i];
         Constraint networkRelation = QueryUtil.createConstraintForRelationship(
               vmRef, VM_NETWORK_RELATION, ANY_NETWORK_TYPE);
         sourceNetworksConstraint.nestedConstraints[i] = networkRelation;
      }

      // Only key and opaque properties are requested; a network without one of them simply has no
      // matching PropertyValue.
      QuerySpec sourceNetworksQuerySpec = QueryUtil.buildQuerySpec(
            sourceNetworksConstraint, new String[]
                  {
                        DVPG_KEY_PROPERTY, OPAQUE_NETWORK_ID_PROPERTY,
                        OPAQUE_NETWORK_TYPE_PROPERTY
                  });
      ResultSet resultSet = QueryUtil.getData(_dataService,
            sourceNetworksQuerySpec);
      // Every resource object is recorded as a source network, including networks that are neither
      // portgroups nor opaque networks; those get no key entry because adapters reference them
      // directly.
      for (ResultItem sourceNetworkItem : resultSet.items) {
         sourceNetworks.add(sourceNetworkItem.resourceObject);

         // fill in the networks by key map
         if (sourceNetworkItem.resourceObject instanceof ManagedObjectReference) {
            ManagedObjectReference mor = (ManagedObjectReference) sourceNetworkItem.resourceObject;
            if (DistributedVirtualPortgroup.class.getSimpleName().equals(
                  mor.getType())) {
               // get portgroup key from the result properties
               String portgroupKey = null;
               // The first key property wins; if none is present, the portgroup is stored under a
               // null key.
               for (PropertyValue pv : sourceNetworkItem.properties) {
                  if (DVPG_KEY_PROPERTY.equals(pv.propertyName)) {
                     portgroupKey = (String) pv.value;
                     break;
                  }
               }
               networksByPortgroupKey.put(portgroupKey, mor);
            } else if (OpaqueNetwork.class.getSimpleName().equals(mor.getType())) {
               // get opaque id and type from properties
               String opaqueNetworkId = null;
               String opaqueNetworkType = null;
               for (PropertyValue pv : sourceNetworkItem.properties) {
                  if (OPAQUE_NETWORK_ID_PROPERTY.equals(pv.propertyName)) {
                     opaqueNetworkId = (String) pv.value;
                  } else if (OPAQUE_NETWORK_TYPE_PROPERTY.equals(pv.propertyName)) {
                     opaqueNetworkType = (String) pv.value;
                  }
               }
               // The key built from id and type must equal what getOpaqueNetworkKey builds from an
               // adapter's opaque backing, since getAdaptersDataForVms looks up with that key.
               networksByPortgroupKey.put(NetworkSelectorUtil
                     .getOpaqueNetworkKey(opaqueNetworkId, opaqueNetworkType),
                     mor);
            }
         }
      }
   }

   /**
    * Reads each VM's device list and emits one NetworkAdapterNetworkMatch per VirtualEthernetCard,
    * resolving the source network from the card's backing. A network backing holds the ref
    * directly, while opaque and distributed-port backings are resolved through
    * networksByPortgroupKey. Any other backing leaves sourceNetwork null, but the match is still
    * added.
    */
   private final List<NetworkAdapterNetworkMatch> getAdaptersDataForVms(
         ManagedObjectReference[] vmRefs,
         Map<String, ManagedObjectReference> networksByPortgroupKey)
         throws Exception {
      QuerySpec sourceAdaptersQuerySpec = QueryUtil.buildQuerySpec(vmRefs,
            new String[]
                  {
                     VM_DEVICES_PROPERTY
                  });
      ResultSet resultSet = QueryUtil.getData(_dataService,
            sourceAdaptersQuerySpec);
      List<NetworkAdapterNetworkMatch> matches = new ArrayList<>();

      for (ResultItem vmItem : resultSet.items) {
         // Only properties[0] is read, relying on the single requested property; VMs with no
         // properties, or with a value that is not a VirtualDevice[], are skipped.
         if (ArrayUtils.isEmpty(vmItem.properties)
               || vmItem.properties[0] == null
               || !(vmItem.properties[0].value instanceof VirtualDevice[])) {
            continue;
         }

         VirtualDevice[] virtualDevices = (VirtualDevice[]) vmItem.properties[0].value;
         for (VirtualDevice vmDevice : virtualDevices) {
            if (!(vmDevice instanceof VirtualEthernetCard)) {
               continue;
            }

            // get vm, network adapter and corresponding portgroup key for the
            // network
            NetworkAdapterNetworkMatch match = new NetworkAdapterNetworkMatch();
            match.sourceAdapter = (VirtualEthernetCard) vmDevice;
            match.sourceVm = (ManagedObjectReference) vmItem.resourceObject;
            VirtualDevice.BackingInfo backing = vmDevice.backing;
            // Backing checks are exclusive and in this order; the first matching backing kind
            // decides how the source is resolved.
            if (backing instanceof VirtualEthernetCard.NetworkBackingInfo) {
               ManagedObjectReference sourceNetwork = ((VirtualEthernetCard.NetworkBackingInfo) backing).network;
               match.sourceNetwork = sourceNetwork;
            } else if (backing instanceof VirtualEthernetCard.OpaqueNetworkBackingInfo) {
               String opaqueNetKey = NetworkSelectorUtil
                     .getOpaqueNetworkKey((VirtualEthernetCard.OpaqueNetworkBackingInfo) backing);
               match.sourceNetwork = networksByPortgroupKey.get(opaqueNetKey);
            } else if (backing instanceof VirtualEthernetCard.DistributedVirtualPortBackingInfo) {
               String portgroupKey = ((VirtualEthernetCard.DistributedVirtualPortBackingInfo) backing).port.portgroupKey;
               // A key that populateSourceNetworkData did not record yields a null sourceNetwork.
               match.sourceNetwork = networksByPortgroupKey.get(portgroupKey);
            }
            matches.add(match);
         }
      }
      return matches;
   }

   /**
    * Fetches name, portgroup and opaque properties for the destination networks in one call,
    * spreads them into one map per property, then copies them onto each adapter match through its
    * source network. Values that are not Strings, or not attached to a ref, are skipped with a
    * debug message.
    */
   private final void populateDestinationNetworkData(
         Map<ManagedObjectReference, ManagedObjectReference> destinationNetworkBySource,
         List<NetworkAdapterNetworkMatch> matches) throws Exception {
      // values() may repeat a destination shared by several sources; duplicates are not removed
      // here.
      List<?> destinationNetworksList = new ArrayList<>(
            destinationNetworkBySource.values());
      // remove possible null values in case of no destination network
      // retrieved for a given source network
      destinationNetworksList.removeAll(Collections.singleton(null));
      Object[] destinationNetworks = destinationNetworksList.toArray();
      // When no source has a destination there is nothing to query, and the matches keep unset
      // destination fields.
      if (ArrayUtils.isEmpty(destinationNetworks)) {
         return;
      }

      PropertyValue[] destinationNetworkProperties = QueryUtil
            .getProperties(_dataService, destinationNetworks, new String[]
                  {
                        NAME_PROPERTY, DVPG_KEY_PROPERTY, DVPG_DVS_UUID_PROPERTY,
                        OPAQUE_NETWORK_ID_PROPERTY, OPAQUE_NETWORK_TYPE_PROPERTY
                  });

      String networkName = null;
      String portgroupKey = null;
      String switchUuid = null;
      String opaqueId = null;
      String opaqueType = null;
      ManagedObjectReference destinationNetwork = null;
      // populate maps with the corresponding property values for a given
      // destination network
      Map<ManagedObjectReference, String> networkNamesByNetworkRef = new HashMap<ManagedObjectReference, String>(
            destinationNetworks.length);
      Map<ManagedObjectReference, String> portgroupKeysByNetworkRef = new HashMap<ManagedObjectReference, String>(
            destinationNetworks.length);
      Map<ManagedObjectReference, String> switchUuidsByNetworkRef = new HashMap<ManagedObjectReference, String>(
            destinationNetworks.length);
      Map<ManagedObjectReference, String> opaqueIdsByNetworkRef = new HashMap<ManagedObjectReference, String>(
            destinationNetworks.length);
      Map<ManagedObjectReference, String> opaqueTypesByNetworkRef = new HashMap<ManagedObjectReference, String>(
            destinationNetworks.length);
      // Each PropertyValue carries one property of one network, so the maps fill independently; a
      // network without a given property leaves that field null on its matches.
      for (PropertyValue propertyValue : destinationNetworkProperties) {
         if (propertyValue != null && propertyValue.value instanceof String
               && propertyValue.resourceObject instanceof ManagedObjectReference) {
            destinationNetwork = (ManagedObjectReference) propertyValue.resourceObject;
            if (NAME_PROPERTY.equals(propertyValue.propertyName)) {
               networkName = (String) propertyValue.value;
               networkNamesByNetworkRef.put(destinationNetwork, networkName);
            } else if (DVPG_KEY_PROPERTY.equals(propertyValue.propertyName)) {
               portgroupKey = (String) propertyValue.value;
               portgroupKeysByNetworkRef.put(destinationNetwork, portgroupKey);
            } else if (DVPG_DVS_UUID_PROPERTY
                  .equals(propertyValue.propertyName)) {
               switchUuid = (String) propertyValue.value;
               switchUuidsByNetworkRef.put(destinationNetwork, switchUuid);
            } else if (OPAQUE_NETWORK_ID_PROPERTY
                  .equals(propertyValue.propertyName)) {
               opaqueId = (String) propertyValue.value;
               opaqueIdsByNetworkRef.put(destinationNetwork, opaqueId);
            } else if (OPAQUE_NETWORK_TYPE_PROPERTY
                  .equals(propertyValue.propertyName)) {
               opaqueType = (String) propertyValue.value;
               opaqueTypesByNetworkRef.put(destinationNetwork, opaqueType);
            }
         } else {
            _logger
                  .debug("Could not parse data results for some destination network.");
         }
      }

      // use the maps containing properties by destination networks to populate
      // final data for each source and destination network pair
      for (NetworkAdapterNetworkMatch match : matches) {
         // A match whose source had no destination gets null here, and then null from every map
         // lookup, since the maps only hold non-null refs.
         match.destinationNetwork = destinationNetworkBySource
               .get(match.sourceNetwork);
         match.destinationNetworkName = networkNamesByNetworkRef
               .get(match.destinationNetwork);
         match.destinationPortgroupKey = portgroupKeysByNetworkRef
               .get(match.destinationNetwork);
         match.destinationSwitchUuid = switchUuidsByNetworkRef
               .get(match.destinationNetwork);
         match.destinationOpaqueId = opaqueIdsByNetworkRef
               .get(match.destinationNetwork);
         match.destinationOpaqueType = opaqueTypesByNetworkRef
               .get(match.destinationNetwork);
      }
   }

   /**
    * Loads every standard, opaque and distributed portgroup network in the destination as the
    * candidate pool, then pairs each source by name with matchIfSingleNetwork set to true. An
    * unmatched non-standard source therefore falls back to the destination's only network when the
    * pool holds exactly one.
    */
   private NetworkSelectorNetworkMatch[] getDestinationNetworksByContextInternal(
         ManagedObjectReference destination, Object[] sources) throws Exception {

      // Only the three include flags are set; all other filter options keep the defaults of
      // NetworkSelectorFilterSpec.
      NetworkSelectorFilterSpec filterSpec = new NetworkSelectorFilterSpec();
      filterSpec.includeStandardNetworks = true;
      filterSpec.includeOpaqueNetworks = true;
      filterSpec.includeDistributedPortGroups = true;

      NetworkSelectorResult destinationData = getNetworkSelectorFilteredNetworksInternal(
            destination, filterSpec);
      NetworkMatchFactory networkMatchFactory = new NetworkMatchFactory(
            destinationData.networks, true);

      // call 'getNetworkSelectorFilteredNetworksByRefs' in order to get the
      // properties for the source networks
      NetworkSelectorPortgroupData[] sourceData = getNetworkSelectorFilteredNetworksByRefs(sources);

      // Sources are resolved without scoping, so a source outside the destination still gets a
      // match entry.
      Collection<NetworkSelectorNetworkMatch> networkMatches = new ArrayList<>();
      for (NetworkSelectorPortgroupData data : sourceData) {
         networkMatches.add(networkMatchFactory.newNetworkMatch(data));
      }

      return networkMatches.toArray(new NetworkSelectorNetworkMatch[networkMatches
            .size()]);
   }

   /**
    * Fetches properties for an unscoped list of refs. The list is split into standard networks,
    * opaque networks and portgroups, and each group is fetched with its own query; entries of none
    * of these three types do not appear in the result.
    */
   private NetworkSelectorPortgroupData[] getNetworkSelectorFilteredNetworksByRefs(
         Object[] networkRefs) {
      long startTimeMs = System.currentTimeMillis();

      // gather the network refs for which we need properties
      ManagedObjectReference[] standardNetworkRefs = NetworkSelectorUtil
            .getMorsOfType(networkRefs, Network.class.getSimpleName());
      ManagedObjectReference[] opaqueNetworkRefs = NetworkSelectorUtil
            .getMorsOfType(networkRefs, OpaqueNetwork.class.getSimpleName());
      ManagedObjectReference[] distributedPortGroupRefs = NetworkSelectorUtil
            .getMorsOfType(networkRefs,
                  DistributedVirtualPortgroup.class.getSimpleName());

      // collect the properties
      Collection<NetworkSelectorPortgroupData> rawStandardNetworks = retrieveStandardNetworkProperties(standardNetworkRefs);
      NetworkSelectorPortgroupData[] standardNetworks = rawStandardNetworks
            .toArray(new NetworkSelectorPortgroupData[rawStandardNetworks
                  .size()]);
      Collection<NetworkSelectorPortgroupData> rawOpaqueNetworks = retrieveOpaqueNetworkProperties(
            opaqueNetworkRefs, false);
      NetworkSelectorPortgroupData[] opaqueNetworks = rawOpaqueNetworks
            .toArray(new NetworkSelectorPortgroupData[rawOpaqueNetworks.size()]);
      // Null sets together with true mean the uplink flag comes only from each portgroup's fetched
      // isUplinkPortgroup property.
      Collection<NetworkSelectorPortgroupData> rawDistributedPortGroups = retrieveDistributedPortGroupProperties(
            distributedPortGroupRefs, null, null, true);
      NetworkSelectorPortgroupData[] distributedPortGroups = rawDistributedPortGroups
            .toArray(new NetworkSelectorPortgroupData[rawDistributedPortGroups
                  .size()]);

      // The layout is standard networks, then opaque networks, then portgroups; order within each
      // group follows hash-map iteration.
      NetworkSelectorPortgroupData[] result = new NetworkSelectorPortgroupData[standardNetworks.length
            + opaqueNetworks.length + distributedPortGroups.length];
      System.arraycopy(standardNetworks, 0, result, 0, standardNetworks.length);
      System.arraycopy(opaqueNetworks, 0, result, standardNetworks.length,
            opaqueNetworks.length);
      System.arraycopy(distributedPortGroups, 0, result,
            standardNetworks.length + opaqueNetworks.length,
            distributedPortGroups.length);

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
    * Retrieves the networks in the target object which are related to
    * (accessible from) the passed network refs respecting the target scope.
    *
    * @param target
    *           : the target object to use the scope of
    * @param networkRefs
    *           : the networks to return from the related networks of the target
    *           object
    * @param includeInaccessibleNetworks
    *           : indicates whether the result will include the input network
    *           which are not related to a provided target object
    *
    * @return the networks in the target object which are related to (accessible
    *         from) the passed network refs respecting the target scope
    */
   private Object[] getRelatedNetworksByRefs(Object target,
         Object[] networkRefs, boolean includeInaccessibleNetworks) {
      // Neither set is filled and a plain query spec is used, so portgroups are not sorted into
      // uplink and non-uplink here.
      return getRelatedNetworksByRefs(target, networkRefs, null, null,
            includeInaccessibleNetworks, false);
   }

   /**
    * Retrieves the networks in the target object which are related to
    * (accessible from) the passed network refs respecting the target scope.
    *
    * @param target
    *           : the target object to use the scope of
    * @param networkRefs
    *           : the networks to return from the related networks of the target
    *           object
    * @param distributedPortGroupsSet
    *           : a set which will be populated with possible distributed
    *           portgroups contained in the related networks
    * @param uplinkPortGroupsSet
    *           : a set which will be populated with possible uplink portgroups
    *           contained in the related networks
    * @param includeInaccessibleNetworks
    *           : indicates whether the result will include the input network
    *           which are not related to a provided target object
    * @param createPortgroupTypeQuerySpec
    *           : indicates if the query spec will use a portgroup type. When
    *           this flag is set uplink and non-uplink distributed portgroups
    *           will be returned.
    *
    * @return the networks in the target object which are related to (accessible
    *         from) the passed network refs respecting the target scope
    */
   private Object[] getRelatedNetworksByRefs(Object target,
         Object[] networkRefs,
         Set<ManagedObjectReference> distributedPortGroupsSet,
         Set<ManagedObjectReference> uplinkPortGroupsSet,
         boolean includeInaccessibleNetworks, boolean createPortgroupTypeQuerySpec) {
      ArrayList<Object> resultNetworkRefs = new ArrayList<>();

      // create a composite constraint to return networks which are related to
      // the passed target as well as have a mo ref among the ones passed
      Constraint allNetworksConstraint = NetworkSelectorUtil
            .createConstraintForAllNetworks(target);
      Constraint searchedNetworksConstraint = NetworkSelectorUtil
            .createConstraintForNetworks(networkRefs);

      // AND of the two constraints keeps only those passed refs that are also among the target's
      // networks.
      CompositeConstraint compositeConstraint = QueryUtil
            .createCompositeConstraint(new Constraint[]
                  {
                        allNetworksConstraint, searchedNetworksConstraint
                  }, Conjoiner.AND);
      // If the query spec will contain a portgroup type each portgroup summary
      // will be retrieved in order to determine if it's uplink or not.
      QuerySpec querySpec = createPortgroupTypeQuerySpec ? NetworkSelectorUtil
            .createPortgroupTypeQuerySpec(compositeConstraint) : NetworkSelectorUtil
            .createEmptyQuerySpecForConstraint(compositeConstraint);

      // A failed query is logged and treated as no related networks; with
      // includeInaccessibleNetworks every ref passed in is then returned.
      ResultSet resultSet = null;
      try {
         resultSet = QueryUtil.getData(_dataService, querySpec);
      } catch (Exception e) {
         _logger.error("Data retrieval of network references failed: "
               + e.getMessage());
      }

      Set<ManagedObjectReference> networkSet = new HashSet<>();
      if (resultSet != null && resultSet.items != null) {
         // Sorting into the sets is limited to the refs passed in when there are any; with an
         // empty networkRefs every returned portgroup is sorted into a set.
         if (createPortgroupTypeQuerySpec) {
            ArrayList<ManagedObjectReference> networks = new ArrayList<ManagedObjectReference>();
            if (!ArrayUtils.isEmpty(networkRefs)) {
               for (Object networkRef : networkRefs) {
                  if (networkRef instanceof ManagedObjectReference) {
                     networks.add((ManagedObjectReference) networkRef);
                  }
               }
            }

            populatePortGroupSets(distributedPortGroupsSet,
                  uplinkPortGroupsSet, networks, resultSet.items);
         }

         // Results keep the query's item order; networkSet serves the membership check below.
         for (ResultItem resultItem : resultSet.items) {
            if (resultItem.resourceObject instanceof ManagedObjectReference) {
               resultNetworkRefs.add(resultItem.resourceObject);
               networkSet.add((ManagedObjectReference) resultItem.resourceObject);
            }
         }

      }

      // Example: refs [n1, n2, n3] where the target reaches n1 and n3 return n1 and n3 in query
      // order; n2 is appended only when inaccessible networks are included.
      if (includeInaccessibleNetworks && !ArrayUtils.isEmpty(networkRefs)) {
         // Add the inaccessible networks in the result list.
         for (Object networkRef : networkRefs) {
            if (networkRef instanceof ManagedObjectReference
                  && !networkSet.contains(networkRef)) {
               resultNetworkRefs.add(networkRef);
            }
         }
      }

      return resultNetworkRefs.toArray(new Object[resultNetworkRefs.size()]);
   }

   /**
    * Collects the sorted portgroups allowed by the spec's two include flags; a ref in both sets
    * appears twice, but the map in updatePortGroupsMap merges it.
    */
   private ManagedObjectReference[] getPortGroupRefs(
         NetworkSelectorFilterSpec filterSpec,
         Set<ManagedObjectReference> distributedPortGroupsSet,
         Set<ManagedObjectReference> uplinkPortGroupsSet) {
      LinkedList<ManagedObjectReference> portGroupRefs = new LinkedList<ManagedObjectReference>();
      if (filterSpec.includeDistributedPortGroups) {
         portGroupRefs.addAll(distributedPortGroupsSet);
      }
      if (filterSpec.includeUplinkPortGroups) {
         portGroupRefs.addAll(uplinkPortGroupsSet);
      }
      return portGroupRefs
            .toArray(new ManagedObjectReference[portGroupRefs.size()]);
   }

   /**
    * ANDs the type and scope constraint with an optional filter and an optional privilege
    * constraint. The result is wrapped in a portgroup-type query spec so that portgroup results
    * carry the isUplinkPortgroup value read by populatePortGroupSets.
    */
   private QuerySpec buildQuerySpecForNetworks(Object target,
         NetworkSelectorFilterSpec filterSpec) {

      ArrayList<Constraint> constraintsList = new ArrayList<Constraint>();

      Constraint identifyingConstraint = buildNetworkIdentificationConstraint(
            target, filterSpec);
      constraintsList.add(identifyingConstraint);

      Constraint filteringConstraint = null;
      // A filterText with filteredFields takes precedence, and fieldFilterSpecs are used only when
      // that pair is incomplete. The first form ORs one text across fields; the second ANDs a
      // separate text per field.
      if (filterSpec.filterText != null && filterSpec.filteredFields != null) {
         filteringConstraint = buildTextFilterConstraint(filterSpec);
      } else if (!ArrayUtils.isEmpty(filterSpec.fieldFilterSpecs)) {
         filteringConstraint = buildFieldFilterConstraint(filterSpec.fieldFilterSpecs);
      }
      if (filteringConstraint != null) {
         constraintsList.add(filteringConstraint);
      }

      // Only networks with a hasNetworkAssignPrivilege value of true are
      // returned for VC 6.6.3 up to (not including) 6.7, and for 6.8 or later.
      if (filterSpec.filterPerAssignableNetworks) {

         // A target that is not a ManagedObjectReference leaves all three flags false, so no
         // privilege constraint is added.
         boolean isVc663orLater = false;
         boolean isVc67orLater = false;
         boolean isVc68orLater = false;
         if (target instanceof ManagedObjectReference) {
            isVc663orLater = VcServiceUtil.is663VcOrLaterByServerGuid(
                  ((ManagedObjectReference) target).getServerGuid(), true);
            isVc67orLater = VcServiceUtil.is67VcOrLaterByServerGuid(
                  ((ManagedObjectReference) target).getServerGuid(), true);
            isVc68orLater = VcServiceUtil.is68VcOrLaterByServerGuid(
                  ((ManagedObjectReference) target).getServerGuid(), true);
         }
         // The second argument true is passed to each version check; the constraint keeps only
         // networks whose hasNetworkAssignPrivilege equals true.
         if ((isVc663orLater && !isVc67orLater)
               || isVc68orLater) {
            Constraint hasAssignPrivilegeConstrained = QueryUtil
                  .createPropertyConstraint(ANY_NETWORK_TYPE,
                        "hasNetworkAssignPrivilege",
                        com.vmware.vise.data.query.Comparator.EQUALS, true);
            constraintsList.add(hasAssignPrivilegeConstrained);
         }
      }

      Constraint finalConstraint;
      if (!constraintsList.isEmpty()) {
         finalConstraint = QueryUtil.combineIntoSingleConstraint(
               constraintsList.toArray(new Constraint[constraintsList.size()]),
               Conjoiner.AND);
      } else {
         finalConstraint = identifyingConstraint;
      }

      QuerySpec networksQuerySpec = NetworkSelectorUtil
            .createPortgroupTypeQuerySpec(finalConstraint);

      // A null result spec, returned when no page size is set, leaves the query without a count,
      // offset or ordering.
      networksQuerySpec.resultSpec = buildResultSpec(filterSpec);

      return networksQuerySpec;
   }

   /**
    * Each enabled kind contributes one constraint and they are ORed, so the query returns networks
    * of any enabled kind. When both portgroup flags are set, one unfiltered portgroup constraint
    * replaces the two uplink-specific ones.
    */
   private Constraint buildNetworkIdentificationConstraint(Object target,
         NetworkSelectorFilterSpec filterSpec) {
      // create the appropriate object type constraints
      ArrayList<Constraint> constraints = new ArrayList<Constraint>();
      if (filterSpec.includeStandardNetworks) {
         Constraint standardNetworksConstraint = NetworkSelectorUtil
               .createConstraintForStandardNetworks(target);
         constraints.add(standardNetworksConstraint);
      }
      if (filterSpec.includeOpaqueNetworks) {
         Constraint opaqueNetworksConstraint = NetworkSelectorUtil
               .createConstraintForOpaqueNetworks(target);
         constraints.add(opaqueNetworksConstraint);
      }
      if (filterSpec.includeDistributedPortGroups
            && filterSpec.includeUplinkPortGroups) {
         Constraint portGroupsConstraint = NetworkSelectorUtil
               .createConstraintForDistributedPortGroups(target);
         constraints.add(portGroupsConstraint);
      } else {
         if (filterSpec.includeDistributedPortGroups) {
            Constraint nonUplinkPortGroupsConstraint = NetworkSelectorUtil
                  .createConstraintForDistributedPortGroups(target, false);
            constraints.add(nonUplinkPortGroupsConstraint);
         }
         if (filterSpec.includeUplinkPortGroups) {
            Constraint uplinkPortGroupsConstraint = NetworkSelectorUtil
                  .createConstraintForDistributedPortGroups(target, true);
            constraints.add(uplinkPortGroupsConstraint);
         }
      }
      Constraint compositeConstraint = QueryUtil
            .combineIntoSingleConstraint(constraints
                  .toArray(new Constraint[constraints.size()]), Conjoiner.OR);
      return compositeConstraint;
   }

   /**
    * Builds one TEXTUALLY_MATCHES constraint per recognized field, and two for
    * NSX_PORTGROUP_ID_UI_FIELD (segment id and logical switch id). All are ORed, so the text may
    * match any of them. Unrecognized field names are ignored without logging.
    */
   private Constraint buildTextFilterConstraint(
         NetworkSelectorFilterSpec filterSpec) {
      List<Constraint> filterConstraintsList = new ArrayList<Constraint>();
      for (String filteredField : filterSpec.filteredFields) {
         if (NETWORK_NAME_UI_FIELD.equals(filteredField)) {
            filterConstraintsList.add(QueryUtil.createPropertyConstraint(
                  ANY_NETWORK_TYPE, NETWORK_NAME_PROPERTY,
                  com.vmware.vise.data.query.Comparator.TEXTUALLY_MATCHES,
                  filterSpec.filterText));
         } else if (PORTGROUP_DVSNAME_UI_FIELD.equals(filteredField)) {
            // The dvsName constraint targets only DistributedVirtualPortgroup; under the OR, other
            // network kinds can still match through their name.
            filterConstraintsList.add(QueryUtil.createPropertyConstraint(
                  DistributedVirtualPortgroup.class.getSimpleName(),
                  DVS_NAME_PROPERTY,
                  com.vmware.vise.data.query.Comparator.TEXTUALLY_MATCHES,
                  filterSpec.filterText));
         } else if (NSX_PORTGROUP_ID_UI_FIELD.equals(filteredField)) {
            filterConstraintsList.add(QueryUtil.createPropertyConstraint(
                  DistributedVirtualPortgroup.class.getSimpleName(),
                  PORTGROUP_SEGMENT_ID_PROPERTY,
                  com.vmware.vise.data.query.Comparator.TEXTUALLY_MATCHES,
                  filterSpec.filterText));
            filterConstraintsList.add(QueryUtil.createPropertyConstraint(
                  DistributedVirtualPortgroup.class.getSimpleName(),
                  PORTGROUP_LOGICAL_SWITCH_ID_PROPERTY,
                  com.vmware.vise.data.query.Comparator.TEXTUALLY_MATCHES,
                  filterSpec.filterText));
         }
      }

      Constraint[] filterConstraints = filterConstraintsList
            .toArray(new Constraint[0]);

      return QueryUtil.combineIntoSingleConstraint(filterConstraints,
            Conjoiner.OR);
   }

   /**
    * Each spec contributes a constraint with its own text, and all are ANDed, so a network must
    * satisfy every field filter; unsupported fields are logged and contribute nothing.
    */
   private Constraint buildFieldFilterConstraint(
         NetworkSelectorFilterSpec.FieldFilterSpec[] fieldFilterSpecs) {
      List<Constraint> filterConstraints = new ArrayList<Constraint>();
      for (NetworkSelectorFilterSpec.FieldFilterSpec fieldFilterSpec : fieldFilterSpecs) {
         if (NETWORK_NAME_UI_FIELD.equals(fieldFilterSpec.filterField)) {
            filterConstraints.add(QueryUtil.createPropertyConstraint(
                  ANY_NETWORK_TYPE, NETWORK_NAME_PROPERTY,
                  com.vmware.vise.data.query.Comparator.TEXTUALLY_MATCHES,
                  fieldFilterSpec.filterText));
         } else if (PORTGROUP_DVSNAME_UI_FIELD
               .equals(fieldFilterSpec.filterField)) {
            filterConstraints.add(QueryUtil.createPropertyConstraint(
                  DistributedVirtualPortgroup.class.getSimpleName(),
                  DVS_NAME_PROPERTY,
                  com.vmware.vise.data.query.Comparator.TEXTUALLY_MATCHES,
                  fieldFilterSpec.filterText));
         } else {
            _logger.error("Unsupported filter field.");
         }
      }

      Constraint combinedFilteringConstraint = QueryUtil
            .createCompositeConstraint(filterConstraints
                  .toArray(new Constraint[filterConstraints.size()]),
                  Conjoiner.AND);
      return combinedFilteringConstraint;
   }

   /**
    * Example: networksCount 20 and offset 40 request at most 20 items starting at position 40; a
    * count of zero is treated like no count.
    */
   private ResultSpec buildResultSpec(NetworkSelectorFilterSpec filterSpec) {
      // construct result spec if there is a provided count and non-zero count
      if (filterSpec.networksCount == null
            || filterSpec.networksCount == 0) {
         return null;
      }

      ResultSpec resultSpec = new ResultSpec();
      resultSpec.maxResultCount = filterSpec.networksCount;
      resultSpec.offset = filterSpec.offset;
      // Ordering is attached only when the spec supplies ordering properties; otherwise the data
      // service's default order applies.
      if (filterSpec.order != null) {
         resultSpec.order = new OrderingCriteria();
         resultSpec.order.orderingProperties = filterSpec.order;
      }
      return resultSpec;
   }

   /**
    * Errors are logged with their stack trace and produce a null return, which the caller treats
    * as an empty result.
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
         double durationS = durationNs / 1e9;
         int netCount = networks != null && networks.items != null ? networks.items.length
               : 0;
         _logger.debug(String.format(
               "requestNetworks() - %.3fs - %d networks.", durationS, netCount));
      }

      return networks;
   }

   /**
    * Sorts portgroups from resultItems into the two sets by their Boolean isUplinkPortgroup
    * property; non-portgroups, items without properties and items lacking that property are left
    * out. A null or empty requiredNetworks disables the membership filter, and a null set is never
    * written.
    */
   private void populatePortGroupSets(
         Set<ManagedObjectReference> distributedPortGroupsSet,
         Set<ManagedObjectReference> uplinkPortGroupsSet,
         ArrayList<ManagedObjectReference> requiredNetworks,
         ResultItem[] resultItems) {

      boolean checkRequiredNetworks = CollectionUtils
            .isNotEmpty(requiredNetworks);

      if (!ArrayUtils.isEmpty(resultItems)) {
         for (ResultItem ri : resultItems) {
            if (ri.resourceObject instanceof ManagedObjectReference) {
               ManagedObjectReference mor = (ManagedObjectReference) ri.resourceObject;

               // indexOf is a linear scan, so this filter costs the number of items times the
               // number of required refs.
               if (checkRequiredNetworks
                     && requiredNetworks.indexOf(mor) == -1) {
                  // skip networks which are not among the required ones
                  continue;
               }

               if (ManagedObjectUtil.isOfType(mor,
                     DistributedVirtualPortgroup.class)) {
                  if (ArrayUtils.isEmpty(ri.properties)) {
                     continue;
                  }

                  for (PropertyValue pv : ri.properties) {
                     if (pv.propertyName.equals("isUplinkPortgroup")
                           && pv.value instanceof Boolean) {
                        Boolean isUplink = (Boolean) pv.value;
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
    * Fetches portgroup properties in one call and folds them into one data object per ref. On
    * failure the error is logged and an empty collection results, because updatePortGroupsMap
    * ignores a null array.
    */
   private Collection<NetworkSelectorPortgroupData> retrieveDistributedPortGroupProperties(
         ManagedObjectReference[] portgroups,
         Set<ManagedObjectReference> distributedPortGroupsSet,
         Set<ManagedObjectReference> uplinkPortGroupsSet,
         boolean retrieveIsUplinkProperty) {
      if (ArrayUtils.isEmpty(portgroups)) {
         return Collections.emptyList();
      }

      Map<ManagedObjectReference, NetworkSelectorPortgroupData> portGroupsMap = new HashMap<ManagedObjectReference, NetworkSelectorPortgroupData>();
      PropertyValue[] propertyValues = null;
      try {
         Collection<String> properties = new ArrayList<String>();
         properties.add(NAME_PROPERTY);
         properties.add(DVPG_KEY_PROPERTY);
         properties.add(DVPG_DVS_UUID_PROPERTY);
         properties.add(DVS_NAME_PROPERTY);
         properties.add(IS_NSX_PORTGROUP_PROPERTY);
         properties.add(DVPG_NSX_ID_PROPERTY);
         // The uplink property is requested only by the by-refs path, which has no sets to go by.
         if (retrieveIsUplinkProperty) {
            properties.add("isUplinkPortgroup");
         }
         String[] propertyNames = properties
               .toArray(new String[properties.size()]);
         propertyValues = QueryUtil.getProperties(_dataService, portgroups,
               propertyNames);
      } catch (Exception e) {
         _logger.error("Retrieval of distributed network properties failed.", e);
      }

      // Populate the portGroupsMap and filter the result ports by isUplink
      // filter spec option.
      updatePortGroupsMap(propertyValues, portGroupsMap,
            distributedPortGroupsSet, uplinkPortGroupsSet);

      return portGroupsMap.values();
   }

   /**
    * Merges per-property values into one NetworkSelectorPortgroupData per ref. Set membership sets
    * isUplink on every value processed, and a fetched isUplinkPortgroup value overwrites it. In
    * this class the two do not meet: sets are passed only when that property is not requested.
    */
   private void updatePortGroupsMap(
         PropertyValue[] properties,
         Map<ManagedObjectReference, NetworkSelectorPortgroupData> portGroupsMap,
         Set<ManagedObjectReference> distributedPortGroupsSet,
         Set<ManagedObjectReference> uplinkPortGroupsSet) {
      if (!ArrayUtils.isEmpty(properties)) {
         for (PropertyValue pv : properties) {
            ManagedObjectReference pgRef = (ManagedObjectReference) pv.resourceObject;
            NetworkSelectorPortgroupData networkData = portGroupsMap.get(pgRef);
            if (networkData == null) {
               networkData = new NetworkSelectorPortgroupData();
               networkData.networkRef = pgRef;
               portGroupsMap.put(pgRef, networkData);
            }

            if (distributedPortGroupsSet != null
                  && distributedPortGroupsSet.contains(pgRef)) {
               networkData.isUplink = false;
            } else if (uplinkPortGroupsSet != null && uplinkPortGroupsSet.contains(pgRef)) {
               networkData.isUplink = true;
            }

            if (pv.propertyName.equals(NETWORK_NAME_PROPERTY)
                  && pv.value instanceof String) {
               networkData.name = (String) pv.value;
            } else if (pv.propertyName.equals(DVS_NAME_PROPERTY)
                  && pv.value instanceof String) {
               networkData.dvsName = (String) pv.value;
            } else if (pv.propertyName.equals(DVPG_KEY_PROPERTY)
                  && pv.value instanceof String) {
               networkData.portgroupKey = (String) pv.value;
            } else if (pv.propertyName.equals(DVPG_DVS_UUID_PROPERTY)
                  && pv.value instanceof String) {
               networkData.dvsUuid = (String) pv.value;
            } else if (pv.propertyName.equals("isUplinkPortgroup")
                  && pv.value instanceof Boolean) {
               networkData.isUplink = (Boolean) pv.value;
            } else if (pv.propertyName.equals(IS_NSX_PORTGROUP_PROPERTY)
                  && pv.value instanceof Boolean) {
               networkData.isNsxPortgroup = (Boolean) pv.value;
            } else if (pv.propertyName.equals(DVPG_NSX_ID_PROPERTY)
                  && pv.value instanceof String) {
               networkData.dvpgNsxId = (String) pv.value;
            }
         }
      }
   }

   /**
    * Standard networks need only their name; each gets isStandardNetwork and is keyed by the ref's
    * string form, so several values for one network merge. A failed fetch is logged and gives an
    * empty collection.
    */
   private Collection<NetworkSelectorPortgroupData> retrieveStandardNetworkProperties(
         ManagedObjectReference[] networks) {
      if (ArrayUtils.isEmpty(networks)) {
         return Collections.emptyList();
      }

      PropertyValue[] propertyValues = null;
      try {
         String[] properties = new String[]
               {
                     NAME_PROPERTY
               };
         propertyValues = QueryUtil.getProperties(_dataService, networks,
               properties);
      } catch (Exception e) {
         _logger
               .error("Retrieval of standard network properties failed.", e);
      }

      HashMap<String, NetworkSelectorPortgroupData> standardNetworksData
         = new HashMap<String, NetworkSelectorPortgroupData>();
      if (!ArrayUtils.isEmpty(propertyValues)) {
         for (PropertyValue pv : propertyValues) {
            if (pv.resourceObject == null
                  || !(pv.resourceObject instanceof ManagedObjectReference)) {
               continue;
            }

            NetworkSelectorPortgroupData networkData = standardNetworksData
                  .get(pv.resourceObject.toString());
            if (networkData == null) {
               networkData = new NetworkSelectorPortgroupData();
               networkData.networkRef = (ManagedObjectReference) pv.resourceObject;
               networkData.isStandardNetwork = true;
               standardNetworksData.put(pv.resourceObject.toString(),
                     networkData);
            }

            if (NAME_PROPERTY.equals(pv.propertyName)
                  && pv.value instanceof String) {
               networkData.name = (String) pv.value;
            }
         }
      }
      return standardNetworksData.values();
   }

   /**
    * Same shape as the standard fetch, with the type property added on request. isNsxNetwork is
    * set only when the type equals NSX_NETWORK_TYPE_PROPERTY_VALUE, so it stays unset when types
    * were not requested.
    */
   private Collection<NetworkSelectorPortgroupData> retrieveOpaqueNetworkProperties(
         ManagedObjectReference[] opaqueNetworks, boolean includeOpaqueNetworkTypes) {
      if (ArrayUtils.isEmpty(opaqueNetworks)) {
         return Collections.emptyList();
      }

      PropertyValue[] propertyValues = null;
      try {
         String[] properties = includeOpaqueNetworkTypes
               ? new String[]
               {NAME_PROPERTY, OPAQUE_NETWORK_TYPE_PROPERTY} :
                     new String[] {NAME_PROPERTY};
         propertyValues = QueryUtil.getProperties(_dataService, opaqueNetworks,
               properties);
      } catch (Exception e) {
         _logger.error("Retrieval of opaque network properties failed:"
               + e.getLocalizedMessage());
      }
      // A failed or empty fetch returns an empty collection, so the caller gets no entry for these
      // networks.
      if (ArrayUtils.isEmpty(propertyValues)) {
         return Collections.emptyList();
      }

      HashMap<String, NetworkSelectorPortgroupData> opaqueNetworksData = new HashMap<String, NetworkSelectorPortgroupData>();
      for (PropertyValue pv : propertyValues) {
         if (pv.resourceObject == null
               || !(pv.resourceObject instanceof ManagedObjectReference)) {
            continue;
         }

         NetworkSelectorPortgroupData networkData = opaqueNetworksData
               .get(pv.resourceObject.toString());
         if (networkData == null) {
            networkData = new NetworkSelectorPortgroupData();
            networkData.networkRef = (ManagedObjectReference) pv.resourceObject;
            networkData.isOpaqueNetwork = true;
            opaqueNetworksData.put(pv.resourceObject.toString(), networkData);
         }

         if (NAME_PROPERTY.equals(pv.propertyName)
               && pv.value instanceof String) {
            networkData.name = (String) pv.value;
         } else if (OPAQUE_NETWORK_TYPE_PROPERTY.equals(pv.propertyName)
               && pv.value instanceof String) {
            networkData.opaqueNetworkType = (String) pv.value;
            if (NSX_NETWORK_TYPE_PROPERTY_VALUE
                  .equals(networkData.opaqueNetworkType)) {
               networkData.isNsxNetwork = true;
            }
         }
      }
      return opaqueNetworksData.values();
   }

   /**
    * Pairs a source network with a destination from a fixed pool by name. The pool is indexed once
    * in the constructor; newNetworkMatch prefers the same ref under the same name, otherwise the
    * first ref with that name, and falls back as described there when the name is absent.
    */
   private static class NetworkMatchFactory {
      /**
       * Name to refs in pool order; a null name is a valid HashMap key, so nameless networks group
       * together.
       */
      private final HashMap<String, List<ManagedObjectReference>> networksByName =
            new HashMap<String, List<ManagedObjectReference>>();

      /**
       * Enables the single-network fallback for names missing from the pool; the VM path passes
       * the matcher's singleNetworkAvailable, the context path passes true.
       */
      private final boolean matchIfSingleNetwork;

      public NetworkMatchFactory(
            NetworkSelectorPortgroupData[] networks,
            boolean matchIfSingleNetwork) {
         initializeNetworksMap(networks);
         this.matchIfSingleNetwork = matchIfSingleNetwork;
      }

      /**
       * Duplicate refs in the input are added twice to a name's list; only the list's first
       * element matters for the fallback choice.
       */
      private void initializeNetworksMap(NetworkSelectorPortgroupData[] networks) {
         // Those networks are input for creating the network matches.
         if (!ArrayUtils.isEmpty(networks)) {
            for (NetworkSelectorPortgroupData network : networks) {
               List<ManagedObjectReference> networkMorefs =
                     networksByName.get(network.name);
               if (networkMorefs == null) {
                  networkMorefs = new ArrayList<ManagedObjectReference>();
                  networksByName.put(network.name, networkMorefs);
               }
               networkMorefs.add(network.networkRef);
            }
         }
      }

      /**
       * Example: pool {A: [n1, n2]}. Source n2 named A matches n2, and source n3 named A matches
       * n1. A source named B gets null unless it is a standard network, which is matched to
       * itself, or the single-network fallback applies.
       */
      public NetworkSelectorNetworkMatch newNetworkMatch(
            NetworkSelectorPortgroupData networkData) {
         List<ManagedObjectReference> destinationNetworks = networksByName
               .get(networkData.name);
         // The single-network fallback needs matchIfSingleNetwork, a pool with exactly one name,
         // and exactly one ref under it; two networks sharing one name do not qualify.
         if (destinationNetworks == null) {
            // A standard source network is returned as its own destination
            // network.
            if (ManagedObjectUtil.isOfType(networkData.networkRef, Network.class)) {
               return new NetworkSelectorNetworkMatch(networkData.networkRef,
                     networkData.networkRef);
            }

            // If there is only one destination network, we will return
            // this network as a match for each.
            if (matchIfSingleNetwork && networksByName.size() == 1
                  && networksByName.values().iterator().next().size() == 1) {
               return new NetworkSelectorNetworkMatch(networkData.networkRef,
                     networksByName.values().iterator().next().get(0));
            }
            // otherwise destination network can not be returned to the source.
            return new NetworkSelectorNetworkMatch(networkData.networkRef, null);
         }

         // Iterate over all networks that have the same name and compare
         // morefs to check if those are equal. This check is needed to ensure
         // that the correct network is selected, in case of multiple networks
         // with the same name.
         ManagedObjectReference destinationNetworkMoref = null;
         for (ManagedObjectReference mor : destinationNetworks) {
            if (mor.equals(networkData.networkRef)) {
               destinationNetworkMoref = mor;
               break;
            }
         }

         // An exact ref match under the same name wins over the first-in-list fallback below.
         if (destinationNetworkMoref != null) {
            return new NetworkSelectorNetworkMatch(networkData.networkRef,
                  destinationNetworkMoref);
         }

         // The destination network has not been matched
         // by networkData.networkRef, so we return the first
         // from all with the same name.
         return new NetworkSelectorNetworkMatch(networkData.networkRef,
               destinationNetworks.get(0));
      }
   }
}

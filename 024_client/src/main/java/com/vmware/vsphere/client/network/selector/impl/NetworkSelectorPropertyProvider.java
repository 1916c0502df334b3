/*
 * Serves network-selector properties to the data service: it lists standard networks and
 * distributed port groups related to a target object, and maps virtual machine network adapters to
 * networks in a destination context. Related networks are found with one query and split by type.
 * Port group properties are then fetched in chunks, and each owning switch's data is fetched once
 * and cached in a map that all chunks share. The property values are folded into one data object
 * per network. Destination matching first indexes every network in the target by name, VLAN id and
 * secondary private VLAN id. Each source network is then looked up by name first and by VLAN
 * settings second.
 */
package com.vmware.vsphere.client.network.selector.impl;

import com.vmware.vim.binding.vim.Network;
import com.vmware.vim.binding.vim.NumericRange;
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
import com.vmware.vsphere.client.network.selector.NetworkAdapterNetworkMatch;
import com.vmware.vsphere.client.network.selector.NetworkSelectorDvsData;
import com.vmware.vsphere.client.network.selector.NetworkSelectorFilterSpec;
import com.vmware.vsphere.client.network.selector.NetworkSelectorNetworkMatch;
import com.vmware.vsphere.client.network.selector.NetworkSelectorPortgroupData;
import com.vmware.vsphere.client.network.selector.NetworkSelectorUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Custom property provider for properties not annotated on the class.
 */
public class NetworkSelectorPropertyProvider implements PropertyProviderBean {

   /**
    * Upper bound on port group references sent in one property request. For example, 10000
    * references are fetched in three requests of 4096, 4096 and 1808.
    */
   private static final int CHUNK_SIZE = 4096;
   //marks a port group that has no associated network resource pool
   private static final String NRP_NOT_ASSOCIATED              = "-1";
   /**
    * Also separates VLAN trunk ranges in formatVlanTrunkRange, not only uplink names.
    */
   private static final String UPLINKS_DELIMITER               = ", ";
   private static final String NAME_PROPERTY                   = "name";
   private static final String ACCESSIBLE_PROPERTY             = "summary.accessible";
   private static final String DVS_PROPERTY                    = "config.distributedVirtualSwitch";
   private static final String DEFAULT_PORT_CONFIG_PROPERTY    = "config.defaultPortConfig";
   private static final String VM_LENGTH_PROPERTY              = "vm._length";
   private static final String NUM_PORTS_PROPERTY              = "config.numPorts";
   private static final String TYPE_PROPERTY                   = "config.type";
   private static final String IP_POOL_NAME_PROPERTY           = "summary.ipPoolName";
   private static final String DVPG_KEY_PROPERTY               = "key";
   private static final String DVPG_DVS_UUID_PROPERTY          = "dvsUuid";
   private static final String DVS_UUID_PROPERTY               = "uuid";
   private static final String DVS_NETWORK_RESOURCE_POOL_PROPERTY = "networkResourcePool";
   /**
    * The bracketed type qualifier narrows the path to one uplink policy type; updateDvsMap accepts
    * the result only when it arrives as a String array.
    */
   private static final String DVS_UPLINK_PORT_POLICY_PROPERTY = "config.uplinkPortPolicy[@type=\"DVSNameArrayUplinkPortPolicy\"].uplinkPortName";
   /**
    * updateDvsMap accepts this value only as a PvlanMapEntry array; populateVlanData later uses it
    * to turn a port group's private VLAN id into primary id, secondary id and type.
    */
   private static final String DVS_PVLAN_CONFIG                = "config[@type='VMwareDVSConfigInfo'].pvlanConfig";
   private static final String VM_DEVICES_PROPERTY             = "config.hardware.device";
   /**
    * Relationship followed from each virtual machine to the networks it uses in
    * populateSourceNetworkData.
    */
   private static final String VM_NETWORK_RELATION             = "network";

   private static Log _logger = LogFactory.getLog(NetworkSelectorPropertyProvider.class);

   /**
    * Used for every query in this class; it is assigned only by the constructor.
    */
   private DataService _dataService;

   /**
    * The service passed here is the one all later property and relationship queries go through.
    */
   public NetworkSelectorPropertyProvider(DataService dataService) {
      _dataService = dataService;
   }

   // This method retrieves data about distributed port groups and networks based on the provided mors (only valid ones).
   @type(value = "VmwareDistributedVirtualSwitch,DistributedVirtualSwitch,Datacenter,HostSystem,VirtualMachine,Folder,ClusterComputeResource")
   public NetworkSelectorPortgroupData[] getNetworkSelectorFilteredNetworksByRefs(
         ManagedObjectReference targetRef, Object[] resourceArray) throws Exception {

      //filter data to load extended data in separate queries
      return getNetworkSelectorFilteredNetworksByRefs(resourceArray, false);
   }

   /**
    * Returns the explicit networks listed in filterSpec.networks first, then the standard networks
    * related to targetRef, then the distributed or uplink port groups related to it. Every entry
    * gets isExtendedData set from the spec. Note that filterSpec.networksCount is decreased in
    * place when explicit networks use up part of the limit.
    */
   @type(value = "VmwareDistributedVirtualSwitch,DistributedVirtualSwitch,Datacenter,HostSystem,VirtualMachine,Folder,ClusterComputeResource")
   public NetworkSelectorPortgroupData[] getNetworkSelectorFilteredNetworks(
         ManagedObjectReference targetRef, NetworkSelectorFilterSpec filterSpec) throws Exception {

      // Starts empty so the array copies below work unchanged when no explicit networks were
      // given.
      NetworkSelectorPortgroupData[] networkRefsPortgroupData = new NetworkSelectorPortgroupData[0];

      //handle not null input networks
      if(!ArrayUtil.isNullOrEmpty(filterSpec.networks)) {
         // Explicit references go through the by-reference path, which reads isUplinkPortgroup2
         // from the port groups themselves.
         networkRefsPortgroupData = getNetworkSelectorFilteredNetworksByRefs(filterSpec.networks, filterSpec.includeAdvancedData);

         //handle max networks limit if specified
         if(!ArrayUtil.isNullOrEmpty(networkRefsPortgroupData) && filterSpec.networksCount > 0) {
            // The explicit networks count against the limit. With a limit of 10 and 3 explicit
            // networks, 7 are left for the query. With 12 explicit networks, max(0, -2) gives 0
            // and only the explicit ones are returned. The reduced value becomes maxResultCount in
            // buildQuerySpecForNetworks.
            filterSpec.networksCount = Math.max(0, filterSpec.networksCount - networkRefsPortgroupData.length);
            if(filterSpec.networksCount == 0) {
               return networkRefsPortgroupData;
            }
         }
      }

      //build network request
      QuerySpec spec = buildQuerySpecForNetworks(targetRef, filterSpec);
      // Null here means the query failed and was logged; the check below then falls back to the
      // explicit networks alone.
      ResultSet result = requestNetworks(spec);

      //null or empty set
      if(result == null || ArrayUtil.isNullOrEmpty(result.items)) {
         // Explicit networks are still returned when the target has no related networks or the
         // query failed.
         return networkRefsPortgroupData;
      }

      //filter standard networks
      ManagedObjectReference[] standardNetworkRefs =
            NetworkSelectorUtil.getEntitiesOfType(result, Network.class.getSimpleName());
      // Standard networks are picked out by the simple type name of Network; their name,
      // accessibility, IP pool and VM count are fetched in one request.
      NetworkSelectorPortgroupData[] standardNetworks = retrieveStandardNetworkProperties(standardNetworkRefs);

      //filter distributed portgroups
      Set<ManagedObjectReference> distributedPgRefs = new HashSet<ManagedObjectReference>();
      Set<ManagedObjectReference> uplinkPgRefs = new HashSet<ManagedObjectReference>();
      // Sorts port group results by their Boolean isUplinkPortgroup2 value. Results without that
      // value land in neither set, so they are not fetched below.
      populatePortGroupSets(distributedPgRefs, uplinkPgRefs, result.items);

      //retrieve data
      ManagedObjectReference[] portGroupRefs = getPortGroupRefs(filterSpec, distributedPgRefs, uplinkPgRefs);
      // Passes false for the uplink flag because the two sets already record which port groups are
      // uplinks, and updatePortGroupsMap reads isUplink from them.
      NetworkSelectorPortgroupData[] portgroupData =
            retrieveDistributedPortGroupPropertiesInChunks(portGroupRefs, CHUNK_SIZE, distributedPgRefs, uplinkPgRefs, false, filterSpec.includeAdvancedData);

      //combine standard and distributed networks
      int startIndex = 0;
      // Sized for all three parts; the copies below fill it in order: explicit, standard, then
      // distributed.
      NetworkSelectorPortgroupData[] retNetworks = new NetworkSelectorPortgroupData[networkRefsPortgroupData.length + standardNetworks.length + portgroupData.length];
      System.arraycopy(networkRefsPortgroupData, 0, retNetworks, startIndex, networkRefsPortgroupData.length);
      startIndex += networkRefsPortgroupData.length;

      System.arraycopy(standardNetworks, 0, retNetworks, startIndex, standardNetworks.length);
      startIndex += standardNetworks.length;

      System.arraycopy(portgroupData, 0, retNetworks, startIndex, portgroupData.length);

      //set isExtendedData for each element of the array
      for(NetworkSelectorPortgroupData data: retNetworks) {
         // Overwrites the flag on the explicit entries too, so every entry reflects this spec's
         // includeAdvancedData.
         data.isExtendedData = filterSpec.includeAdvancedData;
      }

      return retNetworks;
   }

   /**
    * Produces one match per Ethernet adapter of the given virtual machines. It finds the networks
    * the machines use, reads each adapter's backing, matches those source networks to networks
    * under targetRef with getDestinationNetworksByContext, and then fills in the destination
    * network, port group key and switch UUID of each adapter.
    */
   @type(value = "VmwareDistributedVirtualSwitch,DistributedVirtualSwitch,Datacenter,HostSystem,VirtualMachine,Folder,ClusterComputeResource")
   public NetworkAdapterNetworkMatch[] getDestinationNetworksForVms(ManagedObjectReference targetRef, Object[] resourceArray) throws Exception {
      // Resources that are not virtual machines are ignored; with none left, an empty array is
      // returned without any query.
      ManagedObjectReference[] vmRefs =
            NetworkSelectorUtil.getMorsOfType(resourceArray, VirtualMachine.class.getSimpleName());

      if (ArrayUtil.isNullOrEmpty(vmRefs)) {
         return new NetworkAdapterNetworkMatch[0];
      }

      // map - portgroup key -> network
      Map<String, ManagedObjectReference> sourceNetworks = new HashMap<String, ManagedObjectReference>();

      // networks (moref's) list to retrieve key properties from
      List<Object> sourceNetworkRefs = new ArrayList<Object>();
      // Fills both collections in one query: the key-to-network map lets distributed port
      // backings, which carry only a port group key, be traced back to a network reference.
      populateSourceNetworkData(vmRefs, sourceNetworks, sourceNetworkRefs);

      // find vm's adapters and their connections
      List<NetworkAdapterNetworkMatch> results = getAdaptersDataForVms(vmRefs, sourceNetworks);

      // match the source networks to destination networks in the target context
      NetworkSelectorNetworkMatch[] matches =
            getDestinationNetworksByContext(targetRef, sourceNetworkRefs.toArray(
                  new Object[sourceNetworkRefs.size()]));
      // Source network to destination network; the destination is null when no match was found. If
      // the same source appears twice, the later match wins.
      Map<ManagedObjectReference, ManagedObjectReference> customMatches =
            new HashMap<ManagedObjectReference, ManagedObjectReference>(matches.length);
      for (NetworkSelectorNetworkMatch match : matches) {
         customMatches.put(match.source, match.destination);
      }
      // Mutates the adapter matches in place; the list built above is what gets returned.
      populateDestinationNetworkData(customMatches, results);

      return results.toArray(new NetworkAdapterNetworkMatch[results.size()]);
   }


   /**
    * Runs a single OR query over the network relationship of every virtual machine and requests
    * only the key property. Each result item's reference is added to the list. Only items whose
    * first property value is a String also enter the key-to-network map, so networks without a key
    * value appear in the list alone.
    */
   private final void populateSourceNetworkData(ManagedObjectReference[] vmRefs,
         Map<String, ManagedObjectReference> portPortgroupsMap, List<Object> sourceNetworkRefs) throws Exception
   {
      CompositeConstraint compositeConstraint = new CompositeConstraint();
      compositeConstraint.conjoiner = Conjoiner.OR;
      compositeConstraint.targetType = Network.class.getSimpleName();
      // One relationship constraint per virtual machine, joined by OR, so a network used by any of
      // them is returned.
      compositeConstraint.nestedConstraints = new Constraint[vmRefs.length];
      for (int crtVm = 0; crtVm < vmRefs.length; crtVm++) {
         Constraint vmConstraint = QueryUtil.createConstraintForRelationship(vmRefs[crtVm],
               VM_NETWORK_RELATION, Network.class.getSimpleName());
         compositeConstraint.nestedConstraints[crtVm] = vmConstraint;
      }
      // Only the key property is requested, which is why properties[0] below is read as the key.
      QuerySpec spec = QueryUtil.buildQuerySpec(compositeConstraint, new String[] { DVPG_KEY_PROPERTY } );
      ResultSet dsqResultSet = QueryUtil.getData(_dataService, spec);
      for (ResultItem item : dsqResultSet.items) {
         // Every returned network is added, whether or not it has a key, so it still gets a
         // destination match later.
         sourceNetworkRefs.add(item.resourceObject);
         if (!ArrayUtil.isNullOrEmpty(item.properties)) {
            PropertyValue value = item.properties[0];
            if (value != null && value.value instanceof String) {
               portPortgroupsMap.put((String) value.value, (ManagedObjectReference) item.resourceObject);
            }
         }
      }
   }
   /**
    * Reads the device list of every virtual machine in one query and returns one match per
    * VirtualEthernetCard; other devices are skipped. The sourceVm of each match is the item it
    * came from.
    */
   private final List<NetworkAdapterNetworkMatch> getAdaptersDataForVms(ManagedObjectReference[] vmRefs, Map<String, ManagedObjectReference> portPortgroupsMap) throws Exception {

      QuerySpec spec = QueryUtil.buildQuerySpec(vmRefs, new String[] { VM_DEVICES_PROPERTY });
      ResultSet dsqResultSet = QueryUtil.getData(_dataService, spec);
      List<NetworkAdapterNetworkMatch> results = new ArrayList<NetworkAdapterNetworkMatch>();

      // Items with no device property, or a value that is not a VirtualDevice array, produce no
      // matches.
      for (ResultItem resultItem : dsqResultSet.items) {
         if (ArrayUtil.isNullOrEmpty(resultItem.properties)) {
            continue;
         }
         PropertyValue devicesProperty = resultItem.properties[0];
         if (devicesProperty != null && devicesProperty.value instanceof VirtualDevice[]) {
            for (VirtualDevice device : (VirtualDevice[])devicesProperty.value) {
               if (device instanceof VirtualEthernetCard) {
                  NetworkAdapterNetworkMatch match = new NetworkAdapterNetworkMatch();
                  match.sourceAdapter = (VirtualEthernetCard) device;
                  match.sourceVm = (ManagedObjectReference) resultItem.resourceObject;

                  // A standard network backing names its network directly. A distributed port
                  // backing names only a port group key, which is resolved through the map built
                  // by populateSourceNetworkData.
                  VirtualDevice.BackingInfo bi = device.backing;
                  if (bi instanceof VirtualEthernetCard.NetworkBackingInfo) {
                     match.sourceNetwork = ((VirtualEthernetCard.NetworkBackingInfo) bi).network;
                  } else if (bi instanceof VirtualEthernetCard.DistributedVirtualPortBackingInfo) {
                     String portgroupKey = ((VirtualEthernetCard.DistributedVirtualPortBackingInfo) bi).port.portgroupKey;
                     match.sourcePortgroupKey = portgroupKey;
                     // Null when the key was not returned by the source network query; the adapter
                     // then has no source network and gets no destination below.
                     match.sourceNetwork = portPortgroupsMap.get(portgroupKey);
                  }
                  // Adapters with any other backing type are still added, with sourceNetwork and
                  // sourcePortgroupKey left unset.
                  results.add(match);
               }
            }
         }
      }
      return results;
   }

   /**
    * Collects the distinct non-null destinations, fetches their port group key and switch UUID in
    * one request, and then sets destination network, key and UUID on every adapter match by
    * looking up its source network. Destinations that return no String key or UUID leave those two
    * fields null.
    */
   private final void populateDestinationNetworkData(Map<ManagedObjectReference, ManagedObjectReference> customMatches, List<NetworkAdapterNetworkMatch> results) throws Exception {

      // get destination value for each source network
      List<ManagedObjectReference> destinationNetworks = new ArrayList<ManagedObjectReference>(customMatches.values());
      // Drops every null, meaning each unmatched source, so only real destinations are queried.
      destinationNetworks.removeAll(Collections.singleton(null));

      // get key and dvsUUID for each destination network
      Object[] retrieveMissingKeysForPortGroups = destinationNetworks.toArray();
      // With no destination at all, the method returns before the final loop, and no adapter gets
      // destination fields assigned.
      if (ArrayUtil.isNullOrEmpty(retrieveMissingKeysForPortGroups)) {
         return;
      }

      // The result holds one PropertyValue per reference and property, which the loop below sorts
      // into two maps by property name.
      PropertyValue[] portGroupProperties =
         QueryUtil.getProperties(_dataService, retrieveMissingKeysForPortGroups, new String[] {
               DVPG_KEY_PROPERTY, DVPG_DVS_UUID_PROPERTY });
      Map<ManagedObjectReference, String> netPortForDestinationDVPGs =
         new HashMap<ManagedObjectReference, String>(retrieveMissingKeysForPortGroups.length);
      Map<ManagedObjectReference, String> netPortForDestinationDVPGUuids =
         new HashMap<ManagedObjectReference, String>(retrieveMissingKeysForPortGroups.length);

      for (PropertyValue pv : portGroupProperties)
      {
         // Values that are not Strings, or are not tied to a reference, are logged at debug level
         // and skipped, so that destination's key or UUID stays unknown.
         if (pv != null && pv.value instanceof String
               && pv.resourceObject instanceof ManagedObjectReference) {
            ManagedObjectReference ref = (ManagedObjectReference) pv.resourceObject;
            if (DVPG_DVS_UUID_PROPERTY.equals(pv.propertyName)) {
               netPortForDestinationDVPGUuids.put(ref, (String) pv.value);
            } else if (DVPG_KEY_PROPERTY.equals(pv.propertyName)) {
               netPortForDestinationDVPGs.put(ref, (String) pv.value);
            }
         } else {
            _logger.debug("Could not parse data results for some destination network.");
         }
      }

      // An adapter whose source network is null or unmatched gets null in all three destination
      // fields.
      for (NetworkAdapterNetworkMatch match : results) {
         match.destinationNetwork = customMatches.get(match.sourceNetwork);
         match.destinationPortgroupKey = netPortForDestinationDVPGs.get(match.destinationNetwork);
         match.destinationSwitchUuid = netPortForDestinationDVPGUuids.get(match.destinationNetwork);
      }
   }


   /**
    * Returns one match per source network, in source order; the destination is null when nothing
    * fits. The first rule that fits wins: same name, then same trunk or access VLAN id, then same
    * private VLAN type with the same secondary id. Standard networks are given no VLAN type here,
    * so they match only by name.
    */
   @type(value = "VmwareDistributedVirtualSwitch,DistributedVirtualSwitch,Datacenter,HostSystem,VirtualMachine,Folder,ClusterComputeResource")
   public NetworkSelectorNetworkMatch[] getDestinationNetworksByContext(ManagedObjectReference targetRef, Object[] resourceArray) throws Exception {

      //find all network locations
      NetworkSelectorFilterSpec spec = new NetworkSelectorFilterSpec();
      spec.includeStandardNetworks = true;
      spec.includeDistributedPortGroups = true;
      spec.includeAdvancedData = true;
      // Advanced data is requested because VLAN type and ids come only from the port groups'
      // default port configuration.
      NetworkSelectorPortgroupData[] allNetworks =
            getNetworkSelectorFilteredNetworks(targetRef, spec);

      //converted the result into maps
      Map<String, ManagedObjectReference> nameToRefMap = new HashMap<String, ManagedObjectReference>();
      // Trunk and access ids map to sets because several port groups can share one id. In the name
      // map and the three private VLAN maps, a later network with the same key replaces the
      // earlier one.
      Map<String, Set<ManagedObjectReference>> vlanIdToTrunkRefMap = new HashMap<String, Set<ManagedObjectReference>>();
      Map<String, Set<ManagedObjectReference>> vlanIdToAccessRefMap = new HashMap<String, Set<ManagedObjectReference>>();
      // Private VLAN maps are keyed by secondary id, which populateVlanData sets only when the
      // switch's private VLAN table has a matching entry.
      Map<String, ManagedObjectReference> secondaryvlanIdToCommunityRefMap = new HashMap<String, ManagedObjectReference>();
      Map<String, ManagedObjectReference> secondaryvlanIdToPromiscuousRefMap = new HashMap<String, ManagedObjectReference>();
      Map<String, ManagedObjectReference> secondaryvlanIdToIsolatedRefMap = new HashMap<String, ManagedObjectReference>();

      //fill maps on the fly
      for(NetworkSelectorPortgroupData data: allNetworks) {
         //name map
         nameToRefMap.put(data.name, data.networkRef);

         //vlan map - one
         if("vlanTrunk".equals(data.vlanType)) {
            // Creates the set on first use of an id so the add below always has a set to fill.
            if(!vlanIdToTrunkRefMap.containsKey(data.vlanId))
               vlanIdToTrunkRefMap.put(data.vlanId, new HashSet<ManagedObjectReference>());
            vlanIdToTrunkRefMap.get(data.vlanId).add(data.networkRef);
         } else if("vlanAccess".equals(data.vlanType)) {
            if(!vlanIdToAccessRefMap.containsKey(data.vlanId))
               vlanIdToAccessRefMap.put(data.vlanId, new HashSet<ManagedObjectReference>());
            vlanIdToAccessRefMap.get(data.vlanId).add(data.networkRef);
          //vlan map - several
         } else if("privateVlan".equals(data.vlanType)) {
            // pvlanType holds the switch's string form of the port type, so it is compared with
            // the enum's toString.
            if(VmwareDistributedVirtualSwitch.PvlanPortType.community.toString().equals(data.pvlanType)){
               secondaryvlanIdToCommunityRefMap.put(data.secondaryVlanId, data.networkRef);
            } else if(VmwareDistributedVirtualSwitch.PvlanPortType.isolated.toString().equals(data.pvlanType)){
               secondaryvlanIdToIsolatedRefMap.put(data.secondaryVlanId, data.networkRef);
            } else if(VmwareDistributedVirtualSwitch.PvlanPortType.promiscuous.toString().equals(data.pvlanType)){
               secondaryvlanIdToPromiscuousRefMap.put(data.secondaryVlanId, data.networkRef);
            }
         }
      }

      //handle all incoming networks
      NetworkSelectorPortgroupData[] sourceNetworksData = getNetworkSelectorFilteredNetworksByRefs(resourceArray, true);
      // Sources come from the by-reference path with extended data, so they carry the same VLAN
      // fields as the target networks.
      ArrayList<NetworkSelectorNetworkMatch> matches = new ArrayList<NetworkSelectorNetworkMatch>();

      // For example, a source with access VLAN "100" and no network of the same name in the target
      // matches one of the target's access port groups with id "100". Which one is chosen follows
      // HashSet iteration order.
      for(NetworkSelectorPortgroupData sourceData:sourceNetworksData) {
         //try to find the same name first
         if(nameToRefMap.containsKey(sourceData.name)) {
            // A name match is taken even when the VLAN settings differ.
            matches.add(new NetworkSelectorNetworkMatch(sourceData.networkRef,nameToRefMap.get(sourceData.name)));
            continue;
         } else if("vlanTrunk".equals(sourceData.vlanType)) {
            //try to find and select the first possible match (order is unpredictable and equals hashset iteration)
            if(vlanIdToTrunkRefMap.containsKey(sourceData.vlanId) && vlanIdToTrunkRefMap.get(sourceData.vlanId).size() > 0) {
               matches.add(new NetworkSelectorNetworkMatch(
                     sourceData.networkRef, vlanIdToTrunkRefMap.get(sourceData.vlanId).iterator().next()));
               continue;
            }
         } else if("vlanAccess".equals(sourceData.vlanType)) {
            //try to find and select the first possible match (order is unpredictable and equals hashset iteration)
            if(vlanIdToAccessRefMap.containsKey(sourceData.vlanId) && vlanIdToAccessRefMap.get(sourceData.vlanId).size() > 0) {
               matches.add(new NetworkSelectorNetworkMatch(
                     sourceData.networkRef, vlanIdToAccessRefMap.get(sourceData.vlanId).iterator().next()));
               continue;
            }
         } else if("privateVlan".equals(sourceData.vlanType)) {
            // A private VLAN source matches only a target port group with the same port type and
            // the same secondary id; the primary id is not compared.
            if(VmwareDistributedVirtualSwitch.PvlanPortType.community.toString().equals(sourceData.pvlanType)
                  && secondaryvlanIdToCommunityRefMap.containsKey(sourceData.secondaryVlanId)) {
               matches.add(new NetworkSelectorNetworkMatch(
                     sourceData.networkRef, secondaryvlanIdToCommunityRefMap.get(sourceData.secondaryVlanId)));
               continue;
            } else if(VmwareDistributedVirtualSwitch.PvlanPortType.promiscuous.toString().equals(sourceData.pvlanType)
                  && secondaryvlanIdToPromiscuousRefMap.containsKey(sourceData.secondaryVlanId)) {
               matches.add(new NetworkSelectorNetworkMatch(
                     sourceData.networkRef, secondaryvlanIdToPromiscuousRefMap.get(sourceData.secondaryVlanId)));
               continue;
            } else if(VmwareDistributedVirtualSwitch.PvlanPortType.isolated.toString().equals(sourceData.pvlanType)
                  && secondaryvlanIdToIsolatedRefMap.containsKey(sourceData.secondaryVlanId)) {
               matches.add(new NetworkSelectorNetworkMatch(
                     sourceData.networkRef, secondaryvlanIdToIsolatedRefMap.get(sourceData.secondaryVlanId)));
               continue;
            }
         }
         //no matches
         matches.add(new NetworkSelectorNetworkMatch(sourceData.networkRef, null));
      }

      // One match per source network, whether or not a destination was found.
      return matches.toArray(new NetworkSelectorNetworkMatch[matches.size()]);
   }

   /**
    * Splits the resources into standard network and distributed port group references by simple
    * type name and fetches each kind. Port groups read isUplinkPortgroup2 from their own
    * properties because no pre-sorted sets exist here. Every entry is flagged with
    * includeExtendedData.
    */
   private NetworkSelectorPortgroupData[] getNetworkSelectorFilteredNetworksByRefs(Object[] resources,
         boolean includeExtendedData)  throws Exception {

      ManagedObjectReference[] networkRefs =
            NetworkSelectorUtil.getMorsOfType(resources, Network.class.getSimpleName());
      ManagedObjectReference[] portgroupRefs =
            NetworkSelectorUtil.getMorsOfType(resources, DistributedVirtualPortgroup.class.getSimpleName());

      NetworkSelectorPortgroupData[] standardNetworks = retrieveStandardNetworkProperties(networkRefs);
      NetworkSelectorPortgroupData[] portgroups =
            retrieveDistributedPortGroupPropertiesInChunks(portgroupRefs, CHUNK_SIZE, null, null, true, includeExtendedData);

      // The cast holds because addAll builds its result with the component type of the first
      // array.
      NetworkSelectorPortgroupData[] retData =
            (NetworkSelectorPortgroupData[]) ArrayUtils.addAll(standardNetworks, portgroups);

      //set isExtendedData for each element of the array
      for(NetworkSelectorPortgroupData data: retData) {
         // Standard networks are flagged too, though only port groups fetch the extra properties.
         data.isExtendedData = includeExtendedData;
      }
      return retData;
   }

   /**
    * Lists the non-uplink port groups first and the uplink ones second, each only if the spec asks
    * for that kind. A spec that asks for neither yields an empty array, which the chunked fetch
    * turns into no results.
    */
   private ManagedObjectReference[] getPortGroupRefs(NetworkSelectorFilterSpec spec,
         Set<ManagedObjectReference> distributedPgRefs, Set<ManagedObjectReference> uplinkPgRefs) {
      LinkedList<ManagedObjectReference> portGroupRefsList = new LinkedList<ManagedObjectReference>();
      if(spec.includeDistributedPortGroups) {
         portGroupRefsList.addAll(distributedPgRefs);
      }
      if(spec.includeUplinkPortGroups) {
         portGroupRefsList.addAll(uplinkPgRefs);
      }
      ManagedObjectReference[] portGroupRefs =
            portGroupRefsList.toArray(new ManagedObjectReference[portGroupRefsList.size()]);
      return portGroupRefs;
   }

   /**
    * One constraint is built for each requested kind: standard networks, or port groups when
    * either distributed or uplink groups are wanted. The constraints are OR-ed into one query
    * spec, and a row limit is added only for a positive networksCount.
    */
   private QuerySpec buildQuerySpecForNetworks(ManagedObjectReference targetRef, NetworkSelectorFilterSpec spec){
      QuerySpec networkSpec = null;
      ArrayList<Constraint> constraintList = new ArrayList<Constraint> ();

      if(spec.includeStandardNetworks) {
         Constraint standardConstraint = NetworkSelectorUtil.createConstraintForStandardNetworks(targetRef);
         constraintList.add(standardConstraint);
      }

      // Uplink port groups come from the same constraint as distributed ones; getPortGroupRefs
      // separates them later.
      if(spec.includeDistributedPortGroups || spec.includeUplinkPortGroups) {
         Constraint dvpgConstraint = NetworkSelectorUtil.createConstraintForDistributedPortGroups(targetRef);
         constraintList.add(dvpgConstraint);
      }

      // OR makes the result the union of both kinds of networks.
      Constraint constraint = QueryUtil.combineIntoSingleConstraint(constraintList.toArray(new Constraint[0]), Conjoiner.OR);
      networkSpec = NetworkSelectorUtil.createPortgroupTypeQuerySpec(constraint);

      // Zero or a negative count leaves the result unlimited.
      if (spec.networksCount > 0) {
         networkSpec.resultSpec = new ResultSpec();
         networkSpec.resultSpec.maxResultCount = spec.networksCount;
      }

      return networkSpec;
   }

   /**
    * Exceptions are logged and turned into a null result, so callers must treat null as no
    * networks.
    */
   private ResultSet requestNetworks(QuerySpec networksSpec) {
      ResultSet result = null;
      try {
         result = QueryUtil.getData(_dataService, networksSpec);
      } catch (Exception e) {
         _logger.error("Data retrieval of related ntworks failed: " + e.getMessage());
      }

      return result;
   }

   /**
    * Sets the network resource pool fields from the key in the port configuration. A null or empty
    * key marks the port group as associated with no pool name. The marker "-1" marks it as not
    * associated. Any other key is looked up in the switch's pools, and a hit marks it as
    * associated and copies the pool name.
    */
   private void populateNetworkResoucePoolData(NetworkSelectorPortgroupData data, NetworkSelectorDvsData dvsData, String nrpKey) {
      //check for standard vSwith or standard network
      if(nrpKey == null || nrpKey.isEmpty()) {
         // A missing key is treated as associated, as the check above notes for standard switches
         // and networks.
         data.isNetworkResourcePoolAssociated = true;
         return;
      }

      // The marker value from NRP_NOT_ASSOCIATED means the port group has no pool.
      if(nrpKey.equals(NRP_NOT_ASSOCIATED)) {
         data.isNetworkResourcePoolAssociated = false;
         return;
      }

      // Without switch data or pools the flag is left as it was, neither set nor cleared.
      if(dvsData == null || ArrayUtil.isNullOrEmpty(dvsData.networkResourcePool)) {
         return;
      }

      // A key not found in any pool also leaves the flag unchanged.
      for (NetworkResourcePool pool : dvsData.networkResourcePool) {
         if(pool != null && pool.key != null && pool.key.equals(nrpKey)) {
            data.isNetworkResourcePoolAssociated = true;
            data.networkResourcePoolName = pool.name;
            break;
         }
      }
   }

   /**
    * Adds each distributed port group reference to one of the two sets by its Boolean
    * isUplinkPortgroup2 value. Standard networks and results without that value are skipped, and
    * either set may be null to drop that kind.
    */
   private void populatePortGroupSets(Set<ManagedObjectReference> distributedPgRefs,
         Set<ManagedObjectReference> uplinkPgRefs, ResultItem[] queryResultArray) {
      if(ArrayUtil.isNullOrEmpty(queryResultArray)) {
         return;
      }

      for (ResultItem item : queryResultArray) {
         if (item.resourceObject instanceof ManagedObjectReference) {
            ManagedObjectReference ref = (ManagedObjectReference) item.resourceObject;
            // Only distributed port groups are sorted; standard networks in the same result are
            // handled elsewhere.
            if (ManagedObjectUtil.isOfType(ref, DistributedVirtualPortgroup.class)) {
               if (ArrayUtil.isNullOrEmpty(item.properties)) {
                  continue;
               }

               for (PropertyValue pv : item.properties) {
                  // This property name is spelled out here and again in the chunked fetch, so a
                  // change must be made in both places.
                  if (pv.propertyName.equals("isUplinkPortgroup2") && pv.value instanceof Boolean) {
                     Boolean isUplink = (Boolean)pv.value;
                     if (!isUplink && distributedPgRefs != null) {
                        distributedPgRefs.add(ref);
                     } else if (isUplink && uplinkPgRefs != null) {
                        uplinkPgRefs.add(ref);
                     }
                  }
               }
            }
         }
      }
   }

   /**
    * Fetches port group properties in groups of at most CHUNK_SIZE references and returns one data
    * object per port group, in HashMap order. The switch cache is shared across chunks, so each
    * switch's properties are fetched once. A chunk whose request fails yields null, and both
    * update calls then do nothing for it, so its port groups are missing from the result. The
    * CHUNK_SIZE parameter hides the constant of the same name.
    */
   private NetworkSelectorPortgroupData[] retrieveDistributedPortGroupPropertiesInChunks(
         ManagedObjectReference[] dvPortgroupRefs, int CHUNK_SIZE, Set<ManagedObjectReference> distributedPgRefs,
         Set<ManagedObjectReference> uplinkPgRefs, Boolean shouldRetrieveIsUplink, Boolean shouldRetrieveExtendedData) {

      // Empty input, or a chunk size that is zero or negative, gives an empty array with no
      // request.
      if (ArrayUtil.isNullOrEmpty(dvPortgroupRefs) || CHUNK_SIZE <= 0) {
         return new NetworkSelectorPortgroupData[0];
      }

      Map<ManagedObjectReference, NetworkSelectorPortgroupData> portgroupsData
         = new HashMap<ManagedObjectReference, NetworkSelectorPortgroupData>();
      Map<ManagedObjectReference, NetworkSelectorDvsData> dvsDataMap
         = new HashMap<ManagedObjectReference, NetworkSelectorDvsData>();
      Map<ManagedObjectReference, ManagedObjectReference> portgroupDvsKeys
         = new HashMap<ManagedObjectReference, ManagedObjectReference>();
      // Rounded up so a partial last chunk is fetched: 10000 / 4096 is about 2.44, giving 3
      // chunks.
      int numberOfChunks = (int) Math.ceil((double) dvPortgroupRefs.length / CHUNK_SIZE);

      for (int i = 0; i < numberOfChunks; i++) {
         PropertyValue[] propertyArray = null;
         ManagedObjectReference[] refs = null;
         // Every chunk but the last is full. The last one ends at the array length, so with 10000
         // references chunk 2 covers indexes 8192 to 9999.
         if (i < numberOfChunks - 1) {
            refs = Arrays.copyOfRange(dvPortgroupRefs, CHUNK_SIZE * i,
                  CHUNK_SIZE * i + CHUNK_SIZE);
         } else {
            refs =  Arrays.copyOfRange(dvPortgroupRefs, CHUNK_SIZE * i, dvPortgroupRefs.length);
         }

         try {
            Collection<String> propertiesCollection = new ArrayList<String>();
            propertiesCollection.add(NAME_PROPERTY);
            propertiesCollection.add(DVS_PROPERTY);
            // isUplinkPortgroup2 is requested only when the caller has not already sorted the
            // references into sets.
            if (shouldRetrieveIsUplink) {
               propertiesCollection.add("isUplinkPortgroup2");
            }
            // Extended properties feed the VLAN, security, teaming, shaping and pool fields that
            // populatePortConfigSettings reads from the default port configuration.
            if(shouldRetrieveExtendedData) {
               propertiesCollection.add(VM_LENGTH_PROPERTY);
               propertiesCollection.add(DEFAULT_PORT_CONFIG_PROPERTY);
               propertiesCollection.add(NUM_PORTS_PROPERTY);
               propertiesCollection.add(TYPE_PROPERTY);
            }

            String[] propertiesArr = propertiesCollection.toArray(new String[propertiesCollection.size()]);
            propertyArray = QueryUtil.getProperties(_dataService, refs, propertiesArr);
         } catch (Exception e) {
            _logger.error("Retrieval of distributed network properties failed:" + e.getLocalizedMessage());
         }

         // Switch data must be cached before the port groups are processed, because port
         // configuration parsing reads the switch's uplinks, pools and private VLAN table.
         updateDvsMap(propertyArray, dvsDataMap);
         // The same map collects results across chunks, so each port group keeps one data object.
         updatePortGroupsMap(propertyArray, portgroupsData, dvsDataMap, distributedPgRefs, uplinkPgRefs, portgroupDvsKeys);
      }

      // The result holds every port group that returned at least one property value.
      return portgroupsData.values().toArray(new NetworkSelectorPortgroupData[portgroupsData.size()]);
   }


   /**
    * Folds one chunk's property values into the per-port-group objects, creating each object the
    * first time its reference appears. The uplink flag is set from the caller's sets when it has
    * them; a fetched isUplinkPortgroup2 value is applied as its property comes up. Each value is
    * matched to its field by property name.
    */
   private void updatePortGroupsMap(PropertyValue[] propertyArray,
         Map<ManagedObjectReference, NetworkSelectorPortgroupData> portgroupsData,
         Map<ManagedObjectReference, NetworkSelectorDvsData> dvsDataMap, Set<ManagedObjectReference> distributedPgRefs,
         Set<ManagedObjectReference> uplinkPgRefs,
         Map<ManagedObjectReference, ManagedObjectReference> portgroupDvsKeys) {

      // Runs over the whole chunk first, so the port-group-to-switch mapping is complete no matter
      // in what order the properties arrive.
      populatePgToDvsMap(propertyArray, portgroupDvsKeys);

      if (ArrayUtil.isNullOrEmpty(propertyArray)) {
         return;
      }

      for (PropertyValue pv : propertyArray) {
         ManagedObjectReference ref = (ManagedObjectReference)pv.resourceObject;
         NetworkSelectorPortgroupData portgroupData = portgroupsData.get(ref);
         if (portgroupData == null) {
            portgroupData = new NetworkSelectorPortgroupData();
            portgroupData.networkRef = ref;
            portgroupsData.put(ref, portgroupData);
         }

         // The sets take effect only when the caller passed them; the by-reference path passes
         // null and relies on the fetched property instead.
         if (distributedPgRefs != null && distributedPgRefs.contains(ref)) {
            portgroupData.isUplink = false;
         } else if (uplinkPgRefs != null && uplinkPgRefs.contains(ref)) {
            portgroupData.isUplink = true;
         }

         // Two lookups, port group to switch and switch to cached data. Either can miss, for
         // instance when the switch request failed, and dvsData is then null.
         NetworkSelectorDvsData dvsData = dvsDataMap.get(portgroupDvsKeys.get(ref));
         if (dvsData != null) {
            portgroupData.dvsName = dvsData.name;
         }
         if (pv.propertyName.equals(NAME_PROPERTY) && pv.value instanceof String) {
            portgroupData.name = (String)pv.value;
         }else if (pv.propertyName.equals(VM_LENGTH_PROPERTY) && pv.value != null) {
            // Accepts any value type by parsing its string form, unlike the standard network path,
            // which requires an Integer.
            portgroupData.vmCount = Integer.parseInt(pv.value.toString());
         } else if (pv.propertyName.equals(NUM_PORTS_PROPERTY) && pv.value instanceof Integer) {
            portgroupData.portCount = (Integer)pv.value;
         } else if (pv.propertyName.equals(TYPE_PROPERTY) && pv.value instanceof String) {
            portgroupData.type = (String)pv.value;
         } else if(pv.propertyName.equals(IP_POOL_NAME_PROPERTY) && pv.value instanceof String) {
            portgroupData.ipPoolName = (String)pv.value;
         } else if(pv.propertyName.equals(DEFAULT_PORT_CONFIG_PROPERTY) &&
               pv.value instanceof DistributedVirtualPort.Setting){
            DistributedVirtualPort.Setting setting =
                  (DistributedVirtualPort.Setting) pv.value;
            // dvsData may be null; the helpers then skip the unused uplinks, the pool name and the
            // private VLAN id lookup.
            populatePortConfigSettings(portgroupData, setting, dvsData);
         } else if (pv.propertyName.equals("isUplinkPortgroup2") &&
               pv.value instanceof Boolean) {
            portgroupData.isUplink = (Boolean) pv.value;
         }
      }
   }

   /**
    * Copies the default port configuration into the data object. Security, teaming, monitoring,
    * blocking and VLAN are read only from a VMware port policy. Traffic shaping and the resource
    * pool key are read from any setting. Each field is assigned only when its policy value is
    * present, so absent values leave the object's defaults.
    */
   private void populatePortConfigSettings(NetworkSelectorPortgroupData portgroupData,
         DistributedVirtualPort.Setting setting, NetworkSelectorDvsData dvsData) {
      if (setting == null || portgroupData == null) {
         return;
      }

      VmwareDistributedVirtualSwitch.VmwarePortConfigPolicy vmwareSetting = null;
      // A setting of another type skips the whole VMware-specific block below.
      if (setting instanceof VmwareDistributedVirtualSwitch.VmwarePortConfigPolicy) {
         vmwareSetting = (VmwareDistributedVirtualSwitch.VmwarePortConfigPolicy) setting;
      }

      if (vmwareSetting != null) {
         if (vmwareSetting.securityPolicy != null) {
            if (vmwareSetting.securityPolicy.allowPromiscuous != null) {
               portgroupData.securityAllowPromiscuous = vmwareSetting.securityPolicy.allowPromiscuous.value;
            }
            if (vmwareSetting.securityPolicy.macChanges != null) {
               portgroupData.securityMacChanges = vmwareSetting.securityPolicy.macChanges.value;
            }
            if (vmwareSetting.securityPolicy.forgedTransmits != null) {
               portgroupData.securityForgedTransmits = vmwareSetting.securityPolicy.forgedTransmits.value;
            }
         }

         if (vmwareSetting.uplinkTeamingPolicy != null) {
            if (vmwareSetting.uplinkTeamingPolicy.policy != null) {
               portgroupData.failoverLoadBalancing = vmwareSetting.uplinkTeamingPolicy.policy.value;
            }
            if( vmwareSetting.uplinkTeamingPolicy.failureCriteria != null){
               // The failure detection field holds the beacon-check flag of the failure criteria.
               portgroupData.failoverFailureDetection
               = vmwareSetting.uplinkTeamingPolicy.failureCriteria.checkBeacon.value;
            }
            if( vmwareSetting.uplinkTeamingPolicy.notifySwitches != null){
               portgroupData.failoverNotifySwitches = vmwareSetting.uplinkTeamingPolicy.notifySwitches.value;
            }
            if( vmwareSetting.uplinkTeamingPolicy.rollingOrder != null){
               portgroupData.failoverFailback = vmwareSetting.uplinkTeamingPolicy.rollingOrder.value;
            }
            if( vmwareSetting.uplinkTeamingPolicy.uplinkPortOrder != null){
               if (vmwareSetting.uplinkTeamingPolicy.uplinkPortOrder.activeUplinkPort != null) {
                  portgroupData.failoverActiveUplinksText =
                        NetworkSelectorUtil.convertArrayToString(
                              vmwareSetting.uplinkTeamingPolicy.uplinkPortOrder.activeUplinkPort, UPLINKS_DELIMITER);
               }
               if (vmwareSetting.uplinkTeamingPolicy.uplinkPortOrder.standbyUplinkPort != null) {
                  portgroupData.failoverStandbyUplinksText =
                        NetworkSelectorUtil.convertArrayToString(
                              vmwareSetting.uplinkTeamingPolicy.uplinkPortOrder.standbyUplinkPort, UPLINKS_DELIMITER);
               }
               // Set whenever an uplink order exists, even if no active or standby list was given.
               portgroupData.failoverUnusedUplinksText =
                     getUnusedUplinkText(dvsData, vmwareSetting.uplinkTeamingPolicy.uplinkPortOrder);
            }
         }

         if (vmwareSetting.ipfixEnabled != null) {
            portgroupData.monitoringStatus = vmwareSetting.ipfixEnabled.value;
         }

         if (vmwareSetting.blocked != null) {
            portgroupData.portBlockingStatus = vmwareSetting.blocked.value;
         }

         if (vmwareSetting.vlan != null) {
            // VLAN fields drive destination matching in getDestinationNetworksByContext.
            populateVlanData(portgroupData, dvsData, vmwareSetting.vlan);
         }
      }

      // Inbound and outbound shaping are copied field by field in the same way.
      if (setting.inShapingPolicy != null) {
         if (setting.inShapingPolicy.enabled != null) {
            portgroupData.trafficShapingInStatus = setting.inShapingPolicy.enabled.value;
         }
         if (setting.inShapingPolicy.averageBandwidth != null) {
            portgroupData.trafficShapingInAvgBw = setting.inShapingPolicy.averageBandwidth.value;
         }
         if (setting.inShapingPolicy.peakBandwidth != null) {
            portgroupData.trafficShapingInPeakBw = setting.inShapingPolicy.peakBandwidth.value;
         }
         if (setting.inShapingPolicy.burstSize != null) {
            portgroupData.trafficShapingInBurstSize = setting.inShapingPolicy.burstSize.value;
         }
      }

      if (setting.outShapingPolicy != null) {
         if (setting.outShapingPolicy.enabled != null) {
            portgroupData.trafficShapingOutStatus = setting.outShapingPolicy.enabled.value;
         }
         if (setting.outShapingPolicy.averageBandwidth != null) {
            portgroupData.trafficShapingOutAvgBw = setting.outShapingPolicy.averageBandwidth.value;
         }
         if (setting.outShapingPolicy.peakBandwidth != null) {
            portgroupData.trafficShapingOutPeakBw = setting.outShapingPolicy.peakBandwidth.value;
         }
         if (setting.outShapingPolicy.burstSize != null) {
            portgroupData.trafficShapingOutBurstSize = setting.outShapingPolicy.burstSize.value;
         }
      }

      // A missing key becomes null, which populateNetworkResoucePoolData treats as associated.
      populateNetworkResoucePoolData(portgroupData, dvsData,
            setting.networkResourcePoolKey != null ? setting.networkResourcePoolKey.value : null);
   }

   /**
    * Fills vlanType and vlanId from the VLAN spec type: private VLAN, trunk or single access id.
    * Any other spec leaves both fields unchanged.
    */
   private void populateVlanData(NetworkSelectorPortgroupData portgroupData,
         NetworkSelectorDvsData dvsData, VmwareDistributedVirtualSwitch.VlanSpec vlanSpec) {
      if (vlanSpec instanceof VmwareDistributedVirtualSwitch.PvlanSpec) {
         VmwareDistributedVirtualSwitch.PvlanSpec vlan = (VmwareDistributedVirtualSwitch.PvlanSpec)vlanSpec;
         // vlanId starts empty and stays so when the switch data or a matching private VLAN entry
         // is missing; secondaryVlanId and pvlanType are then left unset.
         portgroupData.vlanType = "privateVlan";
         portgroupData.vlanId = "";

         if (dvsData != null && !ArrayUtil.isNullOrEmpty(dvsData.pvlanConfig)) {
            for (VmwareDistributedVirtualSwitch.PvlanMapEntry map : dvsData.pvlanConfig) {
               // For example, pvlanId 201 with an entry of primary 200, secondary 201 and type
               // community gives vlanId "200", secondaryVlanId "201" and pvlanType "community". If
               // several entries match, the last one wins.
               if (map.secondaryVlanId == vlan.pvlanId) {
                  portgroupData.vlanId = Integer.toString(map.primaryVlanId);
                  portgroupData.secondaryVlanId = Integer.toString(map.secondaryVlanId);
                  portgroupData.pvlanType = map.pvlanType;
               }
            }
         }
      } else if (vlanSpec instanceof VmwareDistributedVirtualSwitch.TrunkVlanSpec) {
         // The trunk id is the formatted range list, so trunk port groups match only when their
         // whole range text is equal.
         VmwareDistributedVirtualSwitch.TrunkVlanSpec vlan = (VmwareDistributedVirtualSwitch.TrunkVlanSpec)vlanSpec;
         portgroupData.vlanType = "vlanTrunk";
         portgroupData.vlanId = formatVlanTrunkRange(vlan.vlanId);
      } else if (vlanSpec instanceof VmwareDistributedVirtualSwitch.VlanIdSpec) {
         VmwareDistributedVirtualSwitch.VlanIdSpec vlan = (VmwareDistributedVirtualSwitch.VlanIdSpec)vlanSpec;
         portgroupData.vlanType = "vlanAccess";
         // The access id is the decimal VLAN number.
         portgroupData.vlanId = Integer.toString(vlan.vlanId);
      }
   }

   /**
    * Joins the ranges with ", " and writes a range as one number when start equals end. For
    * example, [0-0], [100-200], [300-300] gives "0, 100-200, 300". A null or empty array gives an
    * empty string.
    */
   private static String formatVlanTrunkRange(NumericRange[] ranges) {
      StringBuilder rangeString = new StringBuilder();

      if(ArrayUtil.isNullOrEmpty(ranges)) {
         return rangeString.toString();
      }

      for(int i = 0; i < ranges.length; i++) {
         NumericRange range = ranges[i];
         // A null entry is logged and adds no text, but the separator is still appended after it.
         if(range != null) {
            if(range.start == range.end)
               rangeString.append(range.start);
            else {
               rangeString.append(range.start);
               rangeString.append("-");
               rangeString.append(range.end);
            }
         } else {
            _logger.error("Null NumericRange detected!");
         }

         // The separator is added between entries only, never after the last one.
         if(i < ranges.length-1) {
            rangeString.append(UPLINKS_DELIMITER);
         }
      }

      return rangeString.toString();
   }

   /**
    * Lists the switch's uplink names that are neither active nor standby, in the switch's order.
    * For example, uplinks u1, u2, u3 and u4 with active u1 and standby u3 give "u2, u4". Returns
    * null when either argument is null.
    */
   private String getUnusedUplinkText(NetworkSelectorDvsData dvsData,
         VmwareDistributedVirtualSwitch.UplinkPortOrderPolicy uplinkPortOrder) {
      if(uplinkPortOrder == null || dvsData == null) {
         return null;
      }

      //find used uplinks
      Set<String> usedUplinks = new HashSet<String>();
      List<String> unusedUplink = new ArrayList<String>();

      // Active and standby names go into one set, since an uplink in either list counts as used.
      if (!ArrayUtil.isNullOrEmpty(uplinkPortOrder.activeUplinkPort)) {
         for(String uplink: uplinkPortOrder.activeUplinkPort) {
            usedUplinks.add(uplink);
         }
      }
      if (!ArrayUtil.isNullOrEmpty(uplinkPortOrder.standbyUplinkPort)) {
         for(String uplink: uplinkPortOrder.standbyUplinkPort) {
            usedUplinks.add(uplink);
         }
      }

      //find out the difference
      if(!ArrayUtil.isNullOrEmpty(dvsData.uplinkPortName)) {
         // Without uplink names on the switch, an empty array is passed to the converter.
         for (String uplink : dvsData.uplinkPortName) {
            if (!usedUplinks.contains(uplink)) {
               unusedUplink.add(uplink);
            }
         }
      }

      // The same ", " separator as the active and standby texts.
      return NetworkSelectorUtil.convertArrayToString(unusedUplink.toArray(new String[unusedUplink.size()]), UPLINKS_DELIMITER);
   }

   /**
    * Records, from a chunk's switch property values, which switch owns each port group. Later
    * chunks add to the same map.
    */
   private void populatePgToDvsMap(PropertyValue[] propertyArray,
         Map<ManagedObjectReference, ManagedObjectReference> portgroupDvsKeys) {

      if (ArrayUtil.isNullOrEmpty(propertyArray)) {
         return;
      }

      // Only values that are references count; anything else leaves that port group without a
      // switch.
      for (PropertyValue pv : propertyArray) {
         if (pv.propertyName.equals(DVS_PROPERTY) &&
               pv.value instanceof ManagedObjectReference) {
            portgroupDvsKeys.put((ManagedObjectReference)pv.resourceObject,
                  (ManagedObjectReference)pv.value);
         }
      }
   }

   /**
    * Fetches and caches the properties of switches referenced by this chunk that are not yet
    * cached, merging each value into that switch's data object by property name.
    */
   private void updateDvsMap(PropertyValue[] propertyArray,
         Map<ManagedObjectReference, NetworkSelectorDvsData> dvsDataMap) {

      // The list can hold one switch once for each of its port groups in the chunk, because the
      // cache is filled only after the request below.
      ArrayList<ManagedObjectReference> missedVdsKeys = getRefsForMissingDvses(propertyArray, dvsDataMap);
      if (ArrayUtil.isNullOrEmpty(missedVdsKeys)) {
         return;
      }

      PropertyValue[] missedVdsProperties = retrieveDvsProperties(missedVdsKeys.toArray(new ManagedObjectReference[missedVdsKeys.size()]));

      // A failed request caches nothing, so the next chunk that refers to the same switches asks
      // for them again.
      if (ArrayUtil.isNullOrEmpty(missedVdsProperties)) {
         return;
      }

      for (PropertyValue pv : missedVdsProperties) {
         ManagedObjectReference ref = (ManagedObjectReference)pv.resourceObject;
         NetworkSelectorDvsData dvsData = null;
         // Creates the switch entry on its first property so the values below add to one object.
         if ((dvsData = dvsDataMap.get(ref)) == null) {
            dvsData = new NetworkSelectorDvsData();
            dvsDataMap.put(ref, dvsData);
         }

         if (pv.propertyName.equals(NAME_PROPERTY) && pv.value instanceof String) {
            dvsData.name = (String)pv.value;
         } else if (pv.propertyName.equals(DVS_UUID_PROPERTY) && pv.value instanceof String) {
            dvsData.uuid = (String)pv.value;
         } else if (pv.propertyName.equals(DVS_NETWORK_RESOURCE_POOL_PROPERTY) &&
               pv.value instanceof NetworkResourcePool[]) {
            dvsData.networkResourcePool = (NetworkResourcePool[])pv.value;
         } else if (pv.propertyName.equals(DVS_UPLINK_PORT_POLICY_PROPERTY) &&
               pv.value instanceof String[]) {
            dvsData.uplinkPortName = (String[])pv.value;
         } else if (pv.propertyName.equals(DVS_PVLAN_CONFIG) &&
               pv.value instanceof VmwareDistributedVirtualSwitch.PvlanMapEntry[]) {
            dvsData.pvlanConfig = (VmwareDistributedVirtualSwitch.PvlanMapEntry[])pv.value;
         }
      }
   }

   /**
    * Returns the switch references named by the chunk's switch property that have no cache entry
    * yet. The list is empty when the chunk has no values.
    */
   private ArrayList<ManagedObjectReference> getRefsForMissingDvses(PropertyValue[] propertyArray,
         Map<ManagedObjectReference, NetworkSelectorDvsData> dvsDataMap) {
      ArrayList<ManagedObjectReference> missedVdsKeys = new ArrayList<ManagedObjectReference>();
      if(ArrayUtil.isNullOrEmpty(propertyArray)) {
         return missedVdsKeys;
      }

      for (PropertyValue pv : propertyArray) {
         if (pv.propertyName.equals(DVS_PROPERTY) &&
               pv.value instanceof ManagedObjectReference) {
            ManagedObjectReference dvsRef = (ManagedObjectReference)pv.value;
            // A switch already cached by an earlier chunk is not requested again.
            if (dvsDataMap.get(dvsRef) == null) {
               missedVdsKeys.add(dvsRef);
            }
         }
      }
      return missedVdsKeys;
   }

   /**
    * Fetches name, UUID, resource pools, uplink names and private VLAN table for the given
    * switches. Returns null when the request throws.
    */
   private PropertyValue[] retrieveDvsProperties(ManagedObjectReference[] dvsRefs) {
      PropertyValue[] pvArr = null;

      try {
         pvArr = QueryUtil.getProperties(_dataService, dvsRefs, new String[] {
               NAME_PROPERTY, DVS_UUID_PROPERTY, DVS_NETWORK_RESOURCE_POOL_PROPERTY, DVS_UPLINK_PORT_POLICY_PROPERTY,
               DVS_PVLAN_CONFIG });
      } catch (Exception e) {
         _logger.error("Retrieval of dvs properties failed: " + e.getLocalizedMessage());
      }

      return pvArr;
   }

   /**
    * Fetches name, accessibility, IP pool name and VM count for standard networks and builds one
    * data object per network, each marked as standard. Results come back in HashMap order. A
    * failed request yields an empty array.
    */
   private NetworkSelectorPortgroupData[] retrieveStandardNetworkProperties(ManagedObjectReference[] networkRefs) {

      PropertyValue[] propertyArray = null;
      try {
         propertyArray = QueryUtil.getProperties(_dataService, networkRefs, new String[] {
               NAME_PROPERTY, ACCESSIBLE_PROPERTY, IP_POOL_NAME_PROPERTY, VM_LENGTH_PROPERTY});
      } catch (Exception e) {
         _logger.error("Retrieval of standard network properties failed:" + e.getLocalizedMessage());
      }

      Map<String, NetworkSelectorPortgroupData> standardNetworks
      = new HashMap<String, NetworkSelectorPortgroupData>();

      // Also covers the failed request above, since propertyArray is still null then.
      if (ArrayUtil.isNullOrEmpty(propertyArray)) {
         return new NetworkSelectorPortgroupData[0];
      }

      for (PropertyValue pv : propertyArray) {
         // Values not tied to a reference cannot be assigned to a network, so they are skipped.
         if(pv.resourceObject == null || !(pv.resourceObject instanceof ManagedObjectReference)) {
			 continue;
		 }

         NetworkSelectorPortgroupData data = null;
         // Objects are keyed by the reference's string form, so references that print the same
         // share one object.
         if ((data = standardNetworks.get(pv.resourceObject.toString())) == null) {
            data = new NetworkSelectorPortgroupData();
            data.networkRef = (ManagedObjectReference) pv.resourceObject;
            data.isStandardNetwork = true;
            standardNetworks.put(pv.resourceObject.toString(), data);
         }

         if (pv.propertyName.equals(NAME_PROPERTY) && pv.value instanceof String) {
            data.name = (String)pv.value;
         } else if (pv.propertyName.equals(ACCESSIBLE_PROPERTY) && pv.value instanceof Boolean) {
            data.isAccessible = (Boolean)pv.value;
         } else if (pv.propertyName.equals(VM_LENGTH_PROPERTY) && pv.value instanceof Integer) {
            // The count is accepted only as an Integer; other value types leave vmCount unset.
            data.vmCount = (Integer)pv.value;
         } else if(pv.propertyName.equals(IP_POOL_NAME_PROPERTY) && pv.value instanceof String) {
            data.ipPoolName = (String)pv.value;
         }
      }

      // One entry per network that returned at least one property value tied to a reference.
      return standardNetworks.values().toArray(new NetworkSelectorPortgroupData[standardNetworks.values().size()]);
   }
}

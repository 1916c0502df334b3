/*
 * Chooses destination networks for the network adapters of VMs being moved to a host or cluster,
 * and separately returns the first network related to a host or cluster in type-then-name order.
 * The migration path sends one data-service request for the VMs' related networks and their
 * devices, then builds one match per Ethernet card. It fetches names for the source networks, asks
 * the matcher service for destination candidates, and fetches their data the same way.
 * NetworkMatchFactory pairs each source network with a destination by name, and the pairs are
 * copied back onto each adapter match. Network data is gathered per type (standard, opaque,
 * distributed port group), with port groups fetched in chunks.
 */
package com.vmware.vsphere.client.h5.vm.impl;

import com.vmware.vim.binding.vim.ClusterComputeResource;
import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vim.Network;
import com.vmware.vim.binding.vim.OpaqueNetwork;
import com.vmware.vim.binding.vim.dvs.DistributedVirtualPortgroup;
import com.vmware.vim.binding.vim.vm.device.VirtualDevice;
import com.vmware.vim.binding.vim.vm.device.VirtualEthernetCard;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.Constraint;
import com.vmware.vise.data.PropertySpec;
import com.vmware.vise.data.ResourceSpec;
import com.vmware.vise.data.query.Comparator;
import com.vmware.vise.data.query.CompositeConstraint;
import com.vmware.vise.data.query.Conjoiner;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.OrderingCriteria;
import com.vmware.vise.data.query.OrderingPropertySpec;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.RequestSpec;
import com.vmware.vise.data.query.Response;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.data.query.ResultSpec;
import com.vmware.vise.data.query.SortType;
import com.vmware.vise.data.query.impl.Utils;
import com.vmware.vise.data.query.internal.PropertyProviderBean;
import com.vmware.vise.data.query.type;
import com.vmware.vise.data.query.util.QueryUtil;
import com.vmware.vise.util.ArrayUtil;
import com.vmware.vise.util.ObjectUtil;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vise.vim.commons.VcServiceUtil;
import com.vmware.vsphere.client.h5.vm.model.VmNetworkAdapterNetworkMatch;
import com.vmware.vsphere.client.modules.api.networkselector.NetworkSelectorMatcherResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Allows retrieving destination networks for multiple VMs to be migrated in the
 * same target.
 */
public class VmNetworkSelectorPropertyProvider implements PropertyProviderBean {

   /*
    * Max number of distributed port groups whose properties are queried in
    * one call.
    */
   private static final int CHUNK_SIZE = 4096;

   /*
    * Property paths
    */
   static final String NAME_PROPERTY = "name";
   /**
    * Both opaque paths select the summary only when it is an OpaqueNetworkSummary; their values
    * are joined by getOpaqueNetworkKey into a type/id key.
    */
   static final String OPAQUE_NETWORK_TYPE_PROPERTY = "summary[@type='OpaqueNetworkSummary'].opaqueNetworkType";
   static final String OPAQUE_NETWORK_ID_PROPERTY = "summary[@type='OpaqueNetworkSummary'].opaqueNetworkId";
   static final String IS_UPLINK_PORT_GROUP_PROPERTY = "isUplinkPortgroup";
   static final String DVPG_KEY_PROPERTY = "key";
   /**
    * Fetched only for destination port groups, then copied to each adapter match as
    * destinationSwitchUuid.
    */
   static final String DVPG_DVS_UUID_PROPERTY = "dvsUuid";
   /**
    * Read by getAdaptersDataForVms, which expects the value at properties[0] to be a VirtualDevice
    * array.
    */
   static final String VM_DEVICES_PROPERTY = "config.hardware.device";

   /*
    * Properties for which we are going to retrieve property values for standard
    * networks
    */

   private static final String [ ] STD_NETWORK_PROPERTIES = 
      new String [ ] {
         NAME_PROPERTY
   };

   /*
    * Properties for which we are going to retrieve property values for opaque
    * networks
    */
   private static final String [ ] OPAQUE_NETWORK_PROPERTIES = 
      new String [ ] {
         NAME_PROPERTY,
         OPAQUE_NETWORK_TYPE_PROPERTY,
         OPAQUE_NETWORK_ID_PROPERTY
   };

   /*
    * Properties for which we are going to retrieve property values for
    * distributed port groups
    */
   private static final String [ ] DVPG_SOURCE_NETWORK_PROPERTIES = 
      new String [ ] {
         NAME_PROPERTY,
         DVPG_KEY_PROPERTY
   };

   /**
    * Destination port groups also need the switch UUID, which is copied onto matches; source port
    * groups only need name and key.
    */
   private static final String [ ] DVPG_DESTINATION_NETWORK_PROPERTIES = 
      new String [ ] {
         NAME_PROPERTY,
         DVPG_KEY_PROPERTY,
         DVPG_DVS_UUID_PROPERTY
   };

   /*
    * Network relationships from VM to networks
    */
   private static final String VM_NETWORK_RELATION = "allNetwork";

   /*
    * Generic networks (standard networks + opaque networks + distributed port
    * groups)
    */
   private static final String ANY_NETWORK_TYPE = "AnyNetwork";

   /*
    * Generic networks (standard networks + opaque networks + distributed port
    * groups) order by network type and name constants
    */
   private static final String NETWORK_TYPE_PROPERTY = "networkType";
   /**
    * Same path as NAME_PROPERTY; used as the secondary sort key after the network type.
    */
   private static final String NETWORK_NAME_PROPERTY = "name";

   /*
    * Network relationships from host to specific networks
    */
   private static final String STANDARD_NETWORK_RELATION = "standardnetwork";
   /**
    * Used only by getFirstNetworkWithAssignPrivilege; which port group relation applies depends on
    * whether the target is a host or a cluster.
    */
   private static final String OPAQUE_NETWORK_RELATION = "opaquenetwork";
   private static final String HOST_DV_PORT_GROUP_RELATION = "dvpg";

   /*
    * Network relationship from Cluster to port groups only
    */
   private static final String CLUSTER_DV_PORT_GROUP_RELATION = "pg";
   /*
    * Whether the user has the network assign privilege on a network
    */
   public static final String HAS_ASSIGN_PRIVILEGE_PROPERTY = "hasNetworkAssignPrivilege";

   /*
    * Port group type property
    */
   public static final String PORT_GROUP_TYPE_PROPERTY = "config.type";

   /**
    * Shared by all instances; records unmatched networks at info level and failed queries as
    * errors, which are logged and not rethrown.
    */
   private static Log _logger = LogFactory.getLog(VmNetworkSelectorPropertyProvider.class);

   /**
    * Every query in this class goes through this service.
    */
   private final DataService _dataService;

   /**
    * Supplies the destination candidates for the source network names and whether only one network
    * is available.
    */
   private final VmNetworkSelectorMatcherService _networkSelectorMatcherService;

   /**
    * Creates new instance of VmNetworkSelectorPropertyProvider
    */
   public VmNetworkSelectorPropertyProvider(DataService dataService,
                                            VmNetworkSelectorMatcherService networkSelectorMatcherService) {
      this._dataService = dataService;
      this._networkSelectorMatcherService = networkSelectorMatcherService;
   }

   /**
    * Retrieves a collection of VmNetworkAdapterNetworkMatch instances, each
    * containing the destination network to assign to a VM's network adapter.
    * @param destination object of type HostSystem or ClusterComputeResource
    * @param vms the VMs to be migrated
    */
   @type("HostSystem,ClusterComputeResource")
   public VmNetworkAdapterNetworkMatch [ ] getDestinationNetworksForMigrateVms(final ManagedObjectReference destination,
                                                                               final Object [ ] vms) throws Exception {
      // all VMs, which we have to configure
      final ManagedObjectReference [ ] vmRefs = ArrayUtil.getTypedArray(vms, ManagedObjectReference.class);
      // A null or empty VM array gives an empty result without any query.
      if (ArrayUtils.isEmpty(vmRefs)) {
         return new VmNetworkAdapterNetworkMatch[0];
      }

      /*
       * Stores all possible source networks with their respective keys in their
       * destinations
       */
      final Map<String, ManagedObjectReference> networksByKey =
               new HashMap<String, ManagedObjectReference>();

      /*
       * Stores all VM related networks
       */
      final List<Object> sourceNetworks = new ArrayList<Object>();

      // Initialize QuerySpec.
      final QuerySpec sourceNetworksQuerySpec = getSourceNetworkDataQuerySpec(vmRefs);
      // Both queries go in one request so their result sets come back in the same order: index 0
      // holds the networks, index 1 the VM devices.
      final QuerySpec adaptersDataForVmsQuerySpec = getAdaptersDataForVmsQuerySpec(vmRefs);

      final RequestSpec requestSpec = new RequestSpec();
      requestSpec.querySpec = new QuerySpec[] { sourceNetworksQuerySpec,
               adaptersDataForVmsQuerySpec };

      // Query the data service for the data
      Response response = new Response();
      // The reply's result sets follow the order of requestSpec.querySpec.
      response = _dataService.getData(requestSpec);

      final ResultSet[] resultSets = response.resultSet;

      // Only the network result set is checked here; a missing or empty reply is reported with a
      // localized error message.
      if ((resultSets == null) || (resultSets.length == 0) || (resultSets[0] == null)) { throw new Exception(
               Utils.getLocalizedString("error.emptyResult")); }

      // populate the list of networks and networksByKey map
      populateSourceNetworks(resultSets[0], networksByKey, sourceNetworks);

      // get devices data for each VM
      final List<VmNetworkAdapterNetworkMatch> matches =
               getAdaptersDataForVms(resultSets[1], networksByKey);

      // Source network names come from separate per-type property queries; standard networks,
      // opaque networks and port groups land in the list in that type order, and objects of other
      // types are dropped.
      final List<NetworkData> sourceNetworksData =
               getNetworkSelectorFilteredNetworksByRefs(sourceNetworks.toArray(new Object [ sourceNetworks.size() ]),
                                                        IS_SOURCE_NETWORK);
      // Each adapter match gets the name of its source network; adapters whose network was not
      // resolved keep a null name.
      populateSourceNetworkData(matches, sourceNetworksData);

      // Identify best matches
      final List<String> sourceNetworkNames = getNetworkNames(sourceNetworksData);

      // The matcher gets the destination and the names in the order of sourceNetworksData, and
      // returns candidate destination references plus a flag that the factory uses for
      // single-network fallback.
      final NetworkSelectorMatcherResult result =
               _networkSelectorMatcherService.getMatchingNetworks(destination,
                                                                  sourceNetworkNames);

      final ManagedObjectReference [ ] matchedDestinationNetworks = result.matchedNetworks;

      // Candidates go through the same per-type retrieval as the sources, but with the destination
      // port group properties; references of other types are dropped.
      final List<NetworkData> destinationNetworksData =
               getNetworkSelectorFilteredNetworksByRefs(matchedDestinationNetworks,
                                                        IS_DESTINATION_NETWORK);

      // A count mismatch only logs details at info level; matching continues with whatever
      // candidates came back.
      if (matchedDestinationNetworks.length != sourceNetworkNames.size()) {
         List<String> destNetworksNames = new ArrayList<String>();
         for (NetworkData network : destinationNetworksData) {
            destNetworksNames.add(network.name);
         }
         _logger.info(String.format("Cannot match all source networks!"
                            + "\n--> computeResource = %s,"
                            + "\n--> sourceNetworkNames = %s,"
                            + "\n--> machingDestinationNetworks = %s,"
                            + "\n--> matchingDestinationNetworkNames = %s",
                     destination.toString(), ObjectUtil.prettyPrint(sourceNetworkNames),
                     ObjectUtil.prettyPrint(matchedDestinationNetworks),
                     ObjectUtil.prettyPrint(destNetworksNames)));
      }
      // The factory indexes destination data by name; singleNetworkAvailable lets a source with no
      // name match fall back to the lone destination.
      final NetworkMatchFactory networkMatchFactory =
               new NetworkMatchFactory(destinationNetworksData, result.singleNetworkAvailable);
      // One NetworkMatch per source network, in the same order as sourceNetworksData; a match's
      // destination can be null.
      final NetworkMatch networkMatches[] = new NetworkMatch[sourceNetworksData.size()];
      for (int i = 0; i < networkMatches.length; i++) {
         networkMatches[i] = networkMatchFactory.newNetworkMatch(sourceNetworksData.get(i));
      }

      /*
       * Convert the array of NetworkMatch into a mappings of which destination
       * network is matched to each source network
       */
      final Map<ManagedObjectReference, ManagedObjectReference> destinationNetworkBySource =
               new HashMap<ManagedObjectReference, ManagedObjectReference>(networkMatches.length);

      // If two source entries share a network reference, the later put wins; a null destination is
      // stored as such.
      for (final NetworkMatch networkMatch : networkMatches) {
         destinationNetworkBySource.put(networkMatch.source, networkMatch.destination);
      }

      // Source data is passed too, because a standard network with no name match is matched to
      // itself and its data then comes from the source list.
      populateDestinationNetworkData(matches, destinationNetworkBySource, sourceNetworksData,
                                     destinationNetworksData);

      // Adapters keep their order: VMs in result-set order, and within a VM the device order.
      return matches.toArray(new VmNetworkAdapterNetworkMatch [ matches.size() ]);
   }

   /**
    * Queries the networks related to the specified object and returns the
    * first one, ordered by network type and name.
    * @param targetRef the host the VM will be migrated to or the cluster we are
    *           selecting host from
    * @return the first network ServerObject to which the user has network
    *         assign privilege
    */
   @type("HostSystem,ClusterComputeResource")
   public ManagedObjectReference getFirstNetworkWithAssignPrivilege(final ManagedObjectReference targetRef) {
      // Stays null when no network matches or the query fails.
      ManagedObjectReference firstNetworkWithAssignPrivilege = null;

      /*
       * Find all networks in which the host or cluster have relationship
       */
      final Constraint standardNetworksConstraint = QueryUtil.createConstraintForRelationship(targetRef, STANDARD_NETWORK_RELATION, Network.class.getSimpleName());
      final Constraint opaqueNetworksConstraint =
               QueryUtil.createConstraintForRelationship(targetRef, OPAQUE_NETWORK_RELATION, OpaqueNetwork.class.getSimpleName());
      String relation = null;
      // The port group relation differs by target kind, so any other managed object type is
      // rejected before a query is sent.
      if (ManagedObjectUtil.isOfType(targetRef, HostSystem.class)) {
         relation = HOST_DV_PORT_GROUP_RELATION;
      } else if (ManagedObjectUtil.isOfType(targetRef, ClusterComputeResource.class)) {
         relation = CLUSTER_DV_PORT_GROUP_RELATION;
      } else {
         throw new IllegalArgumentException("Target is of invalid type: " + targetRef.getType()
                  + " !");
      }
      final Constraint distributedPortGroupsConstraint = QueryUtil.createConstraintForRelationship(targetRef,
                                                               relation,
                                                               DistributedVirtualPortgroup.class.getSimpleName());

      /*
       * Exclude all uplink distributed port groups
       */
      final Constraint isUplinkConstraint =
               QueryUtil.createPropertyConstraint(DistributedVirtualPortgroup.class.getSimpleName(),
                                                  IS_UPLINK_PORT_GROUP_PROPERTY, Comparator.EQUALS,
                                                  Boolean.FALSE);
      // Uplink port groups are excluded by ANDing the relation with isUplinkPortgroup == false,
      // scoped to the port group type.
      final CompositeConstraint nonUplinkPortGroupsConstraint = new CompositeConstraint();
      nonUplinkPortGroupsConstraint.conjoiner = Conjoiner.AND;
      nonUplinkPortGroupsConstraint.nestedConstraints = new Constraint [ ] {
               distributedPortGroupsConstraint,
               isUplinkConstraint
      };
      nonUplinkPortGroupsConstraint.targetType = DistributedVirtualPortgroup.class.getSimpleName();

      /*
       * Identifying constraint that contains all related networks of the
       * specified reference.
       */
      final Constraint identifyingConstraint =
               QueryUtil.combineIntoSingleConstraint(new Constraint []
               {
                  standardNetworksConstraint,
                  opaqueNetworksConstraint,
                  nonUplinkPortGroupsConstraint
               },
                       Conjoiner.OR);
      // The list starts with the related-network constraint; the privilege filter is appended only
      // for some server versions, and all entries are then ANDed.
      final ArrayList<Constraint> constraintsList = new ArrayList<Constraint>();
      constraintsList.add(identifyingConstraint);

      // Each version check uses the server GUID of the target, with true passed as the second
      // argument in all three calls.
      final boolean isVc663orLater =
               VcServiceUtil.is663VcOrLaterByServerGuid(targetRef.getServerGuid(), true);
      final boolean isVc67orLater =
               VcServiceUtil.is67VcOrLaterByServerGuid(targetRef.getServerGuid(), true);
      final boolean isVc68orLater =
               VcServiceUtil.is68VcOrLaterByServerGuid(targetRef.getServerGuid(), true);

      /*
       * Filter by the assign privilege for VC 6.6.3 up to (excluding) 6.7, and
       * for VC 6.8 or later
       */
      if ((isVc663orLater && !isVc67orLater) || isVc68orLater) {
         // Applied to the generic network type, so it filters standard, opaque and port group
         // results alike.
         final Constraint hasAssignPrivilegeConstrained =
                  QueryUtil.createPropertyConstraint(ANY_NETWORK_TYPE, HAS_ASSIGN_PRIVILEGE_PROPERTY,
                                                     Comparator.EQUALS, true);
         constraintsList.add(hasAssignPrivilegeConstrained);
      }

      final Constraint finalConstraint = QueryUtil.combineIntoSingleConstraint(constraintsList.toArray(new Constraint [ constraintsList.size() ]),
                                                                               Conjoiner.AND);

      // Requested properties are port group ones only; the method reads just the object reference
      // of the first item, not these values.
      final PropertySpec propertySpec = new PropertySpec();
      propertySpec.type = DistributedVirtualPortgroup.class.getSimpleName();
      propertySpec.propertyNames = new String [ ] {
               IS_UPLINK_PORT_GROUP_PROPERTY,
               PORT_GROUP_TYPE_PROPERTY
      };

      // Ordering by network type, then name, both ascending; with maxResultCount of 1 the result
      // is the first network in that order.
      final OrderingPropertySpec order = new OrderingPropertySpec();
      order.orderingType = SortType.ASCENDING;
      order.propertyNames = new String [ ] {
               NETWORK_TYPE_PROPERTY,
               NETWORK_NAME_PROPERTY
      };

      final QuerySpec networksQuerySpec = new QuerySpec();
      networksQuerySpec.resourceSpec = new ResourceSpec();
      networksQuerySpec.resourceSpec.propertySpecs = new PropertySpec [ ] {
               propertySpec
      };
      networksQuerySpec.resourceSpec.constraint = finalConstraint;
      networksQuerySpec.resultSpec = new ResultSpec();
      // Only one item is needed: the first in the requested order.
      networksQuerySpec.resultSpec.maxResultCount = 1;
      networksQuerySpec.resultSpec.order = new OrderingCriteria();
      networksQuerySpec.resultSpec.order.orderingProperties = new OrderingPropertySpec [ ] {
               order
      };

      ResultSet networks = null;
      try {
         // A failed query is logged and treated like an empty result, so the method returns null
         // instead of throwing.
         networks = QueryUtil.getData(_dataService, networksQuerySpec);
      } catch (final Exception e) {
         _logger.error("Data retrieval of related networks failed.", e);
      }
      // The first item's resourceObject is cast to a reference and returned as the chosen network.
      if (networks != null && !ArrayUtils.isEmpty(networks.items)) {
         firstNetworkWithAssignPrivilege =
                  (ManagedObjectReference) networks.items[0].resourceObject;
      }
      return firstNetworkWithAssignPrivilege;
   }

   /*
    * Returns the port group key or the opaque network key for the specified
    * network, or null for other networks or a port group without a key.
    */
   private String getNetworkKey(final ManagedObjectReference networkMor,
                                final PropertyValue [ ] properties) {
      // For a port group the first key property found is returned; if none is present the loop
      // ends and null is returned.
      if (ManagedObjectUtil.isOfType(networkMor, DistributedVirtualPortgroup.class)) {
         for (final PropertyValue pv : properties) {
            if (DVPG_KEY_PROPERTY.equals(pv.propertyName)) { return (String) pv.value; }
         }
      } else if (ManagedObjectUtil.isOfType(networkMor, OpaqueNetwork.class)) {
         String opaqueNetworkId = null;
         String opaqueNetworkType = null;
         for (final PropertyValue pv : properties) {
            if (OPAQUE_NETWORK_ID_PROPERTY.equals(pv.propertyName)) {
               opaqueNetworkId = (String) pv.value;
            } else if (OPAQUE_NETWORK_TYPE_PROPERTY.equals(pv.propertyName)) {
               opaqueNetworkType = (String) pv.value;
            }
         }
         // Both id and type must be present; getOpaqueNetworkKey throws IllegalArgumentException
         // if either is empty, which propagates out of populateSourceNetworks and the public
         // method.
         return getOpaqueNetworkKey(opaqueNetworkId, opaqueNetworkType);
      }
      return null;
   }

   /*
    * Returns a query, which retrieves all network entities related with the
    * specified VMs
    */
   private QuerySpec getSourceNetworkDataQuerySpec(final ManagedObjectReference [ ] vmRefs) {
      // One relation constraint per VM, ORed together, so a network related to any listed VM
      // matches.
      final CompositeConstraint sourceNetworksConstraint = new CompositeConstraint();
      sourceNetworksConstraint.conjoiner = Conjoiner.OR;
      sourceNetworksConstraint.targetType = ANY_NETWORK_TYPE;
      sourceNetworksConstraint.nestedConstraints = new Constraint [ vmRefs.length ];
      for (int i = 0; i < vmRefs.length; i++) {
         final ManagedObjectReference vmRef = vmRefs[i];
         final Constraint networkRelation =
                  QueryUtil.createConstraintForRelationship(vmRef, VM_NETWORK_RELATION,
                                                            ANY_NETWORK_TYPE);

         sourceNetworksConstraint.nestedConstraints[i] = networkRelation;
      }

      // Keys and opaque id/type are requested because populateSourceNetworks needs them to map
      // adapter backings to networks; names are fetched later.
      final QuerySpec sourceNetworksQuerySpec =
               QueryUtil.buildQuerySpec(sourceNetworksConstraint, new String [ ] {
                        DVPG_KEY_PROPERTY,
                        OPAQUE_NETWORK_ID_PROPERTY,
                        OPAQUE_NETWORK_TYPE_PROPERTY
               });
      return sourceNetworksQuerySpec;
   }

   /*
    * Gets the result of the source network data query and populates the
    * networks list and networksByKey map
    */
   private void populateSourceNetworks(final ResultSet sourceNetworksResultSet,
                                       final Map<String, ManagedObjectReference> networksByPortgroupKey,
                                       final List<Object> sourceNetworks) {
      // Every result object is added to sourceNetworks, even ones that are not references;
      // getMorsOfType later drops those.
      for (final ResultItem sourceNetworkItem : sourceNetworksResultSet.items) {
         sourceNetworks.add(sourceNetworkItem.resourceObject);
         if (sourceNetworkItem.resourceObject instanceof ManagedObjectReference) {
            final ManagedObjectReference mor =
                     (ManagedObjectReference) sourceNetworkItem.resourceObject;
            final String networkKey = getNetworkKey(mor, sourceNetworkItem.properties);
            // Standard networks get no key and are not mapped, because adapters backed by them
            // name their network reference directly. A later item with the same key replaces an
            // earlier one.
            if (networkKey != null) {
               networksByPortgroupKey.put(networkKey, mor);
            }
         }
      }
   }

   /*
    * Returns a query, which retrieves all network adapters related with the
    * specified VMs
    */
   private QuerySpec getAdaptersDataForVmsQuerySpec(final ManagedObjectReference [ ] vmRefs) {
      // The VM references themselves are the query targets; only the device list is asked for.
      final QuerySpec sourceAdaptersQuerySpec =
               QueryUtil.buildQuerySpec(vmRefs, new String [ ] {
                        VM_DEVICES_PROPERTY
               });
      return sourceAdaptersQuerySpec;
   }

   /*
    * Gets the result of the network adapters query and returns a list of all
    * network adapters with initialized source network properties (no destination
    * related yet)
    */
   private List<VmNetworkAdapterNetworkMatch> getAdaptersDataForVms(
                                                                    final ResultSet sourceAdaptersResultSet,
                                                                    final Map<String, ManagedObjectReference> networksByPortgroupKey) {
      final List<VmNetworkAdapterNetworkMatch> matches =
               new ArrayList<VmNetworkAdapterNetworkMatch>();
      for (final ResultItem vmItem : sourceAdaptersResultSet.items) {
         // properties[0] is taken as the device list, since it is the only requested property; VMs
         // without that value contribute no matches.
         if (ArrayUtils.isEmpty(vmItem.properties) || vmItem.properties[0] == null
                  || !(vmItem.properties[0].value instanceof VirtualDevice [ ])) {
            // the VM doesn't have any devices or devices are not yet retrieved.
            continue;
         }
         final VirtualDevice [ ] virtualDevices = (VirtualDevice [ ]) vmItem.properties[0].value;
         for (final VirtualDevice vmDevice : virtualDevices) {
            // Only Ethernet cards become matches, one per card, even if its network cannot be
            // resolved.
            if (vmDevice instanceof VirtualEthernetCard) {
               final VmNetworkAdapterNetworkMatch match = new VmNetworkAdapterNetworkMatch();
               match.sourceAdapter = (VirtualEthernetCard) vmDevice;
               match.sourceVm = (ManagedObjectReference) vmItem.resourceObject;
               final VirtualDevice.BackingInfo backing = vmDevice.backing;
               // Three backing kinds are resolved: a network backing carries the reference
               // directly, while opaque and distributed port backings are looked up by key in the
               // map built from the source network query. Any other backing, or a key not in the
               // map, leaves sourceNetwork null.
               if (backing instanceof VirtualEthernetCard.NetworkBackingInfo) {
                  match.sourceNetwork = ((VirtualEthernetCard.NetworkBackingInfo) backing).network;
               } else if (backing instanceof VirtualEthernetCard.OpaqueNetworkBackingInfo) {
                  final String opaqueNetKey =
                           getOpaqueNetworkKey((VirtualEthernetCard.OpaqueNetworkBackingInfo) backing);
                  match.sourceNetwork = networksByPortgroupKey.get(opaqueNetKey);
               } else if (backing instanceof VirtualEthernetCard.DistributedVirtualPortBackingInfo) {
                  // The port group key from the port connection is the lookup key; port group keys
                  // and opaque type/id keys share the same map.
                  final String portgroupKey = ((VirtualEthernetCard.DistributedVirtualPortBackingInfo) backing).port.portgroupKey;
                  match.sourceNetwork = networksByPortgroupKey.get(portgroupKey);
               }
               matches.add(match);
            }
         }
      }
      return matches;
   }

   /*
    * Gets the source networks data returned from
    * getNetworkSelectorFilteredNetworksByRefs(...) and sets the source network
    * name of their corresponding network adapter matches
    */
   private void populateSourceNetworkData(final List<VmNetworkAdapterNetworkMatch> matches,
                                          final List<NetworkData> sourceNetworksData) {
      // Linear scan per match: for A adapters and N networks up to A*N comparisons. equals is
      // called on the network data, so a null sourceNetwork simply never matches.
      for (final VmNetworkAdapterNetworkMatch match : matches) {
         for (final NetworkData ndata : sourceNetworksData) {
            if (ndata.network.equals(match.sourceNetwork)) {
               match.sourceNetworkName = ndata.name;
               break;
            }
         }
      }
   }

   /*
    * Gets the matches returned from getAdaptersDataForVms(...), the destination
    * network for each source network, the source networks data and the
    * destination networks data (as returned by
    * getNetworkSelectorFilteredNetworksByRefs(...)) and assembles all matches
    * as fully initialized
    */
   private void
            populateDestinationNetworkData(final List<VmNetworkAdapterNetworkMatch> matches,
                                           final Map<ManagedObjectReference, ManagedObjectReference> destinationNetworkBySource,
                                           final List<NetworkData> sourceNetworksData,
                                           final List<NetworkData> destinationNetworksData) {

      // Source data goes in first, then destination data overwrites any entry with the same
      // reference, so destination-only fields such as the switch UUID win.
      final Map<ManagedObjectReference, NetworkData> destinationNetworksDataByRef =
               new HashMap<ManagedObjectReference, NetworkData>(sourceNetworksData.size()
                        + destinationNetworksData.size());
      for (NetworkData networkData : sourceNetworksData) {
         destinationNetworksDataByRef.put(networkData.network, networkData);
      }

      for (NetworkData networkData : destinationNetworksData) {
         destinationNetworksDataByRef.put(networkData.network, networkData);
      }
      for (final VmNetworkAdapterNetworkMatch match : matches) {
         // Adapters whose source network was never resolved look up null and get no destination.
         final ManagedObjectReference destinationNetwork =
                  destinationNetworkBySource.get(match.sourceNetwork);
         NetworkData networkData = null;
         // A destination reference is recorded whenever one exists; if its data is missing, the
         // name and key fields below stay unset.
         if (destinationNetwork != null) {
            match.destinationNetwork = destinationNetwork;
            networkData = destinationNetworksDataByRef.get(destinationNetwork);
         }

         // update the destination network data of the match
         if (networkData == null) {
            // destination network was not found, or the match specify no
            // destination network. keep going.
            continue;
         }
         // All five fields are copied; those that don't apply to the network's type stay null,
         // e.g. a standard network sets only the name.
         match.destinationNetworkName = networkData.name;
         match.destinationPortgroupKey = networkData.key;
         match.destinationSwitchUuid = networkData.dvsUuid;
         match.destinationOpaqueId = networkData.opaqueNetworkId;
         match.destinationOpaqueType = networkData.opaqueNetworkType;
      }
   }

   /**
    * @param networkRefs a collection of network MORs of all known types.
    * @return the data of the standard networks, opaque networks and
    *         distributed port groups among the specified MORs.
    */
   private List<NetworkData> getNetworkSelectorFilteredNetworksByRefs(final Object [ ] networkRefs,
                                                                      final boolean isSourceNetwork) {
      // Input objects are split by type; anything that is not a reference, or not one of these
      // three types, is ignored.
      final ManagedObjectReference [ ] standardNetworkRefs = getMorsOfType(networkRefs,
                                                                            Network.class.getSimpleName());
      final ManagedObjectReference [ ] opaqueNetworkRefs = getMorsOfType(networkRefs,
                                                                         OpaqueNetwork.class.getSimpleName());
      final ManagedObjectReference [ ] distributedPortGroupRefs =
               getMorsOfType(networkRefs, DistributedVirtualPortgroup.class.getSimpleName());

      // Standard and opaque networks are queried in one call each, without chunking.
      final Collection<NetworkData> standardNetworks =
               retrieveStandardNetworkProperties(standardNetworkRefs);
      final Collection<NetworkData> opaqueNetworks =
               retrieveOpaqueNetworkProperties(opaqueNetworkRefs);
      // isSourceNetwork picks whether the switch UUID is also fetched for port groups.
      final Collection<NetworkData> distributedPortGroups =
               retrieveDistributedPortGroupPropertiesInChunks(distributedPortGroupRefs, CHUNK_SIZE,
                                                              isSourceNetwork);

      // Order is standard, then opaque, then port groups; within each group the order follows the
      // HashMap values used to collect them, not the input order.
      final List<NetworkData> result =
               new ArrayList<NetworkData>(standardNetworks.size() + opaqueNetworks.size()
                        + distributedPortGroups.size());
      result.addAll(standardNetworks);
      result.addAll(opaqueNetworks);
      result.addAll(distributedPortGroups);
      return result;
   }

   /*
    * Retrieves properties for specified distributed port groups in chunks of
    * at most chunkSize elements.
    */
   private Collection<NetworkData> retrieveDistributedPortGroupPropertiesInChunks(final ManagedObjectReference [ ] portgroups,
                                                                                  final int chunkSize,
                                                                                  final boolean isSourceNetwork) {
      // A non-positive chunk size would give no chunks, so it returns empty just as for an empty
      // input.
      if (ArrayUtils.isEmpty(portgroups) || chunkSize <= 0) { return Collections.emptyList(); }
      final Map<ManagedObjectReference, NetworkData> portGroupsMap =
               new HashMap<ManagedObjectReference, NetworkData>();
      // Example: 10000 port groups with chunk size 4096 give ceil(2.44) = 3 chunks: [0,4096),
      // [4096,8192) and the last one [8192,10000).
      final int numberOfChunks = (int) Math.ceil((double) portgroups.length / (double) chunkSize);
      for (int i = 0; i < numberOfChunks; i++) {
         ManagedObjectReference [ ] mors;
         if (i < numberOfChunks - 1) {
            mors = Arrays.copyOfRange(portgroups, chunkSize * i, chunkSize * i + chunkSize);
         } else {
            mors = Arrays.copyOfRange(portgroups, chunkSize * i, portgroups.length);
         }
         PropertyValue [ ] propertyValues = null;
         final String [ ] propertiesToRetrieve =
                  isSourceNetwork ? DVPG_SOURCE_NETWORK_PROPERTIES
                           : DVPG_DESTINATION_NETWORK_PROPERTIES;
         // A failing chunk is logged and skipped; updatePortGroupsMap ignores a null array, so the
         // other chunks still contribute.
         try {
            propertyValues = QueryUtil.getProperties(_dataService, mors, propertiesToRetrieve);
         } catch (final Exception e) {
            _logger.error("Retrieval of distributed network properties failed.", e);
         }
         updatePortGroupsMap(propertyValues, portGroupsMap);
      }
      // Values of a map keyed by reference, so each port group appears once even though several
      // property values refer to it.
      return portGroupsMap.values();
   }

   /*
    * Updates specified portGroups map with portGroups data from the specified
    * property values array
    */
   private void updatePortGroupsMap(final PropertyValue [ ] properties,
                                    final Map<ManagedObjectReference, NetworkData> portGroupsMap) {
      // Property values come one per property and object, so an entry is created on the first
      // value for a reference and filled in as the rest arrive; non-string values are skipped and
      // leave the field null.
      if (!ArrayUtils.isEmpty(properties)) {
         for (final PropertyValue pv : properties) {
            // Each value's resourceObject is cast to a reference and used as the map key.
            final ManagedObjectReference pgRef = (ManagedObjectReference) pv.resourceObject;
            NetworkData networkData = portGroupsMap.get(pgRef);
            if (networkData == null) {
               networkData = new NetworkData();
               networkData.network = pgRef;
               portGroupsMap.put(pgRef, networkData);
            }

            if (pv.propertyName.equals(NAME_PROPERTY) && (pv.value instanceof String)) {
               networkData.name = (String) pv.value;
            } else if (pv.propertyName.equals(DVPG_DVS_UUID_PROPERTY)
                     && (pv.value instanceof String)) {
               networkData.dvsUuid = (String) pv.value;
            } else if (DVPG_KEY_PROPERTY.equals(pv.propertyName) && (pv.value instanceof String)) {
               networkData.key = (String) pv.value;
            }
         }
      }
   }

   /**
    * Only names are read; entries are keyed by the reference's string form, so each network
    * becomes one entry. A failed query is logged and yields an empty collection.
    */
   private Collection<NetworkData> retrieveStandardNetworkProperties(final ManagedObjectReference [ ] networks) {
      // Only the name is retrieved for standard networks, so they are
      // not chunked.
      if (ArrayUtils.isEmpty(networks)) { return Collections.emptyList(); }
      PropertyValue [ ] propertyValues = null;
      try {
         propertyValues = QueryUtil.getProperties(_dataService, networks, STD_NETWORK_PROPERTIES);
      } catch (final Exception e) {
         _logger.error("Retrieval of standard network properties failed.", e);
      }
      final HashMap<String, NetworkData> standardNetworksData =
               new HashMap<String, NetworkData>();
      if (ArrayUtils.isEmpty(propertyValues)) { return standardNetworksData.values(); }

      for (final PropertyValue pv : propertyValues) {
         if (pv.resourceObject != null && pv.resourceObject instanceof ManagedObjectReference) {
            NetworkData networkData = standardNetworksData.get(pv.resourceObject.toString());
            if (networkData == null) {
               networkData = new NetworkData();
               networkData.network = (ManagedObjectReference) pv.resourceObject;
               standardNetworksData.put(pv.resourceObject.toString(), networkData);
            }
            if (NAME_PROPERTY.equals(pv.propertyName) && (pv.value instanceof String)) {
               networkData.name = (String) pv.value;
            }
         }
      }
      return standardNetworksData.values();
   }

   /**
    * Works like retrieveStandardNetworkProperties but fills name, id and type through
    * initializeAsOpaqueNetwork.
    */
   private Collection<NetworkData> retrieveOpaqueNetworkProperties(final ManagedObjectReference [ ] opaqueNetworks) {
      // Only name, type and id are retrieved for opaque networks, so they
      // are not chunked.
      if (ArrayUtils.isEmpty(opaqueNetworks)) { return Collections.emptyList(); }
      PropertyValue [ ] propertyValues = null;
      try {
         propertyValues = QueryUtil.getProperties(_dataService,
                                                  opaqueNetworks, OPAQUE_NETWORK_PROPERTIES);
      } catch (final Exception e) {
         _logger.error("Retrieval of opaque network properties failed:" + e.getLocalizedMessage(), e);
      }
      if (ArrayUtils.isEmpty(propertyValues)) { return Collections.emptyList(); }

      final HashMap<String, NetworkData> opaqueNetworksData =
               new HashMap<String, NetworkData>();

      for (final PropertyValue pv : propertyValues) {
         if (pv.resourceObject != null && pv.resourceObject instanceof ManagedObjectReference) {
            NetworkData networkData = opaqueNetworksData.get(pv.resourceObject.toString());
            if (networkData == null) {
               networkData = new NetworkData();
               networkData.network = (ManagedObjectReference) pv.resourceObject;

               opaqueNetworksData.put(pv.resourceObject.toString(), networkData);
            }
            networkData.initializeAsOpaqueNetwork(pv);
         }
      }
      return opaqueNetworksData.values();
   }

   /**
    * Per-network fields gathered by the retrieve methods; which fields are set depends on the
    * network's type, and name stays null if it was not returned.
    */
   private static class NetworkData {
      public ManagedObjectReference network; // for all networks
      public String name; // for all networks
      public String key; // for distributed port groups
      public String dvsUuid; // for distributed port group
      public String opaqueNetworkId; // for opaque networks
      public String opaqueNetworkType; // for opaque network

      /**
       * Each property value sets one field, cast directly to String; unknown property names are
       * ignored.
       */
      void initializeAsOpaqueNetwork(final PropertyValue pv) {
         if (NAME_PROPERTY.equals(pv.propertyName)) {
            name = (String) pv.value;
         } else if (OPAQUE_NETWORK_ID_PROPERTY.equals(pv.propertyName)) {
            opaqueNetworkId = (String) pv.value;
         } else if (OPAQUE_NETWORK_TYPE_PROPERTY.equals(pv.propertyName)) {
            opaqueNetworkType = (String) pv.value;
         }
      }
   }

   /**
    * Pairs a source network with its chosen destination; destination is null when nothing matched.
    */
   private static class NetworkMatch {
      public ManagedObjectReference source;
      public ManagedObjectReference destination;

      public NetworkMatch(final ManagedObjectReference sourceNetwork,
                          final ManagedObjectReference destinationNetwork) {
         source = sourceNetwork;
         destination = destinationNetwork;
      }
   }

   private static class NetworkMatchFactory {
      /**
       * Destination references grouped by name; several networks can share a name, and a null name
       * is a usable key in this HashMap.
       */
      private final HashMap<String, List<ManagedObjectReference>> networksByName =
               new HashMap<String, List<ManagedObjectReference>>();
      private final boolean matchIfSingleNetwork;

      /**
       * Built once per migration request from destination network data; the map is filled here and
       * only read afterwards.
       */
      public NetworkMatchFactory(final List<NetworkData> networks,
                                 final boolean matchIfSingleNetwork) {
         initializeNetworksMap(networks);
         this.matchIfSingleNetwork = matchIfSingleNetwork;
      }

      /**
       * Lists keep input order, so the first entry for a name is the first network of that name in
       * destinationNetworksData.
       */
      private void initializeNetworksMap(final List<NetworkData> networks) {
         for (NetworkData networkData : networks) {
            List<ManagedObjectReference> networkMorefs = networksByName.get(networkData.name);
            if (networkMorefs == null) {
               networkMorefs = new ArrayList<ManagedObjectReference>();
               networksByName.put(networkData.name, networkMorefs);
            }
            networkMorefs.add(networkData.network);
         }
      }

      /**
       * Among destination networks with the same name, the same network as the
       * source is preferred, otherwise the first one found is matched
       * 
       * @param networkData
       * @return the match of the passed <code>networkData</code> to the best
       *         match destination network
       */
      public NetworkMatch newNetworkMatch(final NetworkData networkData) {
         final List<ManagedObjectReference> destinationNetworks =
                  networksByName.get(networkData.name);
         // No destination has the source's name. A standard network matches itself. Otherwise, if
         // single-network fallback is on and exactly one name with exactly one reference is known,
         // that reference is used; e.g. destinations {"VM Network": [net-1]} and a port group
         // named "pg-a" give pg-a -> net-1.
         if (destinationNetworks == null) {
            if (ManagedObjectUtil.isOfType(networkData.network, Network.class)) {
               // a standard network without a match by name is matched to
               // itself
               return new NetworkMatch(networkData.network, networkData.network);
            } else if (matchIfSingleNetwork && networksByName.size() == 1
                     && networksByName.values().iterator().next().size() == 1) {

               // no network matches by name, so the only available
               // destination network is matched
               return new NetworkMatch(networkData.network,
                        networksByName.values().iterator().next().get(0));
            }
            // A null destination leaves the adapter's destination fields unset later.
            return new NetworkMatch(networkData.network, null);
         }
         ManagedObjectReference destinationNetworkMoref = null;
         // Prefer the destination that is the same reference as the source, so a network reachable
         // from both sides keeps its assignment.
         for (final ManagedObjectReference mor : destinationNetworks) {
            if (mor.equals(networkData.network)) {
               destinationNetworkMoref = mor;
               break;
            }
         }
         if (destinationNetworkMoref != null) { return new NetworkMatch(networkData.network,
                                                                        destinationNetworkMoref); }
         // Otherwise falls back to the first same-named destination in list order.
         return new NetworkMatch(networkData.network, destinationNetworks.get(0));
      }
   }

   /**
    * Flags passed to getNetworkSelectorFilteredNetworksByRefs to choose the port group property
    * list.
    */
   private static final boolean IS_SOURCE_NETWORK = true;
   private static final boolean IS_DESTINATION_NETWORK = false;

   /**
    * @param mors
    * @param type
    * @return network mors that are of the specified type or empty array if there
    *         is no such mors.
    */
   private static ManagedObjectReference [ ] getMorsOfType(final Object [ ] mors, final String type) {
      // Elements that are not references are skipped; the result keeps input order and is never
      // null.
      final ArrayList<ManagedObjectReference> result = new ArrayList<ManagedObjectReference>();
      if (ArrayUtils.isEmpty(mors)) { return new ManagedObjectReference [ 0 ]; }
      for (final Object obj : mors) {
         if (obj instanceof ManagedObjectReference) {
            final ManagedObjectReference mor = (ManagedObjectReference) obj;
            if (ManagedObjectUtil.isOfType(mor, type)) {
               result.add(mor);
            }
         }
      }
      return result.toArray(new ManagedObjectReference [ result.size() ]);
   }

   private static String getOpaqueNetworkKey(final String opaqueNetworkId,
                                             final String opaqueNetworkType) {
      // Key format is type, slash, id; e.g. type "t" with id "5" gives "t/5". The same format is
      // built for source network items and for adapter backings, so the two can be looked up
      // against each other.
      if (StringUtils.isEmpty(opaqueNetworkId) || StringUtils.isEmpty(opaqueNetworkType)) { throw new IllegalArgumentException(
               "Empty opaque network id/type detected."); }
      return opaqueNetworkType + "/" + opaqueNetworkId;
   }

   /**
    * Builds the key from an adapter's opaque backing; an empty id or type raises
    * IllegalArgumentException.
    */
   private static String getOpaqueNetworkKey(final VirtualEthernetCard.OpaqueNetworkBackingInfo info) {
      return getOpaqueNetworkKey(info.opaqueNetworkId, info.opaqueNetworkType);
   }

   /**
    * Names follow list order, which is the order the matcher receives; a network with no name
    * contributes null.
    */
   private static List<String> getNetworkNames(final List<NetworkData> networksData) {
      final List<String> networkNames = new ArrayList<String>(networksData.size());
      for (final NetworkData networkData : networksData) {
         networkNames.add(networkData.name);
      }
      return networkNames;
   }

}

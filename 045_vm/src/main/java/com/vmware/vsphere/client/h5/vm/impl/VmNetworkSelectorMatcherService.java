package com.vmware.vsphere.client.h5.vm.impl;

import com.vmware.vim.binding.vim.DistributedVirtualSwitch;
import com.vmware.vim.binding.vim.dvs.VmwareDistributedVirtualSwitch;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.Constraint;
import com.vmware.vise.data.query.Comparator;
import com.vmware.vise.data.query.CompositeConstraint;
import com.vmware.vise.data.query.Conjoiner;
import com.vmware.vise.data.query.PropertyConstraint;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.data.query.ResultSpec;
import com.vmware.vise.data.query.util.QueryExecutor;
import com.vmware.vise.data.query.util.QuerySpecBuilder;
import com.vmware.vise.data.query.util.QueryUtil;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vsphere.client.modules.api.networkselector.NetworkSelectorMatcherResult;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The <code>VmNetworkSelectorMatcherService</code> class resolves source network names to matching networks of a
 * host or switch based on the network name. If there is no match or only one match, and the target provider has
 * only one suitable network, that network is returned as an automatic mapping.
 */
public class VmNetworkSelectorMatcherService {
   private static final String ANY_NETWORK_TYPE = "AnyNetwork";
   private static final String NETWORK_NAME_PROPERTY = "name";
   private static final String NETWORK_TYPE_PROPERTY = "networkType";
   private static final int NETWORK_TYPE_STANDARD = 1;
   private static final int NETWORK_TYPE_PORTGROUP = 2;
   private static final int NETWORK_TYPE_OPAQUE = 4;
   private static final int NETWORK_TYPE_NSX = 5;
   private static final String DVS_DV_PORT_GROUP_COUNT_PROPERTY = "portgroup._length";
   private static final String ALL_NETWORKS_COUNT_PROPERTY = "allNetwork._length";
   private static final int NETWORK_COUNT_LIMIT = 50;

   private static final Log _logger = LogFactory.getLog(VmNetworkSelectorMatcherService.class);
   private final QueryExecutor _queryExecutor;
   private final QuerySpecBuilder _queryBuilder;

   public VmNetworkSelectorMatcherService(QueryExecutor queryExecutor, QuerySpecBuilder queryBuilder) {
      this._queryExecutor = queryExecutor;
      this._queryBuilder = queryBuilder;
   }

   /**
    * Accept the search parameters from the caller and use them within the query executions.
    * @param networkProvider Managed object id of a host or switch that we are searching networks on.
    * @param sourceNetworkNames Network names that we are querying about.
    * @return Result of the network retrieval. The result will contain at least empty list of search result.
    */
   public NetworkSelectorMatcherResult getMatchingNetworks(ManagedObjectReference networkProvider, List<String> sourceNetworkNames) {
      // A null provider, or a null or empty name list, returns an empty result without running any
      // query.
      if (networkProvider == null || sourceNetworkNames == null || sourceNetworkNames.isEmpty()) {
         return new NetworkSelectorMatcherResult();
      }

      // We retrieve the matching networks by name first.
      List<ManagedObjectReference> matchedNetworkList = fetchMatchingNetworks(networkProvider, sourceNetworkNames);
      // The false flag marks these as name matches; the automatic mapping below sets it to true.
      NetworkSelectorMatcherResult result =
            new NetworkSelectorMatcherResult(matchedNetworkList.toArray(new ManagedObjectReference[matchedNetworkList.size()]),
                  false);

      // If we have one or no matching networks, try to check for auto mapping for the networks.
      if (matchedNetworkList.isEmpty() || matchedNetworkList.size() == 1) {
         // Returns null unless the provider has exactly one suitable network.
         ManagedObjectReference matchedNetwork = fetchIfOnlyOneNetwork(networkProvider);
         // A single network found on the provider replaces any name match, so the result then
         // holds exactly one network flagged as automatic.
         if (matchedNetwork != null) {
            result = new NetworkSelectorMatcherResult(new ManagedObjectReference[] { matchedNetwork }, true);
         }
      }
      return result;
   }

   /**
    * Make a query and set selection query parameters, in order to return the networks of a host or switch that
    * match the given names.
    * @param networkProvider Network provider host or switch that we are searching on.
    * @param sourceNeworkNames Network names that we are searching for.
    * @return List of networks that match the search.
    */
   private List<ManagedObjectReference> fetchMatchingNetworks(ManagedObjectReference networkProvider,
                                                              List<String> sourceNeworkNames) {
      Constraint matchingNetworkNamesConstraint =
            buildMatchingNetworkNamesConstraint(sourceNeworkNames);

      Constraint matchingNetworkTypesConstraint =
            buildMatchingNetworkTypesConstraint();

      Constraint allNetworksConstraint = buildAllNetworksConstraint(networkProvider);

      // A network must match one of the names, have an accepted type and belong to the provider.
      Constraint matchingNetworksConstraint =
            QueryUtil.createCompositeConstraint(new Constraint[] {
                  matchingNetworkNamesConstraint, matchingNetworkTypesConstraint, allNetworksConstraint },
                  Conjoiner.AND);

      QuerySpec matchingNetworksQuery =
            this._queryBuilder.buildQuerySpec(matchingNetworksConstraint, new String[] {});

      ResultSet matchingNetworkSet = null;
      // A failed query is logged and treated as no matches, so the caller still attempts the
      // automatic mapping.
      try {
         matchingNetworkSet = this._queryExecutor.getData(matchingNetworksQuery);
      } catch (Exception e) {
         _logger.error("Failed to retrieve matching networks", e);
      }

      List<ManagedObjectReference> result = new ArrayList<ManagedObjectReference>();

      // A null result set or a null items array also yields an empty list, never null.
      if (matchingNetworkSet != null && matchingNetworkSet.items != null) {
         int itemsLength = matchingNetworkSet.items.length;
         for (int i = 0; i < itemsLength; i++) {
            result.add((ManagedObjectReference) matchingNetworkSet.items[i].resourceObject);
         }
      }
      return result;
   }

   private ManagedObjectReference fetchIfOnlyOneNetwork(ManagedObjectReference networkProvider) {
      String allNetworksPropertyName = ALL_NETWORKS_COUNT_PROPERTY;
      // Switches are counted by their port groups; every other provider is counted by its
      // allNetwork list.
      if (ManagedObjectUtil.isOfType(networkProvider, DistributedVirtualSwitch.class)
            || ManagedObjectUtil.isOfType(networkProvider, VmwareDistributedVirtualSwitch.class)) {
         allNetworksPropertyName = DVS_DV_PORT_GROUP_COUNT_PROPERTY;
      }

      ManagedObjectReference result = null;
      try {
         int networkCount = (Integer) this._queryExecutor.getProperty(networkProvider, allNetworksPropertyName);
         // The count covers networks of every type. A provider with 0 networks, or with more than
         // NETWORK_COUNT_LIMIT (50), never gets an automatic mapping. A provider within range may
         // still get none after type filtering.
         if (networkCount > 0 && networkCount <= NETWORK_COUNT_LIMIT) {
            Constraint allNetworksConstraint = buildAllNetworksConstraint(networkProvider);
            Constraint matchingNetworkTypesConstraint = buildMatchingNetworkTypesConstraint();
            Constraint standardNetworkConstraint = QueryUtil.combineIntoSingleConstraint(
                  new Constraint[] { allNetworksConstraint, matchingNetworkTypesConstraint }, Conjoiner.AND);

            QuerySpec selectNetworksQuery = this._queryBuilder.buildQuerySpec(standardNetworkConstraint, new String[] {});
            // Two results are enough to tell whether there is exactly one network.
            selectNetworksQuery.resultSpec = new ResultSpec();
            selectNetworksQuery.resultSpec.maxResultCount = 2;
            ResultSet queryResult = this._queryExecutor.getData(selectNetworksQuery);
            // Zero results and two results both give null, so only a single suitable network is
            // ever returned.
            result = queryResult.items.length == 1 ? (ManagedObjectReference) queryResult.items[0].resourceObject : null;
         }
      } catch (Exception e) {
         _logger.error("Failed to retrieve networks information", e);
      }
      return result;
   }

   /**
    * Each name becomes an EQUALS clause and the clauses are ORed, so a duplicate name only repeats
    * a clause. The list must be non-empty; getMatchingNetworks ensures this.
    */
   private Constraint buildMatchingNetworkNamesConstraint(List<String> sourceNeworkNames) {
      // We are adding a part for each possible network name in order to do an OR query in the end.
      Constraint[] networkNameConstraints = new Constraint[sourceNeworkNames.size()];

      int i = 0;
      for (String sourceNetworkName : sourceNeworkNames) {
         networkNameConstraints[i++] =
               QueryUtil.createPropertyConstraint(ANY_NETWORK_TYPE, NETWORK_NAME_PROPERTY, Comparator.EQUALS,
                     sourceNetworkName);
      }

      Constraint networkNamesConstraint =
            QueryUtil.createCompositeConstraint(networkNameConstraints, Conjoiner.OR);
      return networkNamesConstraint;
   }

   private Constraint buildMatchingNetworkTypesConstraint() {
      PropertyConstraint standardNetworkTypeConstraint =
            QueryUtil.createPropertyConstraint(ANY_NETWORK_TYPE, NETWORK_TYPE_PROPERTY, Comparator.EQUALS,
                  NETWORK_TYPE_STANDARD);

      PropertyConstraint portgroupNetworkTypeConstraint =
            QueryUtil.createPropertyConstraint(ANY_NETWORK_TYPE, NETWORK_TYPE_PROPERTY, Comparator.EQUALS,
                  NETWORK_TYPE_PORTGROUP);

      PropertyConstraint opaqueNetworkTypeConstraint =
            QueryUtil.createPropertyConstraint(ANY_NETWORK_TYPE, NETWORK_TYPE_PROPERTY, Comparator.EQUALS,
                  NETWORK_TYPE_OPAQUE);

      PropertyConstraint nsxNetworkTypeConstraint =
            QueryUtil.createPropertyConstraint(ANY_NETWORK_TYPE, NETWORK_TYPE_PROPERTY, Comparator.EQUALS,
                  NETWORK_TYPE_NSX);

      // A network qualifies if its networkType equals any of these four codes. Other codes are
      // excluded from both name matching and automatic mapping.
      CompositeConstraint networkTypesConstraint = QueryUtil.createCompositeConstraint(new PropertyConstraint[] {
         standardNetworkTypeConstraint, portgroupNetworkTypeConstraint, opaqueNetworkTypeConstraint,
         nsxNetworkTypeConstraint }, Conjoiner.OR);
      return networkTypesConstraint;
   }

   private Constraint buildAllNetworksConstraint(ManagedObjectReference networkProvider) {
      Constraint result = QueryUtil.createConstraintForRelationship(networkProvider, "allNetwork", ANY_NETWORK_TYPE);
      return result;
   }

}

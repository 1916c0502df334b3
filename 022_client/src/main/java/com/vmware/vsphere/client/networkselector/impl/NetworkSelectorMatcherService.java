/*
 * Finds the networks under a provider whose names equal any of the given port group names, then
 * checks whether the provider holds exactly one network. getMatchingNetworks first runs one query
 * that combines the name filter with the provider's standard, opaque and distributed port group
 * networks. When that query yields zero or one match, it asks fetchIfOnlyOneNetwork for the
 * provider's sole network and, if there is one, returns that network with the flag set to true.
 * Query failures are logged and become an empty array or null instead of propagating. The only
 * shared state is the injected executor and builder, which are never reassigned.
 */
package com.vmware.vsphere.client.networkselector.impl;

import com.vmware.vim.binding.vim.DistributedVirtualSwitch;
import com.vmware.vim.binding.vim.dvs.VmwareDistributedVirtualSwitch;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.Constraint;
import com.vmware.vise.data.query.Comparator;
import com.vmware.vise.data.query.Conjoiner;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.data.query.ResultSpec;
import com.vmware.vise.data.query.util.QueryExecutor;
import com.vmware.vise.data.query.util.QuerySpecBuilder;
import com.vmware.vise.data.query.util.QueryUtil;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vsphere.client.modules.api.networkselector.NetworkSelectorMatcherResult;
import com.vmware.vsphere.client.modules.api.networkselector.NetworkSelectorPortgroupData;
import com.vmware.vsphere.client.networkselector.NetworkSelectorUtil;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The class which implements fast retrieval of networks matching already assigned ones 
 * on the same host.
 */
public class NetworkSelectorMatcherService {

   /**
    * Used as the type of every name constraint built in buildMatchingNetworksConstraint.
    */
   private static final String ANY_NETWORK_TYPE = "AnyNetwork";
   private static final String NETWORK_NAME_PROPERTY = "name";
   /**
    * Count property read for distributed switch providers; ALL_NETWORKS_COUNT_PROPERTY is read for
    * every other provider.
    */
   private static final String DVS_DV_PORT_GROUP_COUNT_PROPERTY = "portgroup._length";
   private static final String ALL_NETWORKS_COUNT_PROPERTY = "allNetwork._length";
   private static final int NETWORK_COUNT_LIMIT = 50;
   
   private static final Log _logger = LogFactory.getLog(NetworkSelectorMatcherService.class);
   
   private final QueryExecutor _queryExecutor;
   private final QuerySpecBuilder _queryBuilder;
   
   public NetworkSelectorMatcherService(QueryExecutor queryExecutor, 
           QuerySpecBuilder queryBuilder) {
       _queryExecutor = queryExecutor;
       _queryBuilder = queryBuilder;
   }
   
   /**
    * Returns a result of the matching networks inside the networkProvider that 
    * satisfy all sourceData requirements. When possible, gives guarantees 
    * about uniqueness of the result. 
    * 
    * @param networkProvider - entity that can provide matching networks.
    * @param sourceData - describes the networks that are considered matching.
    * @return - matching network result. 
    */
   public NetworkSelectorMatcherResult getMatchingNetworks(
           ManagedObjectReference networkProvider, NetworkSelectorPortgroupData[] sourceData) {
       // A missing provider or empty source data returns a default result without issuing any
       // query.
       if (networkProvider == null || sourceData == null || sourceData.length == 0) {
           return new NetworkSelectorMatcherResult();
       }
       
       ManagedObjectReference[] matchingNetworks = fetchMatchingNetworks(
               networkProvider, sourceData);
       
       // The flag is false here; it is set to true below only when the provider turns out to hold
       // exactly one network.
       NetworkSelectorMatcherResult result = 
               new NetworkSelectorMatcherResult(matchingNetworks, false);
       
       // With no or one match, query at most the first 2 networks within the given scope:
       // if the provider holds exactly one network, that network is the result.
       if (matchingNetworks.length == 0 
               || matchingNetworks.length == 1) {
           // This runs even with zero name matches: for example, a provider whose single network
           // is named "X" yields "X" with the flag true although no source entry matched. With one
           // match on a single-network provider, the same network comes back, now flagged true.
           ManagedObjectReference singleNetwork = fetchIfOnlyOneNetwork(networkProvider);
           if (singleNetwork != null) {
               result = new NetworkSelectorMatcherResult(
                       new ManagedObjectReference[] {singleNetwork}, true);
           }
       }
       return result;
   }
   
   /**
    * Returns all matching networks from the server, which meet at least one of
    * source data specified for the inspected host. 
    */
   private ManagedObjectReference[] fetchMatchingNetworks(
           ManagedObjectReference networkProvider, NetworkSelectorPortgroupData[] sourceData) {
       // For source names "A" and "B" the query becomes (name = A OR name = B) AND (standard OR
       // opaque OR distributed port group of the provider).
       Constraint matchingConstraint = buildMatchingNetworksConstraint(sourceData);
       Constraint allNetworks = buildAllNetworksConstraint(networkProvider);
       QuerySpec matchingQuery = _queryBuilder.buildQuerySpec(
               QueryUtil.createCompositeConstraint(
                       new Constraint[] {
                               matchingConstraint,
                               allNetworks
                       }, Conjoiner.AND), 
                       new String[] {});
       
       // The timestamp is taken only when debug logging is on; otherwise start stays -1 and is
       // never read.
       long start = -1;
       if (_logger.isDebugEnabled()) {
           start = System.currentTimeMillis();
       }
       
       ResultSet matchingNetworkSet = null;
       try {
           matchingNetworkSet = _queryExecutor.getData(matchingQuery);
       } catch (Exception e) {
           _logger.error("Failed to retrieve matching networks", e);
       }
       
       ManagedObjectReference[] networks = null;
       if (matchingNetworkSet == null || matchingNetworkSet.items == null) {
           networks = new ManagedObjectReference[0];
       } else {
           networks = new ManagedObjectReference[matchingNetworkSet.items.length];
           for (int index = 0; index < networks.length; index++) {
               // Each resource object is cast directly, so every result item must carry a
               // ManagedObjectReference.
               networks[index] = (ManagedObjectReference)matchingNetworkSet.items[index].resourceObject;
           }
       }
       
       if (_logger.isDebugEnabled()) {
           _logger.debug(String.format("Matched %d networks in %d ms", networks.length, System.currentTimeMillis() - start));
       }
       return networks;
   }
   
   /**
    * Returns the provider's network if it is the only one, otherwise null.
    */
   private ManagedObjectReference fetchIfOnlyOneNetwork(ManagedObjectReference networkProvider) {
       String networkCountProperty = ALL_NETWORKS_COUNT_PROPERTY;
       // Both switch types read the port group count instead of the generic all-networks count.
       if (ManagedObjectUtil.isOfType(networkProvider, DistributedVirtualSwitch.class) 
               || ManagedObjectUtil.isOfType(networkProvider, VmwareDistributedVirtualSwitch.class)) {
           networkCountProperty = DVS_DV_PORT_GROUP_COUNT_PROPERTY;
       }
       ManagedObjectReference network = null;
       try {
           long start = -1;
           if (_logger.isDebugEnabled()) {
               start = System.currentTimeMillis();
           }
           // If the property comes back null, unboxing throws a NullPointerException, which the
           // catch below logs, and the method then returns null.
           int networkCount = (Integer)
                   _queryExecutor.getProperty(networkProvider, networkCountProperty);
           if (_logger.isDebugEnabled()) {
               _logger.debug(String.format("Fetched network count=%d for %d ms", networkCount, System.currentTimeMillis() - start));
           }
           
           // Providers with more than 50 networks skip the second query and get null, so no sole
           // network is reported; 50 still qualifies and 51 does not.
           if (networkCount <= 50) {
               Constraint allNetworks = buildAllNetworksConstraint(networkProvider);
               QuerySpec query = _queryBuilder.buildQuerySpec(
                       allNetworks, 
                       new String[] {});
               query.resultSpec = new ResultSpec();
               // Two results are enough to tell one network from several: 1 item yields that
               // network, while 0 or 2 items yield null.
               query.resultSpec.maxResultCount = 2;
               
               if (_logger.isDebugEnabled()) {
                   start = System.currentTimeMillis();
               }
               
               ResultSet rs = _queryExecutor.getData(query);
               
               // A null result set or null items array throws here and is handled by the catch,
               // which also leads to null.
               network = (rs.items.length == 1) ? (ManagedObjectReference)rs.items[0].resourceObject : null;
               if (_logger.isDebugEnabled()) {
                   _logger.debug(String.format("Fetched network for %d ms", System.currentTimeMillis() - start));
               }
           }
       } catch (Exception e) {
           _logger.error("Failed to retrieve networks information", e);
       }
       return network;
   }
   
   /**
    * Builds one EQUALS constraint on the name property per source entry and ORs them, so matching
    * any single name is enough; repeated names only add identical alternatives.
    */
   private Constraint buildMatchingNetworksConstraint(NetworkSelectorPortgroupData[] sourceData) {
       // Compute the filter constraint
       Constraint[] nameConstraints = new Constraint[sourceData.length];
       for (int index = 0; index < nameConstraints.length; index++) {
           String networkName = sourceData[index].name;
           nameConstraints[index] = 
                   QueryUtil.createPropertyConstraint(
                           ANY_NETWORK_TYPE, 
                           NETWORK_NAME_PROPERTY, 
                           Comparator.EQUALS, 
                           networkName);
       }
       Constraint filterConstraint = QueryUtil.createCompositeConstraint(
               nameConstraints, Conjoiner.OR);
       
       return filterConstraint;
   }
   
   /**
    * ORs the three provider-scoped network kinds, so a network of any one kind counts as belonging
    * to the provider; both queries reuse this scope.
    */
   private Constraint buildAllNetworksConstraint(ManagedObjectReference networkProvider) {
       Constraint result = QueryUtil.createCompositeConstraint(
               new Constraint[] {
                       NetworkSelectorUtil.createConstraintForStandardNetworks(networkProvider),
                       NetworkSelectorUtil.createConstraintForOpaqueNetworks(networkProvider),
                       NetworkSelectorUtil.createConstraintForDistributedPortGroups(networkProvider, false)
               },
           Conjoiner.OR);
       return result;
   }
}

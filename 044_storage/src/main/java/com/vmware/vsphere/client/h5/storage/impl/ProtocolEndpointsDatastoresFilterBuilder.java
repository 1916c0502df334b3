/*
 * Builds a query filter, registered as protocolEndpointsDatastoresFilter, that narrows datastore
 * results to VVOL datastores reached through a given protocol endpoint on a given host. The host
 * id is resolved to a reference, and the query service fetches info.vvolDS for the VVOL datastores
 * of that host. Each volume's per-host endpoint lists are then scanned for a matching UUID. The
 * keys of the matching datastores become an IN predicate on @modelKey. When nothing matches, a
 * placeholder reference keeps the predicate from being empty.
 */
package com.vmware.vsphere.client.h5.storage.impl;

import com.vmware.cis.data.api.Filter;
import com.vmware.cis.data.api.LogicalOperator;
import com.vmware.cis.data.api.PropertyPredicate;
import com.vmware.cis.data.api.QueryService;
import com.vmware.cis.data.api.ResourceItem;
import com.vmware.cis.data.api.ResultSet;
import com.vmware.cis.data.query.util.QueryServiceFactory;
import com.vmware.vim.binding.vim.Datastore;
import com.vmware.vim.binding.vim.host.ProtocolEndpoint;
import com.vmware.vim.binding.vim.host.VvolVolume;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.common.api.filters.QueryFilterBuilder;
import com.vmware.vise.common.api.filters.annotations.QueryFilter;
import com.vmware.vise.data.query.ObjectReferenceService;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.Validate;

/**
 * Filters vvol datastores which are based/using certain protocol endpoint. For example if we have
 * 5 vvol datastores, X of them might be based on the selected Protocol Endpoint.
 *
 */
public class ProtocolEndpointsDatastoresFilterBuilder implements QueryFilterBuilder {

   /**
    * Property names and the summary type value used in the select and where clauses of the
    * datastore query.
    */
   private static final String HOST_KEY_PROPERTY = "hostKey";
   private static final String SUMMARY_TYPE_PROPERTY = "summary.type";
   private static final String INFO_VVOL_DS_PROPERTY = "info.vvolDS";
   private static final String VVOL_TYPE = "VVOL";

   private final ObjectReferenceService _objectReferenceService;
   private final QueryService _queryService;
   /**
    * Placeholder datastore reference, so that an empty match set still yields a usable IN
    * predicate that selects nothing.
    */
   private static final ManagedObjectReference NON_EXISTING_DATASTORE =
         new ManagedObjectReference(Datastore.class.getSimpleName(), "noObjectId", "noServerGuid");

   public ProtocolEndpointsDatastoresFilterBuilder(ObjectReferenceService objectReferenceService,
         QueryServiceFactory queryServiceFactory) {
      _objectReferenceService = objectReferenceService;
      _queryService = queryServiceFactory.getQueryService();
   }

   @QueryFilter("protocolEndpointsDatastoresFilter")
   public Filter protocolEndpointsDatastoresFilter(String hostId, String[] protocolEndpointUuids) {
      // hostId is required; a null id fails here, before any reference lookup or query.
      Validate.notNull(hostId);

      ManagedObjectReference hostRef =
            (ManagedObjectReference) _objectReferenceService.getReference(hostId);

      // Both predicates must hold: hostKey equals the host and summary.type is VVOL. Only this
      // host's VVOL datastores come back, each with its info.vvolDS value.
      ResultSet result =
            this._queryService
                  .select(INFO_VVOL_DS_PROPERTY)
                  .from(Datastore.class.getSimpleName())
                  .where(
                        LogicalOperator.AND,
                        new PropertyPredicate(HOST_KEY_PROPERTY,
                              PropertyPredicate.ComparisonOperator.EQUAL, hostRef),
                        new PropertyPredicate(SUMMARY_TYPE_PROPERTY,
                              PropertyPredicate.ComparisonOperator.EQUAL, VVOL_TYPE)).fetch();

      List<ResourceItem> datastoreItems = result.getItems();
      // A set, so a datastore listed under several matching endpoint entries is added only once.
      Set<ManagedObjectReference> datastoreRefs = new HashSet<ManagedObjectReference>();

      if (datastoreItems != null && !datastoreItems.isEmpty()) {
         for (ResourceItem datastoreItem : datastoreItems) {
            // Datastores without VVOL info or without per-host endpoint data are skipped rather
            // than causing a failure.
            VvolVolume vvolVolume = (VvolVolume) datastoreItem.get(INFO_VVOL_DS_PROPERTY);

            if (vvolVolume == null) {
               continue;
            }

            VvolVolume.HostProtocolEndpoint[] hostProtocolEndpoints = vvolVolume.getHostPE();

            if (hostProtocolEndpoints == null) {
               continue;
            }

            for (VvolVolume.HostProtocolEndpoint hostProtocolEndpoint : hostProtocolEndpoints) {
               // Only the endpoint entries keyed to the requested host are examined; other hosts'
               // entries for the same volume are ignored.
               if (hostRef.equals(hostProtocolEndpoint.getKey())) {
                  ProtocolEndpoint[] protocolEndpoints = hostProtocolEndpoint.getProtocolEndpoint();

                  if (protocolEndpoints != null) {
                     for (ProtocolEndpoint protocolEndpoint : protocolEndpoints) {
                        // Only the first element of protocolEndpointUuids is compared, so the
                        // array must hold at least one UUID whenever a non-null endpoint list is
                        // reached.
                        if (protocolEndpointUuids[0].equals(protocolEndpoint.getUuid())) {
                           datastoreRefs.add((ManagedObjectReference) datastoreItem.getKey());
                        }
                     }
                  }
               }
            }
         }
      }

      // If there are no referenced datastores create a filter which will return no results.
      if (datastoreRefs.isEmpty()) {
         datastoreRefs.add(NON_EXISTING_DATASTORE);
      }

      // @modelKey IN the collected references limits the outer query to exactly those datastores.
      PropertyPredicate datastoresForProtocolEndpoint =
            new PropertyPredicate("@modelKey", PropertyPredicate.ComparisonOperator.IN,
                  datastoreRefs);

      return new Filter(Collections.singletonList(datastoresForProtocolEndpoint));

   }
}

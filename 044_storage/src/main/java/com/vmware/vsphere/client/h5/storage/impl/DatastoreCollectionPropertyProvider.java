/*
 * Supplies the "Datastore/areAllDatastoresNfs" property for a selection of datastores. It queries
 * the data service for each datastore's summary/type and checks it against the NFS 3 and NFS 4.1
 * type names. The answer is a single boolean repeated once per reference passed in. An empty or
 * missing response and a query exception both fall back to false for every reference.
 */
package com.vmware.vsphere.client.h5.storage.impl;

import com.vmware.cis.data.api.PropertyPredicate;
import com.vmware.cis.data.api.QueryService;
import com.vmware.cis.data.api.ResourceItem;
import com.vmware.cis.data.api.ResultSet;
import com.vmware.cis.data.model.PropertyProvider;
import com.vmware.cis.data.query.util.QueryServiceFactory;
import com.vmware.vim.binding.vim.Datastore;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DatastoreCollectionPropertyProvider {
   private static final String DATASTORE_TYPE_PROPERTY = "summary/type";
   private static final String NFS41_TYPE = "NFS41";
   private static final String NFS3_TYPE = "NFS";
   private static final Log _logger = LogFactory.getLog(DatastoreCollectionPropertyProvider.class);
   /**
    * Names are stored lower-cased, and the loop lower-cases each type before lookup, so "NFS41"
    * and "nfs41" both match.
    */
   private static final Set<String> nfsTypes = new HashSet<>();
   static {
      nfsTypes.add(NFS3_TYPE.toLowerCase());
      nfsTypes.add(NFS41_TYPE.toLowerCase());
   }

   private QueryService _queryService;

   public DatastoreCollectionPropertyProvider(QueryServiceFactory queryServiceFactory) {
      _queryService = queryServiceFactory.getQueryService();
   }

   @PropertyProvider("Datastore/areAllDatastoresNfs")
   public List<Boolean> getAreAllDatastoresNfs(Collection<ManagedObjectReference> dsRefs) {
      // A null or empty collection returns this immutable empty list without querying.
      List<Boolean> result = Collections.emptyList();
      if (dsRefs != null && !dsRefs.isEmpty()) {
         // Every selection, including a single reference, is checked against the data service.
         try {
            ResultSet resultSet = _queryService.select(new String[]{DATASTORE_TYPE_PROPERTY})
               .from(new String[]{Datastore.class.getSimpleName()}).where("@modelKey",
                  PropertyPredicate.ComparisonOperator.IN, dsRefs).fetch();
            if (resultSet == null || resultSet.getItems() == null || resultSet.getItems().isEmpty()) {
               _logger.error(String.format("Data-service did not return any response for '%s'.",
                  DATASTORE_TYPE_PROPERTY));
            } else {
               boolean areAllNfs = true;

               List<ResourceItem> resourceItems = resultSet.getItems();
               // The loop stops at the first non-NFS type: types NFS, VMFS, NFS41 give false after
               // the second item.
               for (ResourceItem resourceItem : resourceItems) {
                  areAllNfs = nfsTypes.contains(resourceItem.get(DATASTORE_TYPE_PROPERTY).toString().toLowerCase());
                  if (!areAllNfs) {
                     break;
                  }
               }

               // The list is sized by the number of references passed in.
               result = booleanListResult(areAllNfs, dsRefs.size());
               // For example, three references that are all NFS give [true, true, true], even if
               // the service returned fewer items.
               return result;
            }
         } catch (Exception e) {
            _logger.error(e);
         }

         // In case of failures return that there is at least one non-NFS datastore
         result = booleanListResult(Boolean.FALSE, dsRefs.size());
      }
      return result;
   }

   private static List<Boolean> booleanListResult(Boolean b, int size) {
      // The nCopies view is copied into an ArrayList so callers receive a modifiable list.
      return new ArrayList<>(Collections.nCopies(size, b));
   }
}

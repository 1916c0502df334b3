/*
 * Builds the query filter registered as nfsDatastores: a host id is resolved to a managed object
 * reference and paired with a datastore type pattern, so the query matches NFS-typed datastores
 * whose hostKey is that host.
 */
package com.vmware.vsphere.client.datastore.filter;

import com.vmware.cis.data.api.Filter;
import com.vmware.cis.data.api.PropertyPredicate;
import com.vmware.cis.data.api.PropertyPredicate.ComparisonOperator;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.common.api.filters.QueryFilterBuilder;
import com.vmware.vise.common.api.filters.annotations.QueryFilter;
import com.vmware.vise.data.query.ObjectReferenceService;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.Validate;

/**
 *
 * Contains filters for datastores
 *
 */
public class DatastoreFilterBuilder implements QueryFilterBuilder {

   private static final String HOST_KEY_PROP_NAME = "hostKey";
   private static final String NFS_TYPE = "NFS*";
   private static final String DATASTORE_TYPE_PROP_NAME = "specificType";
   private final ObjectReferenceService _objectReferenceService;

   public DatastoreFilterBuilder(ObjectReferenceService objectReferenceService) {
      _objectReferenceService = objectReferenceService;
   }

   @QueryFilter("nfsDatastores")
   public Filter nfsDatastoresFilter(String hostId) {
      // A null id throws a NullPointerException from Validate before any lookup.
      Validate.notNull(hostId);

      ManagedObjectReference hostRef =
            (ManagedObjectReference) _objectReferenceService.getReference(hostId, true);
      // An id that resolves to no reference yields no filter at all, unlike the empty Filter
      // returned by the subscription filters.
      if (hostRef == null) {
         return null;
      }

      List<PropertyPredicate> predicateList = new ArrayList<PropertyPredicate>();
      predicateList.add(new PropertyPredicate(HOST_KEY_PROP_NAME,
            ComparisonOperator.EQUAL, hostRef));

      // The trailing wildcard in NFS* lets one LIKE predicate match every specificType value that
      // starts with NFS.
      predicateList.add(new PropertyPredicate(DATASTORE_TYPE_PROP_NAME,
            ComparisonOperator.LIKE, NFS_TYPE, true));

      Filter dataTypeFilter = new Filter(predicateList);

      return dataTypeFilter;
   }
}

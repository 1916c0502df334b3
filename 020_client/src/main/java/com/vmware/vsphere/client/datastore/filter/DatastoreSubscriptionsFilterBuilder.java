/*
 * Provides two datastore-keyed query filters for subscription views; each resolves the datastore
 * id through the shared ObjectReferenceService and builds predicates on that reference. When the
 * id resolves to nothing, a warning is logged and a Filter with an empty predicate list is
 * returned instead of null.
 */
package com.vmware.vsphere.client.datastore.filter;

import com.vmware.cis.data.api.Filter;
import com.vmware.cis.data.api.PropertyPredicate;
import com.vmware.cis.data.api.PropertyPredicate.ComparisonOperator;
import com.vmware.vise.common.api.filters.QueryFilterBuilder;
import com.vmware.vise.common.api.filters.annotations.QueryFilter;
import com.vmware.vise.data.query.ObjectReferenceService;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.Validate;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/*
 * Filters used for datastore subscriptions
 */
public class DatastoreSubscriptionsFilterBuilder implements QueryFilterBuilder {
   private final ObjectReferenceService _objectReferenceService;
   private static final Log _logger =
         LogFactory.getLog(DatastoreSubscriptionsFilterBuilder.class);

   public DatastoreSubscriptionsFilterBuilder(ObjectReferenceService objectReferenceService) {
      // Checked up front, so a missing service fails at construction rather than on the first
      // filter call.
      Validate.notNull(objectReferenceService);
      _objectReferenceService = objectReferenceService;
   }

   /*
    * Non-root resource pools of compute resources that use the given datastore
    */
   @QueryFilter("subscriptionDatastoreResourcePoolFilter")
   public Filter subscriptionDatastoreResourcePoolFilter(String datastoreId) {
      Validate.notNull(datastoreId);
      Object datastoreRef = _objectReferenceService.getReference(
            datastoreId, true);
      List<PropertyPredicate> criteria = new ArrayList<>();
      // The still-empty criteria list is used for the returned Filter, so callers get a non-null
      // Filter even for an unknown id.
      if (datastoreRef == null) {
         _logger.warn("Could not retrieve the datastore ref from the provided id");
         return new Filter(criteria);
      }

      criteria.add(new PropertyPredicate("computeResourceDatastore",
            ComparisonOperator.EQUAL, datastoreRef));
      // Pairs with the datastore predicate so that root resource pools, where isRootRP is true,
      // are left out.
      criteria.add(new PropertyPredicate("isRootRP",
            ComparisonOperator.EQUAL, false));

      return new Filter(criteria);
   }

   /*
    * Objects whose datastore property matches the given datastore
    */
   @QueryFilter("subscriptionDatastoreClusterFilter")
   public Filter subscriptionDatastoreClusterFilter(String datastoreId) {
      Validate.notNull(datastoreId);
      Object datastoreRef = _objectReferenceService.getReference(
            datastoreId, true);
      List<PropertyPredicate> criteria = new ArrayList<>();
      if (datastoreRef == null) {
         _logger.warn("Could not retrieve the datastore ref from the provided id");
         return new Filter(criteria);
      }

      // Only one predicate here: any object whose datastore property equals the resolved reference
      // matches.
      criteria.add(new PropertyPredicate("datastore",
            ComparisonOperator.EQUAL, datastoreRef));

      return new Filter(criteria);
   }
}

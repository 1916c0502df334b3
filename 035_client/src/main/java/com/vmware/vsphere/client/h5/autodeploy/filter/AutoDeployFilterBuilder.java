/*
 * Supplies a query filter, registered under the name in its QueryFilter annotation, that keeps
 * only rows whose serverGuid equals a given value.
 */
package com.vmware.vsphere.client.h5.autodeploy.filter;

import com.vmware.cis.data.api.Filter;
import com.vmware.cis.data.api.PropertyPredicate;
import com.vmware.vise.common.api.filters.QueryFilterBuilder;
import com.vmware.vise.common.api.filters.annotations.QueryFilter;

import java.util.Collections;

/**
 * Provides data filters to be used with the DataService
 */

public class AutoDeployFilterBuilder implements QueryFilterBuilder {
   /**
    * Property name the predicate compares; it must match the serverGuid property on the queried
    * objects.
    */
   static final String PROPERTY_SERVERGUID = "serverGuid";

   @QueryFilter("autodeploy-host-profiles-list-vc-filter")
   public Filter hostProfilesByVcFilter(String objectId, String[] filterParams) {
      // Only filterParams[0] is read and objectId is ignored; an empty params array throws
      // ArrayIndexOutOfBoundsException.
      PropertyPredicate hostProfilesByVcPredicate = new PropertyPredicate(
         AutoDeployFilterBuilder.PROPERTY_SERVERGUID,
         PropertyPredicate.ComparisonOperator.EQUAL, filterParams[0]);
      return new Filter(Collections.singletonList(hostProfilesByVcPredicate));
   }

}

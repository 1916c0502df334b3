/*
 * Builds two query filters from a storage profile id: one matches objects whose vm inverse
 * relation equals the profile reference, and the other does the same through the vmTemplate
 * relation. Each method validates the id, resolves it through the shared object reference service
 * and wraps one equality predicate in a filter. The two methods differ only in the relation name.
 */
package com.vmware.vsphere.client.h5.spbm.filters;

import com.vmware.cis.data.api.Filter;
import com.vmware.cis.data.api.PropertyPredicate;
import com.vmware.vise.common.api.filters.QueryFilterBuilder;
import com.vmware.vise.common.api.filters.annotations.QueryFilter;
import com.vmware.vise.data.query.ObjectReferenceService;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.Validate;

/**
 * Register built-in filters for Spbm profiles 
 */
public class VmsForProfileFilterBuilder implements QueryFilterBuilder {
   
   /**
    * Same suffix pattern as the DSP filter builder; changing it changes both relation paths built
    * below.
    */
   private static final String INVERSE_SUFFIX = "/@deprecatedInverse";

   private final ObjectReferenceService _objectReferenceService;
   
   public VmsForProfileFilterBuilder(ObjectReferenceService objectReferenceService) {
      this._objectReferenceService = objectReferenceService;
   }
   
   @QueryFilter("vmsForStorageProfileFilter")
   public Filter vmsForStorageProfileFilter(String profileId) {
      Validate.notNull(profileId);
      Object profileRef = _objectReferenceService.getReference(profileId, true);
      
      List<PropertyPredicate> relationPredicates = new ArrayList<PropertyPredicate>();
      
      String forwardRelation = "vm" + INVERSE_SUFFIX;
      relationPredicates.add(new PropertyPredicate(forwardRelation,
                                                   PropertyPredicate.ComparisonOperator.EQUAL,
                                                   profileRef));
      
      return new Filter(relationPredicates);
   }
   
   @QueryFilter("vmTemplatesForStorageProfileFilter")
   public Filter vmTemplatesForStorageProfileFilter(String profileId) {
      // A null id is rejected before the reference lookup, as in the vm filter above.
      Validate.notNull(profileId);
      Object profileRef = _objectReferenceService.getReference(profileId, true);
      
      List<PropertyPredicate> relationPredicates = new ArrayList<PropertyPredicate>();
      
      // This relation name is the only difference from the vm filter; for profile reference P the
      // predicate reads vmTemplate/@deprecatedInverse EQUAL P.
      String forwardRelation = "vmTemplate" + INVERSE_SUFFIX;
      relationPredicates.add(new PropertyPredicate(forwardRelation,
                                                   PropertyPredicate.ComparisonOperator.EQUAL,
                                                   profileRef));
      
      return new Filter(relationPredicates);
   }
}

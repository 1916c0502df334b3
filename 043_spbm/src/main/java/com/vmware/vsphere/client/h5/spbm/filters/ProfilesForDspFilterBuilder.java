/*
 * Builds a query filter, registered as profilesForDspFilter, that selects objects whose
 * pbmProfiles inverse relation equals the reference resolved from a given DSP id. The object
 * reference service turns the id into that reference, and the filter holds a single equality
 * predicate.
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
 * Register built-in filters for Spbm profiles of DSP's.
 */
public class ProfilesForDspFilterBuilder implements QueryFilterBuilder {

   /**
    * Appended to a property name to form the relation path that the predicate compares against.
    */
   private static final String INVERSE_SUFFIX = "/@deprecatedInverse";

   private final ObjectReferenceService _objectReferenceService;

   public ProfilesForDspFilterBuilder(ObjectReferenceService objectReferenceService) {
      this._objectReferenceService = objectReferenceService;
   }

   @QueryFilter("profilesForDspFilter")
   public Filter profilesForDspFilter(String dspId) {
      // A null id fails here with a NullPointerException before any reference lookup.
      Validate.notNull(dspId);
      Object dspRef = _objectReferenceService.getReference(dspId, true);
      List<PropertyPredicate> relationPredicates = new ArrayList<PropertyPredicate>();
      String forwardRelation = "pbmProfiles" + INVERSE_SUFFIX;
      relationPredicates.add(new PropertyPredicate(forwardRelation,
            PropertyPredicate.ComparisonOperator.EQUAL, dspRef));
      return new Filter(relationPredicates);
   }
}

package com.vmware.vise.data.query;

import com.vmware.vise.data.PropertySpec;

/**
 * The facet values found for one requested property.
 */
public class FacetInfo {
   public PropertySpec propSpec;
   public FacetValue[] facetValues;
}

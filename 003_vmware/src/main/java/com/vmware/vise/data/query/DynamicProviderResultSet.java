package com.vmware.vise.data.query;

/**
 * Result set of a {@link DynamicProviderAdapter}, which says itself whether it is sorted and
 * paged, and whether its objects may still be asked of dynamic adapters for missing properties.
 */
public class DynamicProviderResultSet extends ResultSet {
   public boolean sorted;
   public boolean paged;
   public boolean allowFallbackRequest;
}

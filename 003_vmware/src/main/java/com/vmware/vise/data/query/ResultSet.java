package com.vmware.vise.data.query;

/**
 * The result of one query: its items, the number of objects matched before paging, the facets,
 * or the error that prevented the result.
 */
public class ResultSet {
   public ResultItem[] items;
   public Integer totalMatchedObjectCount;
   public FacetInfo[] facets;
   /** Name of the query this result answers. */
   public String queryName;
   public Exception error;
}

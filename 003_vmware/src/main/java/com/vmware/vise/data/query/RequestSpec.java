package com.vmware.vise.data.query;

/**
 * A batch of queries sent to the {@link DataService}.
 */
public class RequestSpec {
   public QuerySpec[] querySpec;
   /** True to collect execution times for this request. */
   public Boolean enableProfiling;
}

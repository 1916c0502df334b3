package com.vmware.vise.data.query;

import java.util.Map;

/**
 * The answer of the {@link DataService}: one result set per query of the request, in the
 * request's order.
 */
public class Response {
   public ResultSet[] resultSet;
   /** Execution times by description, set when profiling was requested. */
   public Map<String, Long> executionTimeByDescription;
}

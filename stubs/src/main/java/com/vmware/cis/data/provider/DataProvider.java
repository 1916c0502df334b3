// Stands in for the maker's library: only what this project calls.
package com.vmware.cis.data.provider;

import com.vmware.cis.data.api.Query;
import com.vmware.cis.data.api.QuerySchema;
import com.vmware.cis.data.api.ResultSet;

/**
 * A source of query results: answers a query over the models and properties of its schema.
 */
public interface DataProvider {
   ResultSet executeQuery(Query query);

   QuerySchema getSchema();
}

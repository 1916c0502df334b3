// Stands in for the maker's library: only what this project calls.
package com.vmware.cis.data.provider;

import com.vmware.vapi.bindings.server.AsyncContext;

/**
 * A service answering queries over its resource models.
 */
public interface ResourceModelProvider {
   void query(ResourceModelTypes.QuerySpec querySpec,
         AsyncContext<ResourceModelTypes.ResultSet> asyncContext);
}

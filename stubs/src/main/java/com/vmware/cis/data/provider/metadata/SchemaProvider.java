// Stands in for the maker's library: only what this project calls.
package com.vmware.cis.data.provider.metadata;

import com.vmware.vapi.bindings.server.AsyncContext;

/**
 * A service describing its resource models and their properties.
 */
public interface SchemaProvider {
   void get(AsyncContext<SchemaTypes.SchemaInfo> asyncContext);
}

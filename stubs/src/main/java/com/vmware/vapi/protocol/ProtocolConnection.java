// Stands in for the maker's library: only what this project calls.
package com.vmware.vapi.protocol;

import com.vmware.vapi.core.ApiProvider;

/** A connection to a vAPI endpoint: the provider that carries out operations there. */
public interface ProtocolConnection {
   ApiProvider getApiProvider();

   void disconnect();
}

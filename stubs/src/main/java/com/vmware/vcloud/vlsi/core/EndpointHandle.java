// Stands in for the maker's library: only what this project calls.
package com.vmware.vcloud.vlsi.core;

import java.net.URI;

/** The key of a service endpoint. */
public interface EndpointHandle {

   URI getUri();
}

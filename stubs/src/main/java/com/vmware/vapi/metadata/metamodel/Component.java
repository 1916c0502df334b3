// Stands in for the maker's library: only what this project calls.
package com.vmware.vapi.metadata.metamodel;

import com.vmware.vapi.bindings.Service;

/** The metamodel metadata service of components. */
public interface Component extends Service {
}

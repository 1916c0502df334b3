// Stands in for the maker's library: only what this project calls.
package com.vmware.vcenter.namespace_management;

import com.vmware.vapi.bindings.Service;
import com.vmware.vapi.bindings.client.InvocationConfig;

/** The clusters enabled for namespaces. */
public interface Clusters extends Service {
   ClustersTypes.Info get(String cluster, InvocationConfig invocationConfig);
}

// Stands in for the maker's library: only what this project calls.
package com.vmware.vcenter.trusted_infrastructure;

import com.vmware.vapi.bindings.Service;
import com.vmware.vapi.bindings.client.InvocationConfig;

/** The trust authority state of clusters. */
public interface TrustAuthorityClusters extends Service {
   TrustAuthorityClustersTypes.Info get(String cluster, InvocationConfig invocationConfig);
}

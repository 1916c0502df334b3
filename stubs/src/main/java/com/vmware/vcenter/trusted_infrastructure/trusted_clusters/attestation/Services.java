// Stands in for the maker's library: only what this project calls.
package com.vmware.vcenter.trusted_infrastructure.trusted_clusters.attestation;

import java.util.List;

import com.vmware.vapi.bindings.Service;
import com.vmware.vapi.bindings.client.InvocationConfig;

/** The attestation services of a trusted cluster. */
public interface Services extends Service {
   List<ServicesTypes.Summary> list(String cluster, ServicesTypes.FilterSpec filter, InvocationConfig invocationConfig);
}

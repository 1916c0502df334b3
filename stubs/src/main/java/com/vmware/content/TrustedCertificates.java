// Stands in for the maker's library: only what this project calls.
package com.vmware.content;

import com.vmware.vapi.bindings.Service;
import com.vmware.vapi.bindings.client.InvocationConfig;

/** The certificates trusted for library transfers. */
public interface TrustedCertificates extends Service {
   String create(TrustedCertificatesTypes.CreateSpec createSpec, InvocationConfig invocationConfig);
}

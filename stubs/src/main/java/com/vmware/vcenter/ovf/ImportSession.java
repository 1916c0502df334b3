// Stands in for the maker's library: only what this project calls.
package com.vmware.vcenter.ovf;

import java.net.URI;
import java.util.List;

import com.vmware.vapi.bindings.Service;
import com.vmware.vapi.bindings.Structure;
import com.vmware.vapi.bindings.client.AsyncCallbackFuture;
import com.vmware.vapi.bindings.client.InvocationConfig;

/** Sessions that import (deploy) an OVF package. */
public interface ImportSession extends Service {
   String createForResourcePool(String clientToken, String resourcePoolId, String hostId, String folderId, ImportSessionTypes.CreateSpec createSpec, InvocationConfig invocationConfig);
   ImportSessionTypes.Info get(String sessionId, InvocationConfig invocationConfig);
   ImportSessionTypes.Preview preview(String ovfDescriptor, InvocationConfig invocationConfig);
   ImportSessionTypes.OvfValidationResult tryInstantiate(String sessionId, List<Structure> parameters, InvocationConfig invocationConfig);
   void instantiate(String sessionId, List<Structure> parameters, AsyncCallbackFuture<Void> asyncCallback, InvocationConfig invocationConfig);
   void delete(String sessionId, InvocationConfig invocationConfig);
   ImportSessionTypes.ProbeResult probe(URI uri, String sslThumbprint, InvocationConfig invocationConfig);
}

// Stands in for the maker's library: only what this project calls.
package com.vmware.content.library.item;

import com.vmware.vapi.bindings.Service;
import com.vmware.vapi.bindings.client.InvocationConfig;

/** The service of download sessions. */
public interface DownloadSession extends Service {
   String create(String clientToken, DownloadSessionModel createSpec, InvocationConfig invocationConfig);
   void keepAlive(String downloadSessionId, long progress, InvocationConfig invocationConfig);
   void fail(String downloadSessionId, String clientErrorMessage, InvocationConfig invocationConfig);
   void delete(String downloadSessionId, InvocationConfig invocationConfig);
}

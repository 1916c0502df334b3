// Stands in for the maker's library: only what this project calls.
package com.vmware.content.library.item;

import com.vmware.vapi.bindings.Service;
import com.vmware.vapi.bindings.client.InvocationConfig;

/** The service of update sessions. */
public interface UpdateSession extends Service {
   String create(String clientToken, UpdateSessionModel createSpec, InvocationConfig invocationConfig);
   UpdateSessionModel get(String updateSessionId, InvocationConfig invocationConfig);
   void update(String updateSessionId, UpdateSessionModel updateSpec, InvocationConfig invocationConfig);
   /**
    * The progress is a primitive long here, whereas the library takes a nullable Long.
    */
   void keepAlive(String updateSessionId, long clientProgress, InvocationConfig invocationConfig);
   void complete(String updateSessionId, InvocationConfig invocationConfig);
   void fail(String updateSessionId, String clientErrorMessage, InvocationConfig invocationConfig);
   void cancel(String updateSessionId, InvocationConfig invocationConfig);
   void delete(String updateSessionId, InvocationConfig invocationConfig);
}

// Stands in for the maker's library: only what this project calls.
package com.vmware.content.library;

import com.vmware.vapi.bindings.Service;
import com.vmware.vapi.bindings.client.AsyncCallbackFuture;
import com.vmware.vapi.bindings.client.InvocationConfig;

/** The service of the items of subscribed libraries. */
public interface SubscribedItem extends Service {
   void sync(String libraryItemId, boolean forceSyncContent, boolean syncOptionalFiles, AsyncCallbackFuture<Void> asyncCallback, InvocationConfig invocationConfig);
   void evict(String libraryItemId, AsyncCallbackFuture<Void> asyncCallback, InvocationConfig invocationConfig);
}

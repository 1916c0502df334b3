// Stands in for the maker's library: only what this project calls.
package com.vmware.content;

import com.vmware.content.library.SubscriptionInfo;
import com.vmware.vapi.bindings.Service;
import com.vmware.vapi.bindings.client.AsyncCallbackFuture;
import com.vmware.vapi.bindings.client.InvocationConfig;

/** The service of libraries that subscribe to a published library. */
public interface SubscribedLibrary extends Service {
   void create(String clientToken, LibraryModel createSpec, AsyncCallbackFuture<String> asyncCallback, InvocationConfig invocationConfig);
   void delete(String libraryId, AsyncCallbackFuture<Void> asyncCallback, InvocationConfig invocationConfig);
   void sync(String libraryId, AsyncCallbackFuture<Void> asyncCallback, InvocationConfig invocationConfig);
   void evict(String libraryId, AsyncCallbackFuture<Void> asyncCallback, InvocationConfig invocationConfig);
   void update(String libraryId, LibraryModel updateSpec, AsyncCallbackFuture<Void> asyncCallback, InvocationConfig invocationConfig);
   SubscribedLibraryTypes.ProbeResult probe(SubscriptionInfo subscriptionInfo, InvocationConfig invocationConfig);
}

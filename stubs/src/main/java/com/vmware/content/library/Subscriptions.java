// Stands in for the maker's library: only what this project calls.
package com.vmware.content.library;

import com.vmware.vapi.bindings.Service;
import com.vmware.vapi.bindings.client.AsyncCallbackFuture;
import com.vmware.vapi.bindings.client.InvocationConfig;

/** The subscriptions of a published library. */
public interface Subscriptions extends Service {
   void get(String libraryId, String subscriptionId, InvocationConfig invocationConfig);
   void create(String clientToken, String libraryId, SubscriptionsTypes.CreateSpec createSpec, AsyncCallbackFuture<String> asyncCallback, InvocationConfig invocationConfig);
   void update(String libraryId, String subscriptionId, SubscriptionsTypes.UpdateSpec updateSpec, AsyncCallbackFuture<Void> asyncCallback, InvocationConfig invocationConfig);
   void delete(String libraryId, String subscriptionId, AsyncCallbackFuture<Void> asyncCallback, InvocationConfig invocationConfig);
}

// Stands in for the maker's library: only what this project calls.
package com.vmware.content.library;

import java.util.List;

import com.vmware.vapi.bindings.Service;
import com.vmware.vapi.bindings.client.AsyncCallbackFuture;
import com.vmware.vapi.bindings.client.InvocationConfig;

/** The service of library items. */
public interface Item extends Service {
   /**
    * Only these overloads exist in this stub; the vAPI binding offers each operation with and
    * without an InvocationConfig and in blocking and callback forms.
    */
   List<String> list(String libraryId);
   String create(String clientToken, ItemModel createSpec, InvocationConfig invocationConfig);
   void copy(String clientToken, String sourceLibraryItemId, ItemModel destinationCreateSpec, AsyncCallbackFuture<String> asyncCallback, InvocationConfig invocationConfig);
   ItemModel get(String libraryItemId, InvocationConfig invocationConfig);
   void update(String libraryItemId, ItemModel updateSpec, AsyncCallbackFuture<Void> asyncCallback, InvocationConfig invocationConfig);
   void delete(String libraryItemId, InvocationConfig invocationConfig);
   void delete(String libraryItemId, AsyncCallbackFuture<Void> asyncCallback, InvocationConfig invocationConfig);
   void publish(String libraryItemId, boolean force, List<ItemTypes.DestinationSpec> subscriptions, AsyncCallbackFuture<Void> asyncCallback, InvocationConfig invocationConfig);
}

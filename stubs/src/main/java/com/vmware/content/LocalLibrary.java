// Stands in for the maker's library: only what this project calls.
package com.vmware.content;

import java.util.List;

import com.vmware.content.LocalLibraryTypes.DestinationSpec;
import com.vmware.vapi.bindings.Service;
import com.vmware.vapi.bindings.client.AsyncCallbackFuture;
import com.vmware.vapi.bindings.client.InvocationConfig;

/** The service of libraries whose content is stored here. */
public interface LocalLibrary extends Service {
   void create(String clientToken, LibraryModel createSpec, AsyncCallbackFuture<String> asyncCallback, InvocationConfig invocationConfig);
   void delete(String libraryId, AsyncCallbackFuture<Void> asyncCallback, InvocationConfig invocationConfig);
   void publish(String libraryId, List<DestinationSpec> subscriptions, AsyncCallbackFuture<Void> asyncCallback, InvocationConfig invocationConfig);
   void update(String libraryId, LibraryModel updateSpec, AsyncCallbackFuture<Void> asyncCallback, InvocationConfig invocationConfig);
}

// Stands in for the maker's library: only what this project calls.
package com.vmware.content;

import java.util.List;

import com.vmware.vapi.bindings.Service;
import com.vmware.vapi.bindings.client.AsyncCallbackFuture;
import com.vmware.vapi.bindings.client.InvocationConfig;

/** The library service: reads and updates libraries of either kind. */
public interface Library extends Service {
   List<String> list();
   LibraryModel get(String libraryId);
   LibraryModel get(String libraryId, InvocationConfig invocationConfig);
   void update(String libraryId, LibraryModel updateSpec, AsyncCallbackFuture<Void> asyncCallback, InvocationConfig invocationConfig);
}

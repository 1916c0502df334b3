// Stands in for the maker's library: only what this project calls.
package com.vmware.vcenter.vm_template.library_items;

import com.vmware.vapi.bindings.Service;
import com.vmware.vapi.bindings.client.AsyncCallbackFuture;
import com.vmware.vapi.bindings.client.InvocationConfig;

/** The versions of a template library item. */
public interface Versions extends Service {
   void get(String templateLibraryItem, String version, InvocationConfig invocationConfig);
   void rollback(String templateLibraryItem, String version, VersionsTypes.RollbackSpec spec, AsyncCallbackFuture<String> asyncCallback, InvocationConfig invocationConfig);
   void delete(String templateLibraryItem, String version, AsyncCallbackFuture<Void> asyncCallback, InvocationConfig invocationConfig);
}

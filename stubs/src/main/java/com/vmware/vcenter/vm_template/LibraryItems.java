// Stands in for the maker's library: only what this project calls.
package com.vmware.vcenter.vm_template;

import com.vmware.vapi.bindings.Service;
import com.vmware.vapi.bindings.client.AsyncCallbackFuture;
import com.vmware.vapi.bindings.client.InvocationConfig;

/** Library items that hold virtual machine templates. */
public interface LibraryItems extends Service {
   void create(LibraryItemsTypes.CreateSpec spec, AsyncCallbackFuture<String> asyncCallback, InvocationConfig invocationConfig);
   LibraryItemsTypes.Info get(String templateLibraryItem);
   void deploy(String templateLibraryItem, LibraryItemsTypes.DeploySpec spec, AsyncCallbackFuture<String> asyncCallback, InvocationConfig invocationConfig);
}

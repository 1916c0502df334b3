// Stands in for the maker's library: only what this project calls.
package com.vmware.content.library.item;

import java.util.List;

import com.vmware.vapi.bindings.Service;
import com.vmware.vapi.bindings.client.InvocationConfig;

/** The files of a library item. */
public interface File extends Service {
   List<FileTypes.Info> list(String libraryItemId, InvocationConfig invocationConfig);
}

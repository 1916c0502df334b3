// Stands in for the maker's library: only what this project calls.
package com.vmware.content.library;

import com.vmware.vapi.bindings.Service;
import com.vmware.vapi.bindings.client.InvocationConfig;

/** Finds library items by the datastore path of their files. */
public interface ItemPath extends Service {
   ItemModel getByDatastorePath(String datastorePath);
   ItemModel getByDatastorePath(String datastorePath, InvocationConfig invocationConfig);
}

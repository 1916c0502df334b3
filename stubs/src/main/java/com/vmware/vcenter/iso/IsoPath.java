// Stands in for the maker's library: only what this project calls.
package com.vmware.vcenter.iso;

import com.vmware.vapi.bindings.Service;
import com.vmware.vapi.bindings.client.InvocationConfig;

/** The datastore paths of ISO library items. */
public interface IsoPath extends Service {
   String getDatastorePath(String libraryItemId);
   String getDatastorePath(String libraryItemId, InvocationConfig invocationConfig);
}

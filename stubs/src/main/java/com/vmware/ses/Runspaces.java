// Stands in for the maker's library: only what this project calls.
package com.vmware.ses;

import com.vmware.ses.model.RunspaceResponse;
import com.vmware.vapi.bindings.Service;

/** The runspaces (script environments) of the script execution host. */
public interface Runspaces extends Service {
   RunspaceResponse create();
   void delete(String runspaceId);
}

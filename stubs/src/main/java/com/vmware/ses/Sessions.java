// Stands in for the maker's library: only what this project calls.
package com.vmware.ses;

import com.vmware.vapi.bindings.Service;

/** The sessions of the script execution host. */
public interface Sessions extends Service {
   void logout();
}

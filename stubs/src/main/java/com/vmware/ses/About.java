// Stands in for the maker's library: only what this project calls.
package com.vmware.ses;

import com.vmware.vapi.bindings.Service;

/** The version of the script execution host. */
public interface About extends Service {
   com.vmware.ses.model.About get();
}

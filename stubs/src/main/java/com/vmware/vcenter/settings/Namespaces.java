// Stands in for the maker's library: only what this project calls.
package com.vmware.vcenter.settings;

import com.vmware.vapi.bindings.Service;

/** The namespaces of the settings store. */
public interface Namespaces extends Service {
   void list();
}

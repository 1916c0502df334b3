// Stands in for the maker's library: only what this project calls.
package com.vmware.appliance.health;

import com.vmware.vapi.bindings.Service;

/** The overall health of the appliance. */
public interface System extends Service {
   HealthLevel get();
}

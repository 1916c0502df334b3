// Stands in for the maker's library: only what this project calls.
package com.vmware.vcenter.topology;

import com.vmware.vapi.bindings.Service;

/** The platform services nodes of the topology. */
public interface Pscs extends Service {
   String decommission_Task(String hostname, PscsTypes.DecommissionSpec spec, boolean onlyPrecheck);
}

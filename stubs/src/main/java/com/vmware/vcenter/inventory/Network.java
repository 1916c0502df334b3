// Stands in for the maker's library: only what this project calls.
package com.vmware.vcenter.inventory;

import java.util.List;
import java.util.Map;

import com.vmware.vapi.bindings.Service;

/** Finds networks by id. */
public interface Network extends Service {
   Map<String, NetworkTypes.Info> find(List<String> networks);
}

// Stands in for the maker's library: only what this project calls.
package com.vmware.vcenter.settings.namespaces;

import java.util.List;
import java.util.Map;

import com.vmware.vapi.bindings.Service;
import com.vmware.vapi.bindings.client.InvocationConfig;

/** The items of a namespace of the settings store. */
public interface Items extends Service {
   Map<String, String> list(String namespace, List<String> keys, InvocationConfig invocationConfig);
}

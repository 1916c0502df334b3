// Stands in for the maker's library: only what this project calls.
package com.vmware.appliance.networking;

import java.util.List;

import com.vmware.vapi.bindings.Service;
import com.vmware.vapi.bindings.client.InvocationConfig;

/** The network interfaces of the appliance. */
public interface Interfaces extends Service {
   InterfacesTypes.InterfaceInfo get(String name);
   List<InterfacesTypes.InterfaceInfo> list();
   List<InterfacesTypes.InterfaceInfo> list(InvocationConfig invocationConfig);
}

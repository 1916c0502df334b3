// Stands in for the maker's library: only what this project calls.
package com.vmware.appliance.techpreview.networking;

import java.util.List;

import com.vmware.vapi.bindings.Service;
import com.vmware.vapi.bindings.client.InvocationConfig;

/** The network routes of the appliance. */
public interface Routes extends Service {
   List<RoutesTypes.RouteReadOnly> list();
   List<RoutesTypes.RouteReadOnly> list(InvocationConfig invocationConfig);
   void set(List<RoutesTypes.Route> routes);
   void set(List<RoutesTypes.Route> routes, InvocationConfig invocationConfig);
}

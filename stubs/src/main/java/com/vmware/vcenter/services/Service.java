// Stands in for the maker's library: only what this project calls.
package com.vmware.vcenter.services;

import java.util.Map;

import com.vmware.vapi.bindings.client.InvocationConfig;

/** The services of the appliance and their control. */
public interface Service extends com.vmware.vapi.bindings.Service {
   Map<String, ServiceTypes.Info> listDetails(InvocationConfig invocationConfig);
   ServiceTypes.Info get(String service, InvocationConfig invocationConfig);
   void start(String service, InvocationConfig invocationConfig);
   void stop(String service, InvocationConfig invocationConfig);
   void restart(String service, InvocationConfig invocationConfig);
   void update(String service, ServiceTypes.UpdateSpec spec, InvocationConfig invocationConfig);
}

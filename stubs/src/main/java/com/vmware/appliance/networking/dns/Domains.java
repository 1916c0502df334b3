// Stands in for the maker's library: only what this project calls.
package com.vmware.appliance.networking.dns;

import java.util.List;

import com.vmware.vapi.bindings.Service;
import com.vmware.vapi.bindings.client.InvocationConfig;

/** The DNS search domains. */
public interface Domains extends Service {
   List<String> list();
   List<String> list(InvocationConfig invocationConfig);
   void set(List<String> domains);
   void set(List<String> domains, InvocationConfig invocationConfig);
   void add(String domain);
}

// Stands in for the maker's library: only what this project calls.
package com.vmware.vcenter.hlm;

import java.util.List;

import com.vmware.vapi.bindings.Service;
import com.vmware.vapi.bindings.client.AsyncCallbackFuture;
import com.vmware.vapi.bindings.client.InvocationConfig;

/** The group of vCenter instances this one is linked with. */
public interface Community extends Service {
   void get(AsyncCallbackFuture<CommunityTypes.Info> asyncCallback, InvocationConfig invocationConfig);
   List<CommunityTypes.CheckInfo> check(CommunityTypes.AddCheckSpec addCheckSpec, InvocationConfig invocationConfig);
   String add_Task(CommunityTypes.AddSpec addSpec, InvocationConfig invocationConfig);
   String remove_Task(String hostname, InvocationConfig invocationConfig);
}

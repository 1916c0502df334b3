// Stands in for the maker's library: only what this project calls.
package com.vmware.cis;

import java.util.Map;

import com.vmware.vapi.bindings.Service;
import com.vmware.vapi.bindings.client.InvocationConfig;

/** The tasks of the vAPI services. */
public interface Tasks extends Service {
   com.vmware.cis.task.Info get(String task, Object spec, InvocationConfig invocationConfig);
   Map<String, com.vmware.cis.task.Info> list(TasksTypes.FilterSpec filterSpec, Object resultSpec);
}

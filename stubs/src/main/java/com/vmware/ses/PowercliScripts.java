// Stands in for the maker's library: only what this project calls.
package com.vmware.ses;

import com.vmware.ses.model.ScriptExecutionResponse;
import com.vmware.ses.model.VCLoginScriptExecutionRequest;
import com.vmware.vapi.bindings.Service;

/** Scripts that log a runspace in to vCenter. */
public interface PowercliScripts extends Service {
   ScriptExecutionResponse vcLogin(VCLoginScriptExecutionRequest request);
}

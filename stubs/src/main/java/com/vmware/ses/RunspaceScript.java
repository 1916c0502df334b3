// Stands in for the maker's library: only what this project calls.
package com.vmware.ses;

import java.util.List;

import com.vmware.ses.model.RunspaceScriptExecutionRequest;
import com.vmware.ses.model.ScriptExecutionResponse;
import com.vmware.ses.model.ScriptExecutionStreams;
import com.vmware.vapi.bindings.Service;

/** Scripts that run in a runspace and are not kept. */
public interface RunspaceScript extends Service {
   ScriptExecutionResponse start(String runspaceId, RunspaceScriptExecutionRequest request);
   ScriptExecutionResponse get(String runspaceId, String scriptId);
   ScriptExecutionStreams getStreams(String runspaceId, String scriptId);
   List<String> getOutput(String runspaceId, String scriptId);
}

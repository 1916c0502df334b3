// Stands in for the maker's library: only what this project calls.
package com.vmware.ses;

import java.util.List;

import com.vmware.ses.model.ScriptExecutionRequest;
import com.vmware.ses.model.ScriptExecutionResponse;
import com.vmware.ses.model.ScriptExecutionStreams;
import com.vmware.vapi.bindings.Service;

/** Scripts whose runs are kept. */
public interface Scripts extends Service {
   ScriptExecutionResponse start(ScriptExecutionRequest request);
   ScriptExecutionResponse get(String scriptId);
   List<ScriptExecutionResponse> list();
   void cancel(String scriptId);
   ScriptExecutionStreams getStreams(String scriptId);
   List<String> getOutput(String scriptId);
}

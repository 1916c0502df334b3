package com.vmware.vsphere.client.h5.poweractions.execution;

import com.vmware.ses.model.ScriptExecutionResponse;
import com.vmware.ses.model.ScriptExecutionStreams;
import com.vmware.vsphere.client.h5.poweractions.model.ArgumentScript;
import com.vmware.vsphere.client.h5.poweractions.model.ExecuteScriptResult;
import com.vmware.vsphere.client.h5.poweractions.model.ExecutionHostDetails;
import com.vmware.vsphere.client.h5.poweractions.model.ScriptExecutionOutput;
import com.vmware.vsphere.client.h5.poweractions.specs.ExecuteScriptSpec;
import com.vmware.vsphere.client.h5.poweractions.specs.ParamSpec;
import com.vmware.vsphere.client.h5.poweractions.specs.ScriptSpec;

/**
 * Service for executing scripts on host.
 */
public interface ScriptExecutionService {
   /**
    * Retrieves the latest script execution for provided script.
    *
    * @param scriptSpec Script specification.
    * @return The execution result for provided script.
    */
   ExecuteScriptResult getPersistentScriptExecutionResult(ScriptSpec scriptSpec);

   /**
    * Retrieves the execution result for provided non-persistent script.
    *
    * @param scriptSpec Script specification.
    * @return The execution result for provided script.
    */
   ExecuteScriptResult getNonPersistentScriptExecutionResult(ScriptSpec scriptSpec);

   /**
    * Invokes script execution and returns the result.
    *
    * @param scriptSpec The script spec.
    * @return Execution result.
    */
   ExecuteScriptResult executeScript(ExecuteScriptSpec scriptSpec);

   /**
    * Stops script execution.
    *
    * @param scriptExecutionId Script execution ID.
    */
   void stopScriptExecution(String scriptExecutionId);

   /**
    * Retrieves the script execution streams.
    *
    * @param scriptExecutionId Script execution ID.
    * @return The execution streams.
    */
   ScriptExecutionStreams getScriptExecutionStreams(String scriptExecutionId);

   /**
    * Retrieves the script execution output.
    *
    * @param scriptExecutionId Script execution ID.
    * @return The output stream.
    */
   ScriptExecutionOutput getScriptExecutionOutput(String scriptExecutionId);

   /**
    * Polls for output of given execution.
    *
    * @param scriptExecutionId The execution ID.
    * @return The output streams.
    */
   ScriptExecutionOutput getConsoleExecutionOutput(String scriptExecutionId);

   /**
    * Retrieve the script argument call.
    *
    * @param paramsSpec Additional params containing the script execution ID and scriptPath.
    * @return The argument script.
    */
   ArgumentScript getArgumentScript(ParamSpec paramsSpec);

   /**
    * Retrieves the execution host details.
    *
    * @return Information about the execution host.
    */
   ExecutionHostDetails retrieveExecutionHostDetails();

   /**
    * Retrieves all executed scripts.
    *
    * @return Information about all executed scripts.
    */
   ScriptExecutionResponse[] retrieveScriptsExecutions();

   /**
    * Send a request to execution host to destroy 'Default' runspace context for current vCenter and pool service.
    */
   void destroyDefaultRunspace();

   /**
    * Send a request to execution host to destroy runspace context for provided Id.
    *
    * @param runspaceId Id of runspace context.
    */
   void destroyRunspace(String runspaceId);
}

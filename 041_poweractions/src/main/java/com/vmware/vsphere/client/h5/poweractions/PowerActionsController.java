package com.vmware.vsphere.client.h5.poweractions;

import com.vmware.ses.model.ScriptExecutionResponse;
import com.vmware.ses.model.ScriptExecutionStreams;
import com.vmware.vsphere.client.h5.poweractions.execution.ScriptExecutionService;
import com.vmware.vsphere.client.h5.poweractions.library.ScriptLibraryService;
import com.vmware.vsphere.client.h5.poweractions.model.ArgumentScript;
import com.vmware.vsphere.client.h5.poweractions.model.ExecuteScriptResult;
import com.vmware.vsphere.client.h5.poweractions.model.ExecutionHostDetails;
import com.vmware.vsphere.client.h5.poweractions.model.ScriptContent;
import com.vmware.vsphere.client.h5.poweractions.model.ScriptExecutionOutput;
import com.vmware.vsphere.client.h5.poweractions.model.ScriptLibrary;
import com.vmware.vsphere.client.h5.poweractions.model.ScriptLibraryItem;
import com.vmware.vsphere.client.h5.poweractions.specs.ExecuteScriptSpec;
import com.vmware.vsphere.client.h5.poweractions.specs.ParamSpec;
import com.vmware.vsphere.client.h5.poweractions.specs.ScriptSpec;

import java.util.List;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Power Actions services Rest API controller, used for executing scripts on the
 * execution host and browsing the script libraries.
 */
@Controller
@RequestMapping("/poweractions")
public class PowerActionsController {
   /**
    * All work is delegated to these two services. The controller keeps no state of its own.
    */
   private final ScriptExecutionService _executionService;
   private final ScriptLibraryService _libraryService;

   public PowerActionsController(ScriptExecutionService executionService, ScriptLibraryService libraryService) {
      _executionService = executionService;
      _libraryService = libraryService;
   }

   /**
    * Retrieves information about the executed scripts.
    *
    * @return the script executions
    */
   @RequestMapping(value = "/scriptsExecutions", method = RequestMethod.GET)
   @ResponseBody
   public ScriptExecutionResponse[] getScriptsExecutions() {
      // The array is returned as it comes from the service and serialized as the response body.
      ScriptExecutionResponse[] scriptExecutionResponses = _executionService.retrieveScriptsExecutions();
      return scriptExecutionResponses;
   }

   /**
    * Retrieves the execution result of a script, separately for persistent and
    * non-persistent scripts.
    *
    * @param spec the spec of the executed script
    * @return the execution result of the script
    */
   @RequestMapping(value = "/script/result", method = RequestMethod.POST)
   @ResponseBody
   public ExecuteScriptResult getScriptExecutionResult(@RequestBody ScriptSpec spec) {
      // The isPersistent flag selects which lookup the execution service performs. The rest of the
      // spec is passed unchanged.
      if (spec.isPersistent) {
         return _executionService.getPersistentScriptExecutionResult(spec);
      }
      else {
         return _executionService.getNonPersistentScriptExecutionResult(spec);
      }
   }

   /**
    * Executes the displayed script in the shell.
    *
    * @param spec the spec used in the script execution on the execution host
    * @return the execution result of the script
    */
   @RequestMapping(value = "/script/run", method = RequestMethod.POST)
   @ResponseBody
   public ExecuteScriptResult executeScript(@RequestBody ExecuteScriptSpec spec) {
      // The spec is passed through unchanged, and the execution service builds the result returned
      // to the caller.
      return _executionService.executeScript(spec);
   }

   /**
    * Stops an executing script on the execution host.
    *
    * @param scriptId the id of the executing script
    */
   @RequestMapping(value = "/script/stop", method = RequestMethod.POST)
   @ResponseBody
   public void stopScriptExecution(@RequestBody String scriptId) {
      // The whole request body is bound as the script id string, so callers send the id as the raw
      // body, not inside a JSON object.
      _executionService.stopScriptExecution(scriptId);
   }

   /**
    * Retrieves the content of the output stream of the executed script.
    *
    * @param scriptId the execution id of the executed script
    * @return the output data of the script
    */
   @RequestMapping(value = "/script/output", method = RequestMethod.POST)
   @ResponseBody
   public ScriptExecutionOutput getScriptExecutionOutput(@RequestBody String scriptId) {
      // As with stop, the raw request body is the execution id. POST is used even though nothing
      // is changed.
      return _executionService.getScriptExecutionOutput(scriptId);
   }

   /**
    * Retrieves the content of the console output of the executed console command.
    *
    * @param scriptId the execution id of the executed console command
    * @return the output data of the console command
    */
   @RequestMapping(value = "/script/console/output", method = RequestMethod.POST)
   @ResponseBody
   public ScriptExecutionOutput getConsoleExecutionOutput(@RequestBody String scriptId) {
      // The raw request body is the id of the console command. Output is read through a separate
      // call from getScriptExecutionOutput.
      return _executionService.getConsoleExecutionOutput(scriptId);
   }

   /**
    * Retrieves the content of the streams of the executed script.
    *
    * @param scriptId the execution id of the executed script
    * @return the streams of the script
    */
   @RequestMapping(value = "/script/streams", method = RequestMethod.POST)
   @ResponseBody
   public ScriptExecutionStreams getScriptExecutionStream(@RequestBody String scriptId) {
      // The raw request body is the execution id, and the streams object is returned as the
      // service builds it.
      return _executionService.getScriptExecutionStreams(scriptId);
   }

   /**
    * Retrieves the argument script associated to an argument.
    *
    * @param spec the argument we are associating an argument script to
    * @return the associated script for the argument
    */
   @RequestMapping(value = "/argumentScripts", method = RequestMethod.POST)
   @ResponseBody
   public ArgumentScript getArgumentScript(@RequestBody ParamSpec spec) {
      // The parameter spec is bound from the JSON body, and the matching argument script is looked
      // up by the execution service.
      return _executionService.getArgumentScript(spec);
   }

   /**
    * Retrieves information about the execution host
    *
    * @return the execution host details
    */
   @RequestMapping(value = "/hostDetails", method = RequestMethod.GET)
   @ResponseBody
   public ExecutionHostDetails hostDetails() {
      return _executionService.retrieveExecutionHostDetails();
   }

   /**
    * Removes the default Runspace from the execution host.
    */
   @RequestMapping(value = "/destroyDefaultRunspace", method = RequestMethod.POST)
   @ResponseBody
   public void destroyDefaultScriptExecutionRunspace() {
      // No request data is taken. Which runspace counts as the default is decided by the execution
      // service.
      _executionService.destroyDefaultRunspace();
   }

   /**
    * Removes a Runspace from the execution host, associated to an ID attribute.
    *
    * @param id ID of the runspace user wants to destroy
    */
   @RequestMapping(value = "/runspace/delete", method = RequestMethod.POST)
   @ResponseBody
   public void destroyRunspace(@RequestBody String id) {
      // The raw request body is the runspace id, unlike the default-runspace endpoint, which needs
      // no id.
      _executionService.destroyRunspace(id);
   }

   /**
    * Returns all of the script libraries available
    *
    * @return the list of the script libraries.
    */
   @RequestMapping(value = "/scriptLibraries", method = RequestMethod.GET)
   @ResponseBody
   public List<ScriptLibrary> getScriptLibraries() {
      // Libraries come straight from the library service without filtering.
      return _libraryService.getScriptLibraries();
   }

   /**
    * Returns the items in the selected library
    *
    * @param libraryUri the selected scripts library
    * @return the list of the script library items
    */
   @RequestMapping(value = "/scriptLibraryItems", method = RequestMethod.GET)
   @ResponseBody
   public List<ScriptLibraryItem> getScriptLibraryItems(
      @RequestParam(value = "libraryUri", required = true) String libraryUri) {
      // libraryUri is required, so Spring rejects a request without it before this method runs.
      return _libraryService.getScriptLibraryItems(libraryUri);
   }

   /**
    * Returns the content of the selected item from library
    *
    * @param libraryItemUri the selected library item
    * @return  script content
    */
   @RequestMapping(value = "/scriptLibraryItemContent", method = RequestMethod.GET)
   @ResponseBody
   public ScriptContent getScriptLibraryItemContent(
      @RequestParam(value = "libraryItemUri", required = true) String libraryItemUri)
      throws Exception {
      // Exceptions from the library service are not caught here and are left to Spring's error
      // handling.
      return _libraryService.getScriptLibraryItemContent(libraryItemUri);
   }
}

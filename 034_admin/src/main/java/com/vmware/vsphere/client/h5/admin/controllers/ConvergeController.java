package com.vmware.vsphere.client.h5.admin.controllers;

import com.vmware.cis.Tasks;
import com.vmware.cis.TasksTypes;
import com.vmware.cis.task.Info;
import com.vmware.vcenter.system_config.DeploymentType;
import com.vmware.vcenter.system_config.DeploymentTypeTypes;
import com.vmware.vcenter.topology.Pscs;
import com.vmware.vcenter.topology.PscsTypes;
import com.vmware.vise.usersession.UserSession;
import com.vmware.vise.usersession.UserSessionService;
import com.vmware.vise.vim.vapi.VapiConnectionManagerRegistry;
import com.vmware.vsphere.client.h5.admin.model.TaskInfo;
import com.vmware.vsphere.client.h5.admin.util.ConvergenceUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Controller to converge the node (Embedded or pscs).
 */
@Controller
public class ConvergeController {
   
   private static final Log _logger = LogFactory.getLog(ConvergeController.class);

   private final UserSessionService _userService;
   private final VapiConnectionManagerRegistry<String> _vapiConnectionManagerRegistry;

   /**
    * Both collaborators are supplied through the constructor and never reassigned.
    */
   public ConvergeController(VapiConnectionManagerRegistry vapiConnectionManagerRegistry, UserSessionService userSrvice) {
      _vapiConnectionManagerRegistry = vapiConnectionManagerRegistry;
      this._userService = userSrvice;
   }

   /**
    * This method will call the converge api for the node. It returns the Task Id
    * to track the task.
    * @param endPoint from which end point we will get embedded node.
    * @param convergenceSpec Converge Spec 
    * @return Task Id of the converge task
    * @throws Exception
    */
   @RequestMapping(value = "/converge", method = RequestMethod.POST)
   public @ResponseBody ResponseEntity<?> convergeNode(@RequestParam(value = "endPoint", required = true) String endPoint,
         @RequestBody DeploymentTypeTypes.ConvergenceSpec convergenceSpec) throws Exception {
      _logger.info("POST /converge");
      UserSession userSession = _userService.getUserSession();
      // The endpoint must be in the current user session before any service is looked up for it.
      // An unknown endpoint is reported as 500, not 404.
      if (ConvergenceUtil.checkEndPointExist(userSession, endPoint)) {
         // This initial value only satisfies definite assignment. Any exception returns from the
         // catch block, so a successful call's result is always what gets returned.
         String taskUid = "";
         try {
            DeploymentType deploymentType = _vapiConnectionManagerRegistry
                  .getService(DeploymentType.class, endPoint);
            _logger.info("invoking convertToVcsaEmbedded_Task");
            taskUid = deploymentType.convertToVcsaEmbedded_Task(convergenceSpec);
            _logger.info("task id for POST /converge: " + taskUid);
         } catch (Exception ex) {
            _logger.error("Error while calling DeploymentType convertToVcsaEmbedded_Task", ex);
            // The exception message is passed to the client as is and may be null.
            return ConvergenceUtil.createErrorResponseEntity(ex.getMessage(), HttpStatus.INTERNAL_SERVER_ERROR);
         }
         return new ResponseEntity<>(taskUid, HttpStatus.OK);
      } else {
         return ConvergenceUtil.createErrorResponseEntity(endPoint + " Does not exist in user session",
               HttpStatus.INTERNAL_SERVER_ERROR);
      }
   }

   /**
    * This method will call the decommission api for the embeded node.
    * @param endPoint from which end point we will get embedded node.
    * @param pscEndPoint from where the emebdded node will get de-commissioned
    * @param onlyPrecheck onlyPrecheck
    * @param spec Decomission Spec 
    * @return Task Id of the decommission task
    * @throws Exception
    */
   @RequestMapping(value = "/decommission", method = RequestMethod.POST)
   public @ResponseBody ResponseEntity<?> decommissionPscNode(
         @RequestParam(value = "endPoint", required = true) String endPoint,
         @RequestParam(value = "pscEndPoint", required = true) String pscEndPoint,
         @RequestParam(value = "onlyPrecheck", required = true) boolean onlyPrecheck,
         @RequestBody PscsTypes.DecommissionSpec spec) throws Exception {
      _logger.info("POST /decommission");
      UserSession userSession = _userService.getUserSession();
      // The same session check applies here; pscEndPoint itself is not checked against the
      // session.
      if (ConvergenceUtil.checkEndPointExist(userSession, endPoint)) {
         String taskUid = "";
         try {
            Pscs pscs = _vapiConnectionManagerRegistry.getService(Pscs.class, endPoint);
            _logger.info("invoking decommission_Task");
            // The precheck flag is passed straight through, and a task id is returned either way.
            taskUid = pscs.decommission_Task(pscEndPoint, spec, onlyPrecheck);
            _logger.info("task id for POST /decommission: " + taskUid);
         } catch (Exception ex) {
            _logger.error("Error while calling pscs decommission_Task", ex);
            return ConvergenceUtil.createErrorResponseEntity(ex.getMessage(), HttpStatus.INTERNAL_SERVER_ERROR);
         }
         return new ResponseEntity<>(taskUid, HttpStatus.OK);
      } else {
         return ConvergenceUtil.createErrorResponseEntity(endPoint + " Does not exist in user session",
               HttpStatus.INTERNAL_SERVER_ERROR);
      }
   }

   /**
    * This method will call the Tasks API to get the list of tasks running on each endpoint
    * in endPoints list
    * @param endPoints from which end point we will get tasks list.
    * @param taskFilter take a task filter for filtering the task list
    * @return Map of the end point and list of tasks
    * @throws Exception
    */
   @RequestMapping(value = "/convergence/tasks", method = RequestMethod.GET)
   public @ResponseBody ResponseEntity<?> getConvergenceTasks(@RequestParam("endPoints") String endPoints,
         @RequestParam("taskFilter") String taskFilter) throws Exception {
      _logger.info("GET /convergence/tasks");
      // Entries are not trimmed, so "a, b" looks up " b". String.split drops trailing empty
      // entries ("a,b," gives two), but an empty parameter still yields one empty endpoint.
      String[] endPointList = endPoints.split(",");
      // A HashMap does not keep the order of the endpoints as they were requested.
      HashMap<String, List<TaskInfo>> nodeTaskMap = new HashMap<>();
      TasksTypes.FilterSpec filterSpec = new TasksTypes.FilterSpec();
      Set<String> taskSet = new HashSet<String>();
      // The filter holds exactly one service, taken as given from the request.
      taskSet.add(taskFilter);
      filterSpec.setServices(taskSet);
      UserSession userSession = _userService.getUserSession();
      for (String endPoint : endPointList) {
         if (ConvergenceUtil.checkEndPointExist(userSession, endPoint)) {
            try {
               Tasks tasks = _vapiConnectionManagerRegistry.getService(Tasks.class, endPoint);
               Map<String, Info> tasksInfo = tasks.list(filterSpec, null);
               List<TaskInfo> customizedTaskInfo = new ArrayList<>();
               for (String key : tasksInfo.keySet()) {
                  _logger.info("Fetching info for key: " + key + "tasksInfo: " + tasksInfo.get(key));
                  customizedTaskInfo.add(new TaskInfo(key, tasksInfo.get(key)));
               }
               nodeTaskMap.put(endPoint, customizedTaskInfo);
            } catch (Exception ex) {
               _logger.error("Error whie getting tasks list", ex);
               return ConvergenceUtil.createErrorResponseEntity(ex.getMessage(), HttpStatus.INTERNAL_SERVER_ERROR);
            }
         } else {
            // One endpoint missing from the session ends the whole request with an error, and
            // tasks already gathered for earlier endpoints are dropped.
            return ConvergenceUtil.createErrorResponseEntity(endPoint + " Does not exist in user session",
                  HttpStatus.INTERNAL_SERVER_ERROR);
         }
      }
      return new ResponseEntity<>(nodeTaskMap, HttpStatus.OK);
   }
}

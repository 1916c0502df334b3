/*
 * Serves the workflow path property: getWorkflowPath asks each injected WorkflowStepProvider for
 * step ids under the given common context and returns their union as a list.
 */
package com.vmware.vsphere.client.provisioning.impl;

import com.vmware.vise.data.query.internal.PropertyProviderBean;
import com.vmware.vise.data.query.type;
import com.vmware.vsphere.client.provisioning.workflow.WorkflowStepProvider;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Defines properties that return pathId for workflow
 */
public class WorkflowPropertyProvider implements PropertyProviderBean {

   private List<WorkflowStepProvider> _stepProviderList;

   /**
    * The list is stored as passed, so it must be non-null before any query runs.
    */
   public WorkflowPropertyProvider(List<WorkflowStepProvider> stepProviderList) {
      _stepProviderList = stepProviderList;
   }

   @type("com.vmware.vsphere.client.provisioning.workflow.Workflow")
   public List<String> getWorkflowPath(URI workflow, List<Object> commonContext) {
      // A HashSet merges ids from all providers, so an id reported twice appears once and the list
      // order is not fixed.
      Set<String> result = new HashSet<String>();

      Iterator<WorkflowStepProvider> iterator = _stepProviderList.iterator();
      while (iterator.hasNext()) {
         WorkflowStepProvider service = iterator.next();
         result.addAll(service.getWorkflowStepId(commonContext));
      }

      return new ArrayList<String>(result);
   }
}

package com.vmware.vsphere.client.provisioning.workflow;

import java.util.List;

/**
 * Gives the ids of the wizard steps that a workflow's context needs.
 */
public interface WorkflowStepProvider {

   /**
    * @param commonContext the wizard's context, holding its {@link Workflow}
    * @return the step ids for the context's workflow, empty when the provider has none for it
    */
   List<String> getWorkflowStepId(List<Object> commonContext);
}

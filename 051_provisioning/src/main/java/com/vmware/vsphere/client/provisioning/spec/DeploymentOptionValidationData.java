package com.vmware.vsphere.client.provisioning.spec;

import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.List;

public class DeploymentOptionValidationData {
   // replacement for the workflow (i.e. new workflow to be navigated to)
   public List<String> newWorkflowPath;
   // replacement for the context (New context to be passed to the next workflow)
   @JsonTypeInfo(use = JsonTypeInfo.Id.CLASS, include = JsonTypeInfo.As.PROPERTY, property = "_type")
   public List<Object> newContext;
}

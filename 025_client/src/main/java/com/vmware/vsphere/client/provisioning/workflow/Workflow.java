package com.vmware.vsphere.client.provisioning.workflow;

import com.fasterxml.jackson.annotation.JsonTypeInfo;

public class Workflow {
   
   public WorkflowId id;
   
   // Serialized with its concrete class name in the "_type" property
   @JsonTypeInfo(use=JsonTypeInfo.Id.CLASS, include=JsonTypeInfo.As.PROPERTY, property="_type")
   public Object contextObject;

}

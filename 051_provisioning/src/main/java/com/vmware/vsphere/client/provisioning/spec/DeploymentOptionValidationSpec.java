/*
 * Input for validating a chosen deployment option key against the shared workflow context.
 */
package com.vmware.vsphere.client.provisioning.spec;

import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.List;

public class DeploymentOptionValidationSpec {
   public String selectedOptionKey;
   /**
    * Jackson writes each element's class name under "_type", so reading it back restores the
    * concrete type.
    */
   @JsonTypeInfo(use=JsonTypeInfo.Id.CLASS, include=JsonTypeInfo.As.PROPERTY, property="_type")
   public List<Object> commonContext;
}

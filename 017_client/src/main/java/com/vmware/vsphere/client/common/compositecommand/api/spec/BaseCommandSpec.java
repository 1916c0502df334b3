package com.vmware.vsphere.client.common.compositecommand.api.spec;

import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

/**
 * Composite command part specification
 */
public class BaseCommandSpec {
   /**
    * Managed object reference. This might be missing in Spec objects that are preparations for creation of a MoRef,
    * such as ClusterCreateSpec.
    */
   public ManagedObjectReference mor = null;

   /**
    * Collection of dependent command specs.
    */
   @JsonTypeInfo(use = JsonTypeInfo.Id.CLASS, include = JsonTypeInfo.As.PROPERTY, property = "_type")
   public BaseCommandSpec[] dependentSpecs;

   /**
    * A flag that shows whether the associated device command should return as its' result 
    * an ID of a task that can be monitored in the tasks panel.
    */
   public boolean isResultTaskProvider = false;
}

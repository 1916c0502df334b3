package com.vmware.vsphere.client.h5.autodeploy.rule;

/**
 * Name, display label and expected type of one rule attribute.
 */
public class RuleAttributeInfo {
   public String name;

   public String label;

   /**
    * The expected type of the attribute.
    * Possible values:
    * - "string", meaning the expected type is a String 
    */
   public String type;
}

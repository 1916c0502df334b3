package com.vmware.vsphere.client.h5.autodeploy.rule;

/**
 * One rule pattern: the attribute it matches, its type, its value and a label.
 */
public class RulePatternInfo {
   public String attribute;

   /**
    * The expected type of pattern. 
    * The type determines the format of the value of this pattern. Current values are:
    * <ul> 
    * <li>{@code exactMatch} - match by value, the value attribute contains a string</li>
    * </ul>
    */
   public String type;

   public String pattern;

   public String label;
}

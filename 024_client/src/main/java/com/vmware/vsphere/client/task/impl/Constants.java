package com.vmware.vsphere.client.task.impl;

/**
 * Holds only static constants shared by the task implementation.
 */
public class Constants {
  
   public static final int DEFAULT_MAX_COUNT = 50;
   
   /**
    * Privilege used to control the visibility of the system tasks.
    */
   public static final String SYSTEM_VIEW_PRIVILEGE = "System.View";

}

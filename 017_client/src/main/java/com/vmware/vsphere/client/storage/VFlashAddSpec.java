/*
 * Holds an array of device paths and a flag for whether the task is monitored.
 */
package com.vmware.vsphere.client.storage;

public class VFlashAddSpec {
   /* Required */ public String[] devicePath;
   /* Required */ public boolean isTaskMonitored;
}

/*
 * Plain data holder for one health update info and whether the filter includes it.
 */
package com.vmware.vsphere.client.cluster.ha.proactive;

public class FilterHealthUpdateInfo {
   public String component;
   public String id;
   public String description;
   public Boolean isFilterOn;
}

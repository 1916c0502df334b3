/*
 * Plain data holder for one host and whether the filter covers it.
 */
package com.vmware.vsphere.client.cluster.ha.proactive;

public class FilterHostInfo {
   public String hostMoref;
   public String name;
   public Boolean isFilterOn;
}

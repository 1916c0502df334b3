/*
 * Data model for a provider's filter: its name and id, health infos, hosts, and whether it applies
 * to the whole cluster.
 */
package com.vmware.vsphere.client.cluster.ha.proactive;

public class FilterModel {
   public String name;
   public FilterHealthUpdateInfo[] filterHealthUpdateInfo;
   public FilterHostInfo[] filterHostInfo;
   public Boolean isClusterLevelSet;
   public String providerId;
   public String id;
   public String providerName;
}

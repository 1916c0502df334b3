/*
 * Data holder pairing a provider's name and id with its filter.
 */
package com.vmware.vsphere.client.cluster.ha.proactive;

public class ProviderModel {
   public String nameProvider;
   public String idProvider;
   public Boolean isFiltered;
   public FilterModel filter;
}

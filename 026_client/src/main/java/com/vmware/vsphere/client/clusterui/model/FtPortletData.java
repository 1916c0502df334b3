/*
 * Plain holder for fault tolerance portlet values: secondary host reference and location,
 * visibility flags, label keys, status description and log bandwidth; callers fill its public
 * fields.
 */
package com.vmware.vsphere.client.clusterui.model;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public class FtPortletData {
   public ManagedObjectReference secondaryHost;
   public boolean isFtStatusImageVisible;
   public boolean isFtStateLabelVisible;
   public String ftStateLabelKey;
   public String ftStatusLabelKey;
   public String secondaryLocationHost;
   public boolean isLocationBlockVisible;
   public String ftStatusDescription;
   public long logBandwidth;
}

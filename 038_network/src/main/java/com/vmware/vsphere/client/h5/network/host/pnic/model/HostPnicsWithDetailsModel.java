/*
 * Sorts physical NIC names into active, standby, unused and unclaimed lists, alongside a
 * string-keyed map of details items.
 */
package com.vmware.vsphere.client.h5.network.host.pnic.model;

import com.vmware.vsphere.client.network.host.api.HostPnicDetailsItem;

import java.util.List;
import java.util.Map;

public class HostPnicsWithDetailsModel {
   public List<String> active;
   public List<String> standby;
   public List<String> unused;
   public List<String> unclaimed;
   public Map<String, HostPnicDetailsItem> pnicDetails;
}

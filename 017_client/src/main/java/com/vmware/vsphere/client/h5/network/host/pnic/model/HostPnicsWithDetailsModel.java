/*
 * Groups physical adapter names into active, standby, unused, unclaimed and unclaimed
 * offload-compatible lists, with a string-keyed map of details items.
 */
package com.vmware.vsphere.client.h5.network.host.pnic.model;

import com.vmware.vise.core.model.annotation.Dto;
import com.vmware.vsphere.client.network.host.api.HostPnicDetailsItem;

import java.util.List;
import java.util.Map;

@Dto
public class HostPnicsWithDetailsModel {
   public List<String> active;
   public List<String> standby;
   public List<String> unused;
   public List<String> unclaimed;
   public List<String> unclaimedNetworkOffloadCompatiblePnics;
   public Map<String, HostPnicDetailsItem> pnicDetails;
}

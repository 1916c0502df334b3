/*
 * Uplink data for a proxy switch: per-NIC details, uplink port mappings, unclaimed NIC names, a
 * LAG mapping and the uplink port groups.
 */
package com.vmware.vsphere.client.h5.network.host.proxyswitch.model;

import com.vmware.vise.core.model.annotation.Dto;
import com.vmware.vsphere.client.network.host.api.HostPnicDetailsItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Dto
public class ProxySwitchUplinkData {
   /**
    * Every collection and the array start empty rather than null, so consumers can iterate them
    * even when nothing is filled in.
    */
   public Map<String, HostPnicDetailsItem> pnicDetails = new HashMap<>();
   public List<UplinkPortMapping> uplinkPortMapping = new ArrayList<>();
   public List<String> unclaimedPnics = new ArrayList<>();
   public Map<String, List<String>> lagMapping = new HashMap<>();
   public UplinkPortMapping.UplinkPortgroup[] uplinkPortgroups =
         new UplinkPortMapping.UplinkPortgroup[0];
}

/*
 * DTO collecting a host proxy switch's uplink view: pnic details keyed by device,
 * pnic-to-uplink-port mappings, unclaimed pnics, LAG membership, offload state with compatible
 * pnics, and uplink portgroups. Every field starts empty or false, so a fresh instance has no null
 * fields.
 */
package com.vmware.vsphere.client.h5.network.host.proxyswitch.model;

import com.vmware.vise.core.model.annotation.Dto;
import com.vmware.vsphere.client.network.host.api.HostPnicDetailsItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Proxy switch uplinks data model class.
 */
@Dto
public class ProxySwitchUplinkData {
   // map of the pnicDevice to the related data
   public Map<String, HostPnicDetailsItem> pnicDetails = new HashMap<>();
   public List<UplinkPortMapping> uplinkPortMapping = new ArrayList<>();
   public List<String> unclaimedPnics = new ArrayList<>();
   public Map<String, List<String>> lagMapping = new HashMap<>();
   public boolean isNetworkOffloadEnabled = false;
   public List<String> networkOffloadCompatiblePnics = new ArrayList<>();

   /**
    * Starts as a zero-length array rather than null.
    */
   public UplinkPortMapping.UplinkPortgroup[] uplinkPortgroups = new UplinkPortMapping.UplinkPortgroup[0];

   public ProxySwitchUplinkData() {
   }
}

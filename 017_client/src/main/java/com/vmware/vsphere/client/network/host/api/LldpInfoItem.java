/*
 * Holds LLDP data for an adapter: chassis and port ids, ttl as text, extra key/value parameters
 * and nested device capabilities.
 */
package com.vmware.vsphere.client.network.host.api;

import com.vmware.vim.binding.vmodl.KeyAnyValue;

import java.util.List;

public class LldpInfoItem {
   public String chassisId;
   public String portId;
   public String ttl;
   public List<KeyAnyValue> parameter;
   public DeviceCapabilitiesItem deviceCapabilities;
}

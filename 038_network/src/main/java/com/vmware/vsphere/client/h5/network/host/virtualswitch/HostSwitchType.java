/*
 * Lists the three kinds of host switch; Jackson writes each constant as its camel-case string
 * through toString, so StandardSwitch serializes as "standardSwitch".
 */
package com.vmware.vsphere.client.h5.network.host.virtualswitch;

import com.fasterxml.jackson.annotation.JsonValue;

public enum HostSwitchType {
   DistributedSwitch("distributedSwitch"),
   StandardSwitch("standardSwitch"), 
   OpaqueSwitch("opaqueSwitch");

   private final String _value;

   HostSwitchType(String v) {
      _value = v;
   }

   @Override
   @JsonValue
   public String toString() {
      return _value;
   }
}

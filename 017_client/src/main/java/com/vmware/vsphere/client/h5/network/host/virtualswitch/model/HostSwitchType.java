/*
 * Kinds of host switch; @JsonValue on toString makes Jackson write each constant as its camel-case
 * string, e.g. OpaqueSwitch becomes "opaqueSwitch".
 */
package com.vmware.vsphere.client.h5.network.host.virtualswitch.model;

import com.fasterxml.jackson.annotation.JsonValue;

/**
 * Enum that presents the identified host switch type.
 */
public enum HostSwitchType {
   DistributedSwitch("distributedSwitch"),
   StandardSwitch("standardSwitch"),
   OpaqueSwitch("opaqueSwitch");

   private final String _value;

   private HostSwitchType(String value) {
      this._value = value;
   }

   @JsonValue
   public String toString() {
      return this._value;
   }
}

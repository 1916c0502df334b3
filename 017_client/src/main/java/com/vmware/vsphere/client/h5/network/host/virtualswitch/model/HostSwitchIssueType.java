/*
 * Severity levels for a host switch issue; @JsonValue makes Jackson write each as its lowercase
 * string, e.g. Warning becomes "warning".
 */
package com.vmware.vsphere.client.h5.network.host.virtualswitch.model;

import com.fasterxml.jackson.annotation.JsonValue;

/**
 * Enum that represents the different alarm severity types.
 */
public enum HostSwitchIssueType {
   Alert("alert"),
   Warning("warning"),
   None("none");

   private final String _value;

   private HostSwitchIssueType(String value) {
      this._value = value;
   }

   @JsonValue
   public String toString() {
      return this._value;
   }
}

package com.vmware.vsphere.client.h5.network.model.enums;

import com.fasterxml.jackson.annotation.JsonValue;

/**
 * Possible results of a validation, serialized as their lowercase string values.
 */
public enum ValidationResultType {

   Error("error"),

   Warning("warning"),

   Pass("pass");

   @JsonValue
   @Override
   public String toString() {
      return _value;
   }

   ValidationResultType(String value) {
      _value = value;
   }

   private String _value;
}

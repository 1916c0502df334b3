/*
 * Each constant pairs the string that toString returns with a public icon identifier, so a caller
 * can print a type and pick its icon from one constant.
 */
package com.vmware.vsphere.client.cm;

/**
 * Enumeration to represent the software type of the server
 */
public enum ServerDeploymentType {
   EMBEDDED("embedded", "server"),
   INFRASTRUCTURE("infrastructure", "infraServer"),
   MANAGEMENT("management", "mgmtServer"),
   CLOUDGATEWAY("cloudgateway", "cloudGatewayServer"),
   UNKNOWN("unknown", "unknownServer"),
   ;
   private final String value;
   public final String iconId;

   ServerDeploymentType(final String value, final String iconId) {
      this.value = value;
      this.iconId = iconId;
   }

   @Override
   public String toString() {
      return value;
   }
}

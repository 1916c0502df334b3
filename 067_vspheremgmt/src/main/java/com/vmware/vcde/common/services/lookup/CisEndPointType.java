package com.vmware.vcde.common.services.lookup;

/**
 * Endpoint types of the services the libraries connect to.
 */
public enum CisEndPointType {

   /** The content library service's vAPI endpoint. */
   CLS("com.vmware.cis.cls");

   private final String type;

   CisEndPointType(String type) {
      this.type = type;
   }

   public String getType() {
      return type;
   }
}

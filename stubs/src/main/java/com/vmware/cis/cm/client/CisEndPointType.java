// Stands in for the maker's library: only what this project calls.
package com.vmware.cis.cm.client;

/** The types of service endpoints registered with the component manager. */
public enum CisEndPointType {
   SSOSTS("sso.sts"), CLS("cls");

   private final String typeId;

   CisEndPointType(String typeId) {
      this.typeId = typeId;
   }

   public String getTypeId() {
      return typeId;
   }

   public String getType() {
      return typeId;
   }
}

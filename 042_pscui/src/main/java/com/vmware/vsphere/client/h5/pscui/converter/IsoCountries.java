package com.vmware.vsphere.client.h5.pscui.converter;

/**
 * One ISO 3166 country: its two-letter code and its name in the client's language.
 */
public class IsoCountries {
   private final String code;
   private final String name;

   public IsoCountries(String code, String name) {
      this.code = code;
      this.name = name;
   }

   public String getCode() {
      return code;
   }

   public String getName() {
      return name;
   }
}

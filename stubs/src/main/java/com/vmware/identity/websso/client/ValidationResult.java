// Stands in for the maker's library: only what this project calls.
package com.vmware.identity.websso.client;

/** The outcome of checking a SAML message: an HTTP response code and the SAML status. */
public class ValidationResult {

   private final int responseCode;
   private final String status;
   private final String substatus;

   public ValidationResult(int responseCode, String status, String substatus) {
      this.responseCode = responseCode;
      this.status = status;
      this.substatus = substatus;
   }

   public int getResponseCode() {
      return responseCode;
   }

   public String getStatus() {
      return status;
   }

   public String getSubstatus() {
      return substatus;
   }
}

/*
 * A string-only view of a guest's mapped aliases, returned with re-encrypted credentials and an
 * error text that is empty on success.
 */
package com.vmware.vsphere.client.vm.guest.auth;

public class GuestMappedAliasesResult {

   public static class GuestAlias {
      public String username = "";
      public String subject = "";
      public String base64Cert = "";
      public String base64CertSubject = "";
   }

   public GuestAuthSpec guestAuthSpec;
   public GuestAlias[] mappedAliases;
   public String error;
}

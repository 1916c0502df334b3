// Stands in for the maker's library: only what this project calls.
package com.vmware.sso.tokenmgmt;

/** Finds SSO domains. */
public final class SsoDomainHelper {
   private SsoDomainHelper() {
   }

   /** The SSO domain of this installation. */
   public static SsoDomain getLocal() {
      return SsoDomain.getLocal();
   }

   /** The domain with that id (name and STS location are not kept by the stand-in). */
   public static SsoDomain valueOf(String id, String name, String stsLocation) {
      return new SsoDomain(id);
   }

   /** Whether the domain is a cloud domain; the stand-in's domains are not. */
   public static boolean isCloud(com.vmware.vcenter.apigw.api.sso.SsoDomain domain) {
      return false;
   }
}

// Stands in for the maker's library: only what this project calls.
package com.vmware.af;

import java.net.URI;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.vmware.vim.sso.client.StandInSts;

/**
 * A client of the authentication framework of a host: the host's primary network identifier and
 * where its lookup service is. The stand-in answers for this machine: system property
 * {@code sso.standin.pnid} (default the host name given) and the lookup service at the URL of system
 * property {@code sso.standin.url} (default {@code https://localhost}), path {@code /lookupservice/sdk}.
 * The Active Directory membership of each host is kept in this process; joining and leaving check the
 * user name and password with the sign-in stand-in.
 */
public class VmAfClient {
   private static final Map<String, String> DOMAINS = new ConcurrentHashMap<>();

   private final String host;

   public VmAfClient(String host) {
      this.host = host;
   }

   public String getPNID() {
      return System.getProperty("sso.standin.pnid", host);
   }

   public String getLSLocation() {
      return URI.create(System.getProperty("sso.standin.url", "https://localhost")).resolve("/lookupservice/sdk")
            .toString();
   }

   /** The domain the host is joined to. */
   public DomainInfo getDomainInfo() {
      return new DomainInfo(DOMAINS.get(host));
   }

   /**
    * @throws com.vmware.vim.sso.client.exception.TokenRequestRejectedException for wrong credentials
    * @throws IllegalStateException when the host is joined to a domain already
    */
   public void joinActiveDirectory(String userName, String password, String domain, String organizationalUnit) {
      StandInSts.authenticate(userName, password, 60, false, false);
      if (DOMAINS.putIfAbsent(host, domain) != null) {
         throw new IllegalStateException(host + " is joined to " + DOMAINS.get(host) + " already");
      }
   }

   /** @throws com.vmware.vim.sso.client.exception.TokenRequestRejectedException for wrong credentials */
   public void leaveActiveDirectory(String userName, String password) {
      StandInSts.authenticate(userName, password, 60, false, false);
      DOMAINS.remove(host);
   }
}

package com.vmware.vsphere.client.cm;

import com.vmware.vim.sso.client.util.codec.Base64;

/**
 * Structure to hold information about an infrastructure node
 */
public class InfrastructureNodeInfo {

   private String        hostname;
   private boolean       domainController;
   /**
    * Not derived from hostname; it is set on its own through setEncodedHostname.
    */
   private String        encodedHostname;

   public String getHostname() {
      return hostname;
   }

   public void setHostname(String _hostname) {
      this.hostname = _hostname;
   }

   public boolean getDomainController() {
      return domainController;
   }

   public void setDomainController(boolean _domainController) {
      this.domainController = _domainController;
   }

   /**
    * The hostname in URL-safe Base64 encoding, free of special characters.
    *
    * @return Encoded value for hostname, or "null" if none was set.
    */
   public String getEncodedHostname() {
      return encodedHostname;
   }

   /**
    * Stores an encoding of the argument, not the argument itself. A null argument is stored as the
    * four-letter string "null", so the getter never returns null once this has been called.
    */
   public void setEncodedHostname(String _encodedHostname) {
      if (_encodedHostname == null) {
         this.encodedHostname = "null";
      } else {
         // getBytes() uses the platform default charset, so non-ASCII hostnames can encode
         // differently on different JVMs.
         this.encodedHostname =
                  Base64.encodeBase64URLSafeString(_encodedHostname
                           .getBytes());
      }
   }
}

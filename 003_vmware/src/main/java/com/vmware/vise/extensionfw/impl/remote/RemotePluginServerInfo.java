package com.vmware.vise.extensionfw.impl.remote;

import java.util.Objects;

/**
 * A server of a remote plug-in as the manager server's extension registers it.
 */
public class RemotePluginServerInfo {

   /** The server's URL. */
   public RemotePluginServerUrl url;

   /** The thumbprint of the server's certificate; may be null. */
   public String thumbprint;

   /** The server's certificate (PEM); may be null. */
   public String certificate;

   /** The server's type, e.g. the type of a SAML token push hook. */
   public String serverType;

   @Override
   public boolean equals(Object obj) {
      if (!(obj instanceof RemotePluginServerInfo)) {
         return false;
      }
      RemotePluginServerInfo other = (RemotePluginServerInfo) obj;
      return Objects.equals(url, other.url) && Objects.equals(thumbprint, other.thumbprint)
            && Objects.equals(certificate, other.certificate)
            && Objects.equals(serverType, other.serverType);
   }

   @Override
   public int hashCode() {
      return Objects.hash(url, thumbprint, certificate, serverType);
   }

   @Override
   public String toString() {
      return url + " (" + serverType + ")";
   }
}

package com.vmware.vise.util.sidecar.impl;

import com.vmware.vise.util.sidecar.SidecarUrlService;

import java.net.URI;

/**
 * The sidecar URLs of this server. The sidecar is the node's local proxy, at the address
 * ({@code host:port}) it is made with: an HTTPS call to a node's own port (a URL without a port)
 * goes to the sidecar with its path and query; any other URL goes as it is, as it does when no
 * sidecar is given (null), and the caller's own trust settings check the remote server's
 * certificate.
 */
public class SidecarUrlServiceImpl implements SidecarUrlService {
   private static final String HTTPS = "https";

   private final String _address;

   /**
    * @param address the sidecar's {@code host:port}; null for none
    */
   public SidecarUrlServiceImpl(String address) {
      _address = address;
   }

   @Override
   public boolean sidecarUrlsEnabled() {
      return _address != null;
   }

   @Override
   public URI createSidecarUrl(URI remoteUrl, CertificateAuthority certificateAuthority) {
      if (_address == null || !HTTPS.equalsIgnoreCase(remoteUrl.getScheme()) || remoteUrl.getPort() != -1) {
         return remoteUrl;
      }
      return URI.create(HTTPS + "://" + _address + remoteUrl.getRawPath()
            + (remoteUrl.getRawQuery() != null ? "?" + remoteUrl.getRawQuery() : ""));
   }

   @Override
   public URI createSidecarUrlValidatedByThumbprint(URI remoteUrl, String thumbprint) {
      return createSidecarUrl(remoteUrl, null);
   }
}

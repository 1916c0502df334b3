package com.vmware.vise.util.sidecar.impl;

import com.vmware.vise.util.sidecar.SidecarUrlService;

import java.net.URI;

/**
 * The sidecar URLs of a server beside which no sidecar proxy runs: outbound
 * calls go to the remote URL itself, which then checks the remote server's
 * certificate as the caller's own trust settings say.
 */
public class SidecarUrlServiceImpl implements SidecarUrlService {

   @Override
   public boolean sidecarUrlsEnabled() {
      return false;
   }

   @Override
   public URI createSidecarUrl(URI remoteUrl, CertificateAuthority certificateAuthority) {
      return remoteUrl;
   }

   @Override
   public URI createSidecarUrlValidatedByThumbprint(URI remoteUrl, String thumbprint) {
      return remoteUrl;
   }
}

/*
 * Describes a KMIP cluster: its name, default flag, client certificate info, its server specs and
 * their statuses.
 */
package com.vmware.vsphere.client.folder.keyServers;

import com.vmware.vim.binding.vim.encryption.CryptoManagerKmip;
import com.vmware.vise.core.model.annotation.optional;

public class KmipClusterInfoSpec {
   public String name;
   @optional
   public boolean useAsDefault;
   @optional
   public CryptoManagerKmip.CertificateInfo clientCertIntfo;
   public KmipServerInfoSpec[] servers;
   public CryptoManagerKmip.ServerStatus[] serversStatus;
}

/*
 * Request and result data for one KMIP server in a cluster, carrying its address, proxy,
 * credentials, trusted certificate, status and trust state in both directions.
 */
package com.vmware.vsphere.client.folder.keyServers;

import com.vmware.vim.binding.vim.ManagedEntity;
import com.vmware.vim.binding.vim.encryption.CryptoManagerKmip;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.annotation.optional;

/**
 * The key providers ServerInfo is the Kmip server info plus the Kmip cluster name.
 */
public class KmipServerInfoSpec {
   public String name;
   public String clusterName;
   public String address;
   public int port;
   public String proxyAddress;
   /**
    * Boxed, so it can stay null, while port is a primitive int that defaults to 0.
    */
   public Integer proxyPort;
   @optional
   public String username;
   @optional
   public String password;
   @optional
   public boolean isPasswordChanged;
   public String trustedCert;
   public String connectionStatus;
   public ManagedEntity.Status status;
   public CryptoManagerKmip.CertificateInfo certInfo;
   /**
    * Boxed Booleans, so each trust direction can be left null.
    */
   public Boolean clientTrustServer;
   public Boolean serverTrustClient;
   public ManagedObjectReference vcReference;
}

// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.encryption;

import com.vmware.vim.binding.vim.ManagedEntity;
import com.vmware.vim.binding.vmodl.DataObject;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import java.util.Calendar;

/**
 * This stub extends ManagedObject directly and declares only three methods, unlike the public
 * CryptoManagerKmip, which extends CryptoManager and has many more operations for registering,
 * updating and removing key servers and clusters.
 */
public interface CryptoManagerKmip extends ManagedObject {
   KeyProviderId getDefaultKmsCluster(ManagedObjectReference entity, Boolean defaultsToParent);
   CryptoKeyResult generateKey(KeyProviderId keyProvider, String spec);
   KmipClusterInfo[] listKmsClusters(Boolean includeKmsServers, Integer managementTypeFilter, Integer statusFilter);
   public static class CertificateInfo extends DataObject {
      public String subject;
      public String issuer;
      public String serialNumber;
      public Calendar notBefore;
      public Calendar notAfter;
      public int secondsSinceValid;
      public int secondsBeforeExpire;
      public Calendar checkTime;
   }
   public static class ServerStatus extends DataObject {
      public String name;
      public ManagedEntity.Status status;
      public String connectionStatus;
      public CryptoManagerKmip.CertificateInfo certInfo;
      public Boolean clientTrustServer;
      public Boolean serverTrustClient;
   }
}

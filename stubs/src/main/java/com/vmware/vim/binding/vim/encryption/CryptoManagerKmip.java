// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.encryption;

import com.vmware.vim.binding.vmodl.DataObject;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public interface CryptoManagerKmip extends ManagedObject {
   KeyProviderId getDefaultKmsCluster(ManagedObjectReference entity, Boolean defaultsToParent);
   CryptoKeyResult generateKey(KeyProviderId keyProvider, String spec);
   KmipClusterInfo[] listKmsClusters(Boolean includeKmsServers, Integer managementTypeFilter, Integer statusFilter);
   public static class CertificateInfo extends DataObject {
   }
   public static class ServerStatus extends DataObject {
   }
}

// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.host;

import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public interface ActiveDirectoryAuthentication extends ManagedObject {
   ManagedObjectReference joinDomain(String domainName, String userName, String password);
   ManagedObjectReference joinDomainWithCAM(String domainName, String camServer);
   ManagedObjectReference importCertificateForCAM(String certPath, String camServer);
   ManagedObjectReference leaveCurrentDomain(boolean force);
   void enableSmartCardAuthentication();
   void disableSmartCardAuthentication();
   void installSmartCardTrustAnchor(String cert);
   String[] listSmartCardTrustAnchors();
   void removeSmartCardTrustAnchorByFingerprint(String fingerprint, String digest);
}

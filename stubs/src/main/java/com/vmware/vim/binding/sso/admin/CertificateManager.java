// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.sso.admin;

import com.vmware.vim.binding.vmodl.ManagedObject;

public interface CertificateManager extends ManagedObject {
   String[] getAllCertificates();
   void addCertificate(String certificate);
   String findCertificate(String thumbprint);
   boolean deleteCertificate(String thumbprint);
}

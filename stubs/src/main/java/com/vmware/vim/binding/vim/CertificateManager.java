// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public interface CertificateManager extends ManagedObject {
   ManagedObjectReference refreshCertificates(ManagedObjectReference[] host);
   ManagedObjectReference refreshCACertificatesAndCRLs(ManagedObjectReference[] host);
   ManagedObjectReference revokeCertificates(ManagedObjectReference[] host);
}

// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.sms.provider;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.Future;

public interface VasaProvider extends Provider {
   void sync(String string, Future<ManagedObjectReference> future);
   void refreshCertificate(Future<ManagedObjectReference> future);
   void reconnect(Future<ManagedObjectReference> future);
   void revokeCertificate(Future<ManagedObjectReference> future);
}

// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.sms;

import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.Future;

public interface ServiceInstance extends ManagedObject {
   void queryAboutInfo(Future<AboutInfo> future);
   void queryStorageManager(Future<ManagedObjectReference> future);
}

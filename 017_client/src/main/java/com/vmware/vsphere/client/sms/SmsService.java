/*
 * Interface for reaching a storage management service: its service instance, its storage manager,
 * any managed object by reference, and logout.
 */
package com.vmware.vsphere.client.sms;

import com.vmware.vim.binding.sms.ServiceInstance;
import com.vmware.vim.binding.sms.StorageManager;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public interface SmsService {
   public ServiceInstance getServiceInstace();

   public StorageManager getStorageManager() throws SmsServiceUnableToConnectException;
   
   /**
    * The caller picks T, so with Java generics a mismatched type shows up as a ClassCastException
    * where the result is assigned.
    */
   public <T extends ManagedObject> T getManagedObject(ManagedObjectReference moRef);

   public void logout();
}

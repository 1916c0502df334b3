package com.vmware.vsphere.client.sms.impl;

import com.vmware.vim.binding.sms.ServiceInstance;
import com.vmware.vim.binding.sms.StorageManager;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.core.RequestContext;
import com.vmware.vim.vmomi.core.Stub;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;
import com.vmware.vim.vmomi.core.types.VmodlTypeMap;
import com.vmware.vsphere.client.sms.SmsService;
import com.vmware.vsphere.client.sms.SmsServiceUnableToConnectException;

import java.util.concurrent.ExecutionException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Implementation of the {@link SmsService}: the managed objects of one SMS
 * VMOMI connection, each stub sent with the session context of the connection.
 */
public class SmsServiceImpl implements SmsService {

   private static final Log _logger = LogFactory.getLog(SmsServiceImpl.class);

   private final Client _vmomiClient;
   private final ServiceInstance _serviceInstance;
   private final RequestContext _sessionContext;
   private final VmodlTypeMap _typeMap;

   private StorageManager _storageManager;

   public SmsServiceImpl(Client vmomiClient, ServiceInstance serviceInstance,
         RequestContext sessionContext) {
      _vmomiClient = vmomiClient;
      _serviceInstance = serviceInstance;
      _sessionContext = sessionContext;
      _typeMap = VmodlTypeMap.Factory.getTypeMap();
   }

   @Override
   public ServiceInstance getServiceInstace() {
      return _serviceInstance;
   }

   /**
    * The storage manager is asked of the service instance once and kept; a
    * failed request is tried again on the next call.
    */
   @Override
   public synchronized StorageManager getStorageManager()
         throws SmsServiceUnableToConnectException {
      if (_storageManager == null) {
         BlockingFuture<ManagedObjectReference> future =
               new BlockingFuture<ManagedObjectReference>();
         _serviceInstance.queryStorageManager(future);
         try {
            _storageManager = getManagedObject(future.get());
         } catch (ExecutionException e) {
            throw new SmsServiceUnableToConnectException(e);
         } catch (InterruptedException e) {
            throw new SmsServiceUnableToConnectException(e);
         }
      }
      return _storageManager;
   }

   @SuppressWarnings("unchecked")
   @Override
   public <T extends ManagedObject> T getManagedObject(ManagedObjectReference moRef) {
      // The type name of the reference selects the stub interface.
      Class<T> typeClass = (Class<T>) _typeMap.getVmodlType(moRef.getType()).getTypeClass();
      T stub = _vmomiClient.createStub(typeClass, moRef);
      ((Stub) stub)._setRequestContext(_sessionContext);
      return stub;
   }

   @Override
   public void logout() {
      // Shutdown failures are only logged.
      try {
         _vmomiClient.shutdown();
      } catch (Exception e) {
         _logger.error("Failed to shutdown vlsi client: " + e.getMessage());
      }
   }
}

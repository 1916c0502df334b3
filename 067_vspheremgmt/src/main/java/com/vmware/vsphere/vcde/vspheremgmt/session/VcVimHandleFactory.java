package com.vmware.vsphere.vcde.vspheremgmt.session;

import com.vmware.vcloud.activity.toolkit.simple.executor.ListenableFutureFactory;
import com.vmware.vim.binding.vim.ServiceLocator;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vsphere.vcde.logging.Logger;
import com.vmware.vsphere.vcde.logging.helper.LoggerHelper;
import com.vmware.vsphere.vcde.vspheremgmt.ServiceLocatorEndpointHandle;
import com.vmware.vsphere.vcde.vspheremgmt.VsphereMgmtConfiguration;
import com.vmware.vsphere.vcde.vspheremgmt.session.auth.VcCredentialStore;
import com.vmware.vsphere.vcde.vspheremgmt.vim.VcTaskMonitor;

import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Creates handles to VC and keeps the persistent connections used for access.
 */
public class VcVimHandleFactory {

   final private VsphereMgmtConfiguration config;

   private static final Logger logger = LoggerHelper.getLogger(VcVimHandleFactory.class);

   /**
    * Optional bean. When it is absent, handles throw from monitorTask and createVcTaskFuture.
    */
   @Autowired(required = false)
   private VcTaskMonitor vcTaskMonitor;

   @Autowired
   private VcCredentialStore vcCredentialStore;

   @Autowired
   private ListenableFutureFactory listenableFutureFactory;

   /**
    * One persistent connection per endpoint key, shared by every handle returned from borrow.
    */
   private final ConcurrentMap<ServiceLocatorEndpointHandle, PersistSvcConnection> persistedConnectionMap = new ConcurrentHashMap<>();
   /**
    * Guards only the creation of map entries, so that each key gets a single connection.
    */
   private final Object persistSvcConnectionLock = new Object();


   VcVimHandleFactory(VsphereMgmtConfiguration config) {
      this.config = config;
   }

   public VsphereMgmtConfiguration getConfiguration() {
      return config;
   }

   /**
    * Return a handle which can be used to communicate with the default vCenter Server.
    */
   public VcVimHandle borrow() {
      return borrow(vcCredentialStore.getDefaultServiceLocator());
   }

   /**
    * Return a handle which can be used to communicate with the desired vCenter Server.
    * Check canBorrow(vcServerGuid) before using this method.
    */
   public VcVimHandle borrow(String vcServerGuid) {
      // Needs credentials for vcServerGuid in the store; check canBorrow first.
      return borrow(vcCredentialStore.getServiceLocator(vcServerGuid));
   }

   /**
    * Return a raw connection handle to the default vCenter Server.
    */
   public VcVimHandle borrowRaw() {
      return borrowRaw(vcCredentialStore.getDefaultServiceLocator());
   }

   /**
    * Return a raw connection handle to the default vCenter Server, using certificate/thumbprint
    * and the SamlToken to authenticate the connection with the vCenter Server.
    */
   public VcVimHandle borrowRaw(SamlToken userToken) {
      Objects.requireNonNull(userToken);
      return borrowRaw(vcCredentialStore.getDefaultServiceLocator(userToken), userToken);
   }

   /**
    * Return a raw connection handle to the desired vCenter Server, using certificate/thumbprint
    * and the SamlToken to authenticate the connection with the vCenter Server.
    */
   public VcVimHandle borrowRaw(String vcServerGuid, SamlToken token) {
      ServiceLocator serviceLocator = vcCredentialStore.getServiceLocator(vcServerGuid, token);
      return borrowRaw(serviceLocator, token);
   }

   /**
    * Return a raw (non-persistent) connection to the vCenter Server as defined in the supplied 'serviceLocator'.
    * This sets up a brand new connection to the VC. It can be used as a normal VcVimHandle but will not be shared with
    * callers to the borrow() method and so will be leaked if you don't manage the returned handle carefully.
    * If you don't need it permanently, use borrow() instead.
    */
   public VcVimHandle borrowRaw(ServiceLocator serviceLocator) {
      // Opens a fresh connection on every call. It is never stored in the map, so the caller must
      // release it with doClose.
      RawSvcConnection rawSvcConnection = RawSvcConnection.connectToVim(serviceLocator);
      return new VcVimHandle(rawSvcConnection, listenableFutureFactory, vcTaskMonitor);
   }

   /**
    * Return a raw (non-persistent) connection to the vCenter Server as defined in the supplied 'serviceLocator'.
    * The connection is authenticated by certificate/thumbprint and the provided SamlToken.
    * This sets up a brand new connection to the VC. It can be used as a normal VcVimHandle but will not be shared with
    * callers to the borrow() method and so will be leaked if you don't manage the returned handle carefully.
    * If you don't need it permanently, use borrow() instead.
    */
   public VcVimHandle borrowRaw(ServiceLocator serviceLocator, SamlToken userToken) {
      Objects.requireNonNull(userToken);
      logger.debug("Borrowing a raw authenticated connection to VC at {0} for user ID {1}.",
                         serviceLocator.getUrl(), userToken.getId());
      RawSvcConnection rawSvcConnection = RawSvcConnection.connectToVim(serviceLocator, userToken);
      return new VcVimHandle(rawSvcConnection, listenableFutureFactory, vcTaskMonitor);
   }

   /**
    * Returns the permanent VC connection for the service locator, creating it if needed.
    *
    * @param serviceLocator used to access the VC
    */
   private PersistSvcConnection getPersistSvcConnection(ServiceLocator serviceLocator) {
      // Different locators that yield the same key share one connection.
      ServiceLocatorEndpointHandle serviceHandleKey = ServiceLocatorEndpointHandle.Factory.createInstance( serviceLocator );

      // The unlocked check keeps the common path lock-free once an entry exists. The second check
      // inside the lock makes sure two threads racing on a new key create only one
      // PersistSvcConnection, instead of one overwriting the other and leaving an extra connection
      // open.
      PersistSvcConnection persistSvcConnection = persistedConnectionMap.get( serviceHandleKey );
      if( persistSvcConnection == null ){
         synchronized( persistSvcConnectionLock ){
            persistSvcConnection = persistedConnectionMap.get( serviceHandleKey );
            if( persistSvcConnection == null ){
               persistSvcConnection = new PersistSvcConnection( serviceLocator );
               persistedConnectionMap.put( serviceHandleKey, persistSvcConnection );
            }
         }
      }
      return persistSvcConnection;
   }

   /**
    * Borrows a handle to connect to the VC using the service locator.
    * The connection is reused from the previous connection
    *
    * @param serviceLocator used to access the VC
    */
   public VcVimHandle borrow(ServiceLocator serviceLocator) {
      // Each call wraps the same shared connection in a new handle.
      return new VcVimHandle(getPersistSvcConnection(serviceLocator), listenableFutureFactory, vcTaskMonitor);
   }

   /**
    * Returns true if credentials are available for the specified serverGuid
    * Most callers of 'borrow()' will want to check if we can connect first...
    */
   public boolean canBorrow(String vcServerGuid) {
      return vcCredentialStore.hasCredentials(vcServerGuid);
   }

   /**
    * Remove the persistent connection for the given VC server
    */
   public void remove( String vcServerGuid ) {
      ServiceLocator serviceLocator = vcCredentialStore.getServiceLocator(vcServerGuid);
      ServiceLocatorEndpointHandle serviceHandleKey = ServiceLocatorEndpointHandle.Factory.createInstance( serviceLocator );
      PersistSvcConnection connection = persistedConnectionMap.remove( serviceHandleKey );
      // Does nothing when no persistent connection exists for the key. The entry is removed
      // before its connection is disconnected.
      if( connection != null ) {
         connection.disconnect();
      }
   }
}

/*
 * Wraps one VMOMI client connected to an Image Builder service, and hands out typed stubs for its
 * managed objects. A fixed reference gives the service instance. The depot manager, image builder
 * and image profile engine are each found by asking that instance for their reference, then
 * building a stub. Each of these four objects is built on first request and cached in a field. If
 * a query fails with a ConnectionException, the getter logs it and returns null. The field stays
 * unset, so the next call tries again. close() shuts down the shared client that all stubs use.
 */
package com.vmware.vsphere.client.h5.autodeploy.impl;

import com.google.common.base.Preconditions;
import com.vmware.vim.binding.imagebuilder.DepotManager;
import com.vmware.vim.binding.imagebuilder.ImageBuilder;
import com.vmware.vim.binding.imagebuilder.ImageProfileEngine;
import com.vmware.vim.binding.imagebuilder.ServiceInstance;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.client.exception.ConnectionException;
import com.vmware.vim.vmomi.core.types.VmodlType;
import com.vmware.vim.vmomi.core.types.VmodlTypeMap;
import com.vmware.vsphere.client.h5.autodeploy.ImageBuilderService;
import com.vmware.vsphere.client.h5.autodeploy.util.VlsiUtil;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ImageBuilderServiceImpl implements ImageBuilderService {

   private static final Log _logger = LogFactory.getLog(ImageBuilderServiceImpl.class);

   private final Client _client;

   /**
    * Format string whose single placeholder receives the VC service GUID. It is used only in log
    * messages.
    */
   private final String CONNECTION_ERROR =
         "Cannot establish connection to ImageBuilder service associated with VC with serverGuid=%s.";
   private final ManagedObjectReference _serviceInstanceRef =
         new ManagedObjectReference("ImageBuilderServiceInstance", "ServiceInstance");

   private String _vcServiceGuid;
   private ServiceInstance _serviceInstance;
   private DepotManager _depotManager;
   private ImageBuilder _imageBuilder;
   private ImageProfileEngine _imageProfileEngine;

   /**
    * Initiates managed object reference to the Image Builder service instance
    * and stores the reference to the client used to get the reference. The
    * actual stub of the service instance is not initiated at this point, but
    * lazily on the first GET call.
    */
   public ImageBuilderServiceImpl(Client client, String vcServiceGuid) {
      _client = Preconditions.checkNotNull(client);
      _vcServiceGuid = vcServiceGuid;
   }

   public Client getClient() {
      return _client;
   }

   @Override
   @SuppressWarnings("unchecked")
   public <T extends ManagedObject> T getManagedObject(ManagedObjectReference moRef) {
      // The VMODL type name in the reference selects the binding class from the global type map. A
      // new stub is built on every call; nothing is cached here.
      Class<T> typeClass = getBindingClass(moRef.getType());
      T stub = VlsiUtil.createStub(typeClass, moRef, _client, getClass().getClassLoader());
      return stub;
   }

   @Override
   public ServiceInstance getServiceInstance() {
      // The service instance is served from the cache after the first call. Building this stub
      // makes no query, so nothing here catches ConnectionException.
      if (_serviceInstance != null) {
         return _serviceInstance;
      }
      Class<ServiceInstance> typeClass = getBindingClass(_serviceInstanceRef.getType());
      _serviceInstance =
            VlsiUtil.createStub(typeClass, _serviceInstanceRef, _client, getClass().getClassLoader());
      return _serviceInstance;
   }

   @Override
   public DepotManager getDepotManager() {
      if (_depotManager != null) {
         return _depotManager;
      }
      ServiceInstance serviceInstance = getServiceInstance();
      try {
         ManagedObjectReference depotManagerRef = serviceInstance.queryDepotManager();
         _depotManager = (DepotManager) getManagedObject(depotManagerRef);
      } catch (ConnectionException ex) {
         // The failure is logged at info level and swallowed. This getter then returns null rather
         // than throwing.
         _logger.info(String.format(CONNECTION_ERROR, _vcServiceGuid), ex);
      }
      return _depotManager;
   }

   @Override
   public ImageBuilder getImageBuilder() {
      if (_imageBuilder != null) {
         return _imageBuilder;
      }
      ServiceInstance serviceInstance = getServiceInstance();
      try {
         ManagedObjectReference imageBuilderRef = serviceInstance.queryImageBuilder();
         _imageBuilder = (ImageBuilder) getManagedObject(imageBuilderRef);
      } catch (ConnectionException ex) {
         _logger.info(String.format(CONNECTION_ERROR, _vcServiceGuid), ex);
      }
      return _imageBuilder;
   }

   @Override
   public ImageProfileEngine getImageProfileEngine() {
      if (_imageProfileEngine != null) {
         return _imageProfileEngine;
      }
      ServiceInstance serviceInstance = getServiceInstance();
      try {
         ManagedObjectReference imageProfileEngineRef =
               serviceInstance.queryImageProfileEngine();
         _imageProfileEngine = (ImageProfileEngine) getManagedObject(imageProfileEngineRef);
      } catch (ConnectionException ex) {
         _logger.info(String.format(CONNECTION_ERROR, _vcServiceGuid), ex);
      }
      return _imageProfileEngine;
   }

   @SuppressWarnings("unchecked")
   private <T> Class<T> getBindingClass(String managedObjectType) {
      VmodlTypeMap typeMap = VmodlTypeMap.Factory.getTypeMap();
      VmodlType vmodlType = typeMap.getVmodlType(managedObjectType);
      // Gets the binding class that the type map has registered for this VMODL name, cast to the
      // type the caller expects.
      Class<T> bindingClass = (Class<T>) vmodlType.getTypeClass();
      return bindingClass;
   }

   @Override
   public void close() {
      // Stubs returned earlier share this client, so they should not be used after close.
      _client.shutdown();
   }

}

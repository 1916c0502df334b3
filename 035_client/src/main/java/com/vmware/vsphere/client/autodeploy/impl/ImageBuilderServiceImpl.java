/*
 * Gives typed access to an Image Builder service over a vmomi client. A managed object reference
 * becomes a proxy stub whose Java binding class is looked up in the VMODL type map by the
 * reference's type name. The fixed ServiceInstance reference is the entry point. The depot
 * manager, image builder and image profile engine getters each build a new ServiceInstance stub,
 * ask it for the target reference and turn that reference into a stub. On ConnectionException
 * those getters log and return null, so callers must check for null. close shuts down the one
 * client shared by every stub.
 */
package com.vmware.vsphere.client.autodeploy.impl;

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
import com.vmware.vsphere.client.autodeploy.ImageBuilderService;
import com.vmware.vsphere.client.h5.autodeploy.util.VlsiUtil;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ImageBuilderServiceImpl implements ImageBuilderService {
   private static final Log _logger = LogFactory.getLog(ImageBuilderServiceImpl.class);

   private final Client _client;
   /**
    * The single %s is filled with the vCenter service GUID.
    */
   private final String CONNECTION_ERROR =
         "Cannot establish connection to ImageBuilder service associated " +
         "with VC with serverGuid=%s.";

   /**
    * This is the fixed entry reference from which every other service object is reached; its type
    * name drives the binding lookup.
    */
   private final ManagedObjectReference _serviceInstanceRef = new ManagedObjectReference(
         "ImageBuilderServiceInstance", //$NON-NLS-1$
         "ServiceInstance");

   /**
    * The GUID is used only in connection-error log messages.
    */
   private String _vcServiceGuid;

   public ImageBuilderServiceImpl(final Client client, final String vcServiceGuid) {
      // A null client fails at construction with NullPointerException, while a null GUID is only
      // formatted into log text.
      _client = Preconditions.checkNotNull(client);
      _vcServiceGuid = vcServiceGuid;
   }

   @SuppressWarnings("rawtypes")
   @Override
   public <T extends ManagedObject> T getManagedObject(
         final ManagedObjectReference moRef) {
      // The caller chooses T and the cast is unchecked, so a mismatch with the reference's real
      // type shows up as a ClassCastException where the result is used.
      final Class<T> typeClass = getBindingClass(moRef.getType());
      final T stub = (T) VlsiUtil.createStub(
            typeClass,
            moRef,
            _client,
            this.getClass().getClassLoader()
         );

      return stub;
   }

   @Override
   public ServiceInstance getServiceInstance() {
      final Class<ServiceInstance> typeClass = getBindingClass(
            this._serviceInstanceRef.getType()
         );
      final ServiceInstance serviceInstance = VlsiUtil.createStub(
            typeClass,
            this._serviceInstanceRef,
            this._client,
            getClass().getClassLoader()
         );

      return serviceInstance;
   }

   @Override
   public DepotManager getDepotManager() {
      final ServiceInstance serviceInstance = getServiceInstance();
      DepotManager depotManager = null;
      try {
         // A ConnectionException from the query or from stub creation is logged at info level and
         // null is returned. Other exceptions propagate.
         final ManagedObjectReference depotManagerRef = serviceInstance.queryDepotManager();
         depotManager = getManagedObject(depotManagerRef);
      }
      catch (final ConnectionException ex) {
         _logger.info(String.format(CONNECTION_ERROR, this._vcServiceGuid), ex);
      }

      return depotManager;
   }

   @Override
   public ImageBuilder getImageBuilder() {
      final ServiceInstance serviceInstance = getServiceInstance();
      ImageBuilder imageBuilder = null;
      try {
         final ManagedObjectReference imageBuilderRef = serviceInstance.queryImageBuilder();
         imageBuilder = getManagedObject(imageBuilderRef);
      }
      catch (final ConnectionException ex) {
         _logger.info(String.format(CONNECTION_ERROR, this._vcServiceGuid), ex);
      }

      return imageBuilder;
   }

   @Override
   public ImageProfileEngine getImageProfileEngine() {
      final ServiceInstance serviceInstance = getServiceInstance();
      ImageProfileEngine imageProfileEngine = null;
      try {
         final ManagedObjectReference imageProfileEngineRef = serviceInstance.queryImageProfileEngine();
         imageProfileEngine = getManagedObject(imageProfileEngineRef);
      }
      catch (final ConnectionException ex) {
         _logger.info(String.format(CONNECTION_ERROR, this._vcServiceGuid), ex);
      }

      return imageProfileEngine;
   }

   /**
    * Finds the VMODL type registered under the given type name and returns its Java binding class
    * through an unchecked cast.
    */
   private <T> Class<T> getBindingClass(final String managedObjectType) {
      final VmodlTypeMap typeMap = VmodlTypeMap.Factory.getTypeMap();
      final VmodlType vmodlType = typeMap.getVmodlType(managedObjectType);
      final Class<T> bindingClass = (Class<T>) vmodlType.getTypeClass();
      return bindingClass;
   }

   @Override
   public void close() {
      _client.shutdown();
   }
}

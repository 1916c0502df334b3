/*
 * Fetches rbd and image builder capability objects for a vCenter identified by guid, using service
 * handles from injected factories. Both methods follow one path: check the server version through
 * a shared static helper, ask the service instance for its capabilities, and return them if
 * non-null. Otherwise they log a warning and return a freshly constructed default object, so
 * neither method returns null.
 */
package com.vmware.vsphere.client.h5.autodeploy.capability;

import com.vmware.vim.binding.rbd.Capabilities;
import com.vmware.vise.util.annotations.VisibleForTesting;
import com.vmware.vise.vim.commons.VcServiceHelper;
import com.vmware.vsphere.client.h5.autodeploy.AutoDeployService;
import com.vmware.vsphere.client.h5.autodeploy.ImageBuilderService;
import com.vmware.vsphere.client.h5.autodeploy.connection.impl.AutoDeployServiceFactory;
import com.vmware.vsphere.client.h5.autodeploy.connection.impl.ImageBuilderServiceFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AutodeployCapabilityImpl implements AutodeployCapability {
   private static final Log _logger = LogFactory.getLog(AutodeployCapabilityImpl.class);

   /**
    * Static and package-visible so tests can swap the helper; every instance shares it.
    */
   @VisibleForTesting
   static VcServiceHelper vcServiceHelper = VcServiceHelper.getInstance();

   private final ImageBuilderServiceFactory _imageBuilderServiceFactory;

   private final AutoDeployServiceFactory _autoDeployServiceFactory;

   public AutodeployCapabilityImpl(final ImageBuilderServiceFactory imageBuilderServiceFactory,
         final AutoDeployServiceFactory autoDeployServiceFactory) {
      _imageBuilderServiceFactory = imageBuilderServiceFactory;
      _autoDeployServiceFactory = autoDeployServiceFactory;
   }

   @Override
   public Capabilities getAutodeployCapabilities(String serviceGuid) {
      // When the helper rejects this guid, no remote call is made and the default object is
      // returned.
      if (vcServiceHelper.is80VcOrLaterByServerGuid(serviceGuid, true)) {
         // The factory call sits outside the try, so a failure obtaining the handle propagates
         // instead of yielding defaults.
         final AutoDeployService autoDeployService  = _autoDeployServiceFactory.getService(serviceGuid);

         try {
            final Capabilities rbdCapability = autoDeployService.getServiceInstance().getCapabilities();

            if (rbdCapability != null) {
               return rbdCapability;
            }
         } catch (Exception e) {
            // Any failure during the remote call is logged and turned into the default result
            // below.
            _logger.warn(String.format("Failed to fetch %s.", Capabilities.class.getName()), e);
         }
      }

      _logger.warn(String.format("%s not fetched, providing default values.", Capabilities.class.getName()));
      return new Capabilities();
   }

   @Override
   public com.vmware.vim.binding.imagebuilder.Capabilities getImageBuilderCapabilities(String serviceGuid) {
      // Mirrors the rbd method step for step, against the image builder factory.
      if (vcServiceHelper.is80VcOrLaterByServerGuid(serviceGuid, true)) {
         final ImageBuilderService imageBuilderService = _imageBuilderServiceFactory.getService(serviceGuid);

         try {
            final com.vmware.vim.binding.imagebuilder.Capabilities imageBuilderCapability
                  = imageBuilderService.getServiceInstance().getCapabilities();

            if (imageBuilderCapability != null) {
               return imageBuilderCapability;
            }
         } catch (Exception e) {
            _logger.warn(String.format("Failed to fetch %s.", com.vmware.vim.binding.imagebuilder.Capabilities.class.getName()), e);
         }
      }

      _logger.warn(String.format("%s not fetched, providing default values.", com.vmware.vim.binding.imagebuilder.Capabilities.class.getName()));
      return new com.vmware.vim.binding.imagebuilder.Capabilities();
   }
}

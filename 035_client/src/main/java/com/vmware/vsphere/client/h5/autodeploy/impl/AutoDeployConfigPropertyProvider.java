/*
 * Answers property queries on Folder objects with a ConfigData whose extension info comes from the
 * auto-deploy service of the server named by the object's GUID. The factory given at construction
 * supplies that service for each server GUID. A server that fails the 6.6-or-later check gets an
 * empty ConfigData and no service call is made.
 */
package com.vmware.vsphere.client.h5.autodeploy.impl;

import com.vmware.vim.binding.rbd.ExtensionInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.query.PropertyProviderBean;
import com.vmware.vise.data.query.type;
import com.vmware.vise.vim.commons.VcServiceUtil;
import com.vmware.vsphere.client.h5.autodeploy.AutoDeployService;
import com.vmware.vsphere.client.h5.autodeploy.ConfigData;
import com.vmware.vsphere.client.h5.autodeploy.connection.impl.AutoDeployServiceFactory;

/**
 * PropertyProvider implementation for AutoDeployServiceConfigProvider - VC 6.6
 * and newer
 */
public class AutoDeployConfigPropertyProvider implements PropertyProviderBean {

   private final AutoDeployServiceFactory _autoDeployServiceFactory;

   public AutoDeployConfigPropertyProvider(AutoDeployServiceFactory autoDeployServiceFactory) {
      _autoDeployServiceFactory = autoDeployServiceFactory;
   }

   @type("Folder")
   public ConfigData getAutoDeployConfig(ManagedObjectReference objRef) {
      // The same GUID drives both the version check and the service lookup, so both refer to one
      // server.
      String serverGuid = objRef.getServerGuid();

      ConfigData configData = new ConfigData();

      // Only load config when on VC 6.6 or newer
      if (VcServiceUtil.is66VcOrLaterByServerGuid(serverGuid)) {
         AutoDeployService adService =
               _autoDeployServiceFactory.getService(serverGuid);
         ExtensionInfo extensionInfo =
               adService.getServiceInstance().retrieveExtensionInfo();
         configData.extensionInfo = extensionInfo;
      }

      return configData;
   }
}

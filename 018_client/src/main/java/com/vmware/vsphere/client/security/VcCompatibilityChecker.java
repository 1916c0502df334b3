/*
 * Verifies every vCenter service in a linked group against the supported server versions taken
 * from the client package metadata. The constructor resolves the package and its version list once
 * through CompatibilityUtil. The public verify walks the group's services and the private verify
 * tests one service's version. On the first failure, getErrorMessage builds the text that is
 * thrown as a VcCompatibilityException. A null group is rejected, and a missing package skips the
 * check entirely.
 */
package com.vmware.vsphere.client.security;

import com.vmware.vim.binding.vim.AboutInfo;
import com.vmware.vim.binding.vim.ServiceInstanceContent;
import com.vmware.vim.binding.vmodl.MethodFault;
import com.vmware.vise.extensionfw.ExtensionService;
import com.vmware.vise.extensionfw.PluginPackageInfo;
import com.vmware.vise.util.StringUtil;
import com.vmware.vise.vim.commons.MixedUtil;
import com.vmware.vise.vim.commons.VcServiceUtil;
import com.vmware.vise.vim.commons.vcservice.LinkedVcGroup;
import com.vmware.vise.vim.commons.vcservice.VcService;

import java.util.Collection;

/**
 * Checks that every vCenter server of a linked group runs a version
 * supported by the client package.
 */
public class VcCompatibilityChecker implements CompatibilityChecker {
   private final ExtensionService _extensionService;
   private final PluginPackageInfo _clientPackage;
   /**
    * Null when the metadata holds no usable list; every server then fails.
    */
   private final String[] _supportedServerVersions;

   /**
    * Constructor
    * 
    * @param extensionService
    */
   public VcCompatibilityChecker(ExtensionService extensionService) {
      _extensionService = extensionService;

      _clientPackage = CompatibilityUtil
            .getPluginPackageInfo(_extensionService);
      _supportedServerVersions = CompatibilityUtil
            .getSupportedServerVersions(_clientPackage);
   }

   public ExtensionService getExtensionService() {
      return _extensionService;
   }

   @Override
   public void verify(LinkedVcGroup linkedVcGroup) throws MethodFault {
      if (linkedVcGroup == null) {
         throw new MethodFault(Util
               .getLocalizedString("vcCompatibilityChecker.invalidLinkedVcGroup"));
      }

      if (_clientPackage == null) {
         // No client package info is available, just skip the compatibility check
         return;
      }

      Collection<VcService> services = linkedVcGroup.getVcServices();
      // Whether the group holds more than one service decides between the multi-vCenter and the
      // single-server message wording.
      boolean isMultipleServices = services.size() > 1;
      for (VcService service : services) {
         // Stops at the first incompatible service, so any later services are not examined.
         if (!verify(service)) {
            String errorMessage = getErrorMessage(service, isMultipleServices);
            throw new VcCompatibilityException(errorMessage);
         }
      }
   }

   private String getErrorMessage(VcService service, boolean isMultipleServices) {
      AboutInfo aboutInfo = service.getServiceInstanceContent().about;
      
      // ESX servers get their own message, which carries the client name and package version but
      // not the server version.
      if (VcServiceUtil.isEsxServer(aboutInfo)) {
         return String.format(
               Util.getLocalizedString("vcCompatibilityChecker.esxError"),
               MixedUtil.CLIENT_NAME,
               _clientPackage.getVersion());
      }
      
      String errorMsg = isMultipleServices ? 
            Util.getLocalizedString("error.multiVc.clientNotCompatible"):
            Util.getLocalizedString("error.clientNotCompatible");
      
      // The format arguments are the server version, the client name and the client package
      // version, in that order.
      return String.format(errorMsg,
            aboutInfo.version,
            MixedUtil.CLIENT_NAME,
            _clientPackage.getVersion());
   }
   
   private boolean verify(VcService service) {
      ServiceInstanceContent serviceContent = service
            .getServiceInstanceContent();
      String serverVersion = serviceContent.about.version;

      // A null or empty version counts as unsupported before any parsing is tried.
      if (StringUtil.isNullOrEmpty(serverVersion)) {
         return false;
      }

      return CompatibilityUtil.isSupportedVersion(_supportedServerVersions,
            serverVersion);
   }
}

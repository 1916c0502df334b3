/*
 * Checks that a linked group is a host-client connection, that the client package is a host
 * client, and that the host's version is on that package's supported list. The constructor
 * resolves the package, its version list and the host-client flag once. Verify then runs its
 * checks in a fixed order and throws a MethodFault with a localized message at the first failure.
 * When no package was found, every check after the null-group test is skipped.
 */
package com.vmware.vsphere.client.security;

import com.vmware.vim.binding.vim.AboutInfo;
import com.vmware.vim.binding.vmodl.MethodFault;
import com.vmware.vise.extensionfw.ExtensionService;
import com.vmware.vise.extensionfw.PluginPackageInfo;
import com.vmware.vise.util.StringUtil;
import com.vmware.vise.vim.commons.VcServiceUtil;
import com.vmware.vise.vim.commons.vcservice.LinkedVcGroup;
import com.vmware.vise.vim.commons.vcservice.VcService;

import java.util.Map;

/**
 * Performs compatibility check on hosted client
 */
public class EsxCompatibilityChecker implements CompatibilityChecker {
   
   private static final String IS_HOST_CLIENT_KEY = "isHostClient";

   private final ExtensionService _extensionService;
   private final PluginPackageInfo _packageInfo;
   /**
    * Null when the package or its metadata lacks a non-empty version list; in that case every host
    * version fails verify.
    */
   private final String[] _supportedHostVersions;
   private final boolean _isHostClient;
   
   /**
    * Constructor
    * 
    * @param extensionService
    */
   public EsxCompatibilityChecker(ExtensionService extensionService) {
      _extensionService = extensionService;
      _packageInfo = CompatibilityUtil
            .getPluginPackageInfo(_extensionService);
      _supportedHostVersions = CompatibilityUtil
            .getSupportedServerVersions(_packageInfo);
      
      // Must run after _packageInfo is assigned, since isHostClient reads that field.
      _isHostClient = isHostClient();
   }

   @Override
   public void verify(LinkedVcGroup linkedVcGroup) throws MethodFault {
      if (linkedVcGroup == null) {
         throw new MethodFault(Util
               .getLocalizedString("vcCompatibilityChecker.invalidLinkedVcGroup"));
      }
      
      if (_packageInfo == null) {
         // No package info is available, just skip the compatibility check
         return;
      }
      
      // The server side is tested before the client flag, so a group that is not a host-client
      // group gets the invalid-server message even when the client flag is also false.
      if (!linkedVcGroup.isHostClient()) {
         throw new MethodFault(Util
               .getLocalizedString("esxCompatibilityChecker.invalidServer"));
      }
      
      if (!_isHostClient) {
         throw new MethodFault(Util
               .getLocalizedString("esxCompatibilityChecker.invalidClient"));
      }
      
      VcService startUpService = linkedVcGroup.getStartUpVcService();
      // Only the start-up service's version is checked, whatever else the group holds.
      AboutInfo aboutInfo = startUpService.getServiceInstanceContent().about;
      String version = aboutInfo.version;
      if (!CompatibilityUtil.isSupportedVersion(_supportedHostVersions, version)) {
         String hostType = VcServiceUtil.isEsxServer(aboutInfo) ? "ESX" : "ESXi";
         // The format arguments are the host type, the host version and the package version, in
         // that order.
         String errorMsg = String.format(Util
               .getLocalizedString("esxCompatibilityChecker.invalidVersion"),
               hostType, version, _packageInfo.getVersion());
         throw new MethodFault(errorMsg);
      }
   }
   
   private boolean isHostClient() {
      if (_packageInfo == null) {
         return false;
      }
      
      Map metadata = _packageInfo.getMetadata();
      if (metadata != null && metadata.containsKey(IS_HOST_CLIENT_KEY)) {
         String isHostClientStr = (String) metadata.get(IS_HOST_CLIENT_KEY);
         if (StringUtil.isNullOrEmpty(isHostClientStr)) {
            return false;
         }

         // Boolean.valueOf gives true only for "true" in any letter case, so text such as "yes" or
         // "1" yields false.
         return Boolean.valueOf(isHostClientStr);
      }
      
      return false;
   }
}

/*
 * Checks whether the client may connect to a host and throws a MethodFault with a localized
 * message if it may not. The checks run in order: the group must be a host-client connection, the
 * client package's metadata must mark it as a host client, and the server's version from AboutInfo
 * must match the package's supported list. The package info is looked up when the checker is built
 * and looked up again, under a lock, while it is still null. With no package info, verify accepts
 * any non-null group.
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
import java.util.concurrent.locks.ReentrantLock;

/**
 * Checks the compatibility of the client when connecting to an ESX server. 
 */
public class EsxCompatibilityChecker implements CompatibilityChecker {

   private static final String IS_HOST_CLIENT_KEY = "isHostClient";
   
   private final ExtensionService _extensionService;
   private final ReentrantLock _packageInfoLock = new ReentrantLock();
   /**
    * Null until a lookup succeeds; only getPackageInfo reads it after construction.
    */
   private PluginPackageInfo _packageInfo;
   
   public EsxCompatibilityChecker(ExtensionService extensionService) {
      _extensionService = extensionService;
      _packageInfo = CompatibilityUtil.getPluginPackageInfo(_extensionService);
   }

   @Override
   public void verify(LinkedVcGroup linkedVcGroup) throws MethodFault {
      if (linkedVcGroup == null) {
         throw new MethodFault(Util.getLocalizedString("vcCompatibilityChecker" +
         		".invalidLinkedVcGroup"));
      }
      
      // This comes before the host-client checks, so a client with no package info skips every
      // check below.
      PluginPackageInfo packageInfo = getPackageInfo();
      if (packageInfo == null) {
         // if there is no package info then the client does not care about
         // server compatibility
         return;
      }
      
      if (!linkedVcGroup.isHostClient()) {
         throw new MethodFault(Util.getLocalizedString("esxCompatibilityChecker"
               + ".invalidServer"));
      }
      if (!isHostClient(packageInfo)) {
         throw new MethodFault(Util.getLocalizedString("esxCompatibilityChecker"
               + ".invalidClient"));
      }
      VcService service = linkedVcGroup.getStartUpVcService();
      AboutInfo about = service.getServiceInstanceContent().about;
      String version = about.version;
      String[] supportedHostVersions = CompatibilityUtil.
                                          getSupportedServerVersions(packageInfo);
      if (!CompatibilityUtil.isSupportedVersion(supportedHostVersions, version)) {
         // The format arguments are the server kind, the server's version and the client package's
         // own version.
         throw new MethodFault(String.format(Util.getLocalizedString(
               "esxCompatibilityChecker.invalidVersion"),
                (VcServiceUtil.isEsxServer(about) ? "ESX" : "ESXi"), version,
                 packageInfo.getVersion()));
      }
   }
   
   /**
    * The lock lets only one thread at a time retry a failed lookup. A found package is cached for
    * good, while null leaves the next call to try again.
    */
   private PluginPackageInfo getPackageInfo() {
      _packageInfoLock.lock();
      try {
         if (_packageInfo == null) {
            _packageInfo = CompatibilityUtil.
                                        getPluginPackageInfo(_extensionService);
         }
         return _packageInfo;
      } finally {
         _packageInfoLock.unlock();
      }
   }
   
   private boolean isHostClient(PluginPackageInfo packageInfo) {
      if (packageInfo == null) {
         return false;
      }
      Map<String, Object> metadata = packageInfo.getMetadata();
      if (metadata != null && metadata.containsKey(IS_HOST_CLIENT_KEY)) {
         // The value must be a String, or this cast throws out of verify.
         String value = (String) metadata.get(IS_HOST_CLIENT_KEY);
         if (StringUtil.isNullOrEmpty(value)) {
            return false;
         }
         // Boolean.valueOf is true only for "true" in any letter case, so any other text counts as
         // not a host client.
         return Boolean.valueOf(value);
      }
      return false;
   }

}

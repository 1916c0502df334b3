/*
 * The single-VC check reads the client package through the extension service, splits its
 * supported-versions metadata, and compares each entry with the VC's version. The group check runs
 * the single check for each VC and keeps the results in the group's order. A rejected VC gets a
 * localized message built from its URL, its version and the package's version. If reading the
 * packages fails, a CompatibilityException is thrown instead of a result.
 */
package com.vmware.vise.vim.vcservice;

import com.vmware.vise.extensionfw.ExtensionService;
import com.vmware.vise.extensionfw.PluginPackageInfo;
import com.vmware.vise.util.Version;
import com.vmware.vise.vim.commons.vcservice.CompatibilityException;
import com.vmware.vise.vim.commons.vcservice.LinkedVcGroup;
import com.vmware.vise.vim.commons.vcservice.LinkedVcGroupCompatibilityResult;
import com.vmware.vise.vim.commons.vcservice.VcService;
import com.vmware.vise.vim.commons.vcservice.VcServiceCompatibilityChecker;
import com.vmware.vise.vim.commons.vcservice.VcServiceCompatibilityResult;
import com.vmware.vise.vim.i18n.VimServicesVsphereUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Checks the VCs against the server versions the client's package supports:
 * the metadata {@value #SUPPORTED_SERVER_VERSIONS_KEY} of the package
 * {@value #CLIENT_PACKAGE_ID}, a comma-separated list of versions. A VC is
 * supported when a listed version has its major and minor version and at least
 * its revision. Without the package, the client takes every VC.
 */
public class ExtensionServiceAwareVcCompatibilityChecker implements VcServiceCompatibilityChecker {
   static final String CLIENT_PACKAGE_ID = "com.vmware.vsphere.client";
   static final String SUPPORTED_SERVER_VERSIONS_KEY = "supportedServerVersions";
   private static final String ERROR_KEY = "vcCompatibilityChecker.unsupportedVersion";

   private final ExtensionService _extensionService;

   public ExtensionServiceAwareVcCompatibilityChecker(ExtensionService extensionService) {
      _extensionService = extensionService;
   }

   @Override
   public VcServiceCompatibilityResult verify(VcService vcService) throws CompatibilityException {
      PluginPackageInfo clientPackage = getClientPackage();
      // With no client package installed, every VC is accepted without its version being read.
      if (clientPackage == null) {
         return new VcServiceCompatibilityResult(vcService, true, null);
      }
      String version = vcService.getServiceVersion();
      // A package with empty or missing metadata yields no listed versions, so every VC is
      // rejected.
      if (isSupported(supportedVersions(clientPackage), version)) {
         return new VcServiceCompatibilityResult(vcService, true, null);
      }
      // The localized pattern receives three arguments in this order: the VC's URL, the VC's
      // version, then the package's version.
      return new VcServiceCompatibilityResult(vcService, false, String.format(
            VimServicesVsphereUtil.getLocalizedString(ERROR_KEY), vcService.getServiceUrl(), version,
            clientPackage.getVersion()));
   }

   /**
    * @return whether the client supports each VC of the group
    */
   public LinkedVcGroupCompatibilityResult verify(LinkedVcGroup linkedVcGroup)
         throws CompatibilityException {
      List<VcServiceCompatibilityResult> results = new ArrayList<VcServiceCompatibilityResult>();
      for (VcService vcService : linkedVcGroup.getVcServices()) {
         results.add(verify(vcService));
      }
      return new LinkedVcGroupCompatibilityResult(results);
   }

   /**
    * The first package whose id matches is used.
    */
   private PluginPackageInfo getClientPackage() throws CompatibilityException {
      try {
         for (PluginPackageInfo info : _extensionService.getPluginPackageInfos()) {
            if (CLIENT_PACKAGE_ID.equals(info.getId())) {
               return info;
            }
         }
         return null;
      } catch (RuntimeException e) {
         // Any runtime failure of the extension service is wrapped, so callers deal with one
         // checked exception.
         throw new CompatibilityException("The client's packages cannot be read", e);
      }
   }

   private static String[] supportedVersions(PluginPackageInfo clientPackage) {
      Map<String, Object> metadata = clientPackage.getMetadata();
      Object versions = metadata != null ? metadata.get(SUPPORTED_SERVER_VERSIONS_KEY) : null;
      // Missing metadata, a missing key, or a blank value all give an empty array. For example,
      // "6.5.0, 6.7.0" splits into "6.5.0" and " 6.7.0", and the surrounding spaces are trimmed
      // later.
      return versions == null || versions.toString().trim().isEmpty() ? new String[0]
            : versions.toString().split(",");
   }

   private static boolean isSupported(String[] supportedVersions, String version) {
      Version actual;
      try {
         actual = new Version(version);
      } catch (IllegalArgumentException e) {
         // A VC version that Version cannot parse is treated as unsupported, not as an error.
         return false;
      }
      for (String supported : supportedVersions) {
         try {
            Version listed = new Version(supported.trim());
            // For example, a listed version with major 6, minor 7 and revision 2 accepts VCs at
            // 6.7 with revision 0, 1 or 2. It rejects revision 3, and it rejects any 6.5 VC.
            if (listed.major == actual.major && listed.minor == actual.minor
                  && listed.revision >= actual.revision) {
               return true;
            }
         } catch (IllegalArgumentException e) {
            // not a version; it supports nothing
         }
      }
      return false;
   }
}

/*
 * Supplies datastore properties for the FCD namespace storage profile: whether the vCenter
 * supports it, the profile id, and a labelled display value with the profile name. The display
 * path first checks the View storage-profile privilege on the vCenter root folder. Only with that
 * privilege does it read the profile id and fetch the profile from the PBM service for that
 * server. Failures are logged, and PBM connection and execution errors become method faults.
 */
package com.vmware.vsphere.client.h5.spbm.impl;

import com.vmware.cis.data.api.QueryService;
import com.vmware.cis.data.query.util.QueryServiceFactory;
import com.vmware.vim.binding.pbm.profile.Profile;
import com.vmware.vim.binding.pbm.profile.ProfileId;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.annotation.ModelMetadata;
import com.vmware.vise.data.query.internal.PropertyProviderBean;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vise.vim.commons.VcServiceUtil;
import com.vmware.vise.vim.security.AuthorizationUtil;
import com.vmware.vsphere.client.common.model.PropertyValueData;
import com.vmware.vsphere.client.commonservice.util.QueryServiceUtil;
import com.vmware.vsphere.client.h5.spbm.util.SpbmStringUtil;
import com.vmware.vsphere.client.h5.spbm.util.VStorageObjectManagerUtil;
import com.vmware.vsphere.client.spbm.PbmService;
import com.vmware.vsphere.client.spbm.PbmServiceFactory;
import com.vmware.vsphere.client.spbm.impl.PbmServiceUnableToConnectException;
import com.vmware.vsphere.client.spbm.util.PbmSessionUtil;
import com.vmware.vsphere.client.spbm.util.PbmUtil;

import java.util.concurrent.ExecutionException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Implementation of property provider for FCD namespace profile.
 */
public class SpbmFcdProfilePropertyProvider implements PropertyProviderBean {

   /**
    * Checked on the vCenter root folder, not on the datastore itself.
    */
   private static final String STORAGE_PROFILE_VIEW_PRIVILEGE =
         "StorageProfile.View";

   private static final String DATASTORE_SUMMARY_TYPE = "summary/type";

   private static final String VSAN_TYPE = "vsan";

   private static final Log _logger =
         LogFactory.getLog(SpbmFcdProfilePropertyProvider.class);

   private final QueryService _queryService;
   private final PbmServiceFactory _pbmServiceFactory;

   public SpbmFcdProfilePropertyProvider(
         QueryServiceFactory queryServiceFactory,
         PbmServiceFactory pbmServiceFactory) {

      this._queryService = queryServiceFactory.getQueryService();

      this._pbmServiceFactory = pbmServiceFactory;
   }

   @ModelMetadata(
         type = "Datastore",
         propertyNamespace = "datastore",
         property = "isFcdNamespacePolicySupportedByVc")
   public boolean getIsFcdNamespacePolicySupportedByVc(
         ManagedObjectReference dsRef) throws Exception {
      // The answer depends only on the datastore's server GUID, so every datastore of one vCenter
      // gets the same value.
      return VcServiceUtil.is66VcOrLaterByServerGuid(dsRef.getServerGuid());
   }

   @ModelMetadata(
         type = "Datastore",
         propertyNamespace = "datastore",
         property = "fcdNamespaceProfileId")
   public ProfileId getFcdNamespaceProfileId(ManagedObjectReference dsRef)
         throws Exception {
      // The display method below reads the same id and handles a null result.
      return VStorageObjectManagerUtil.getFcdNamespaceProfileForDatastore(dsRef);
   }

   @ModelMetadata(
         type = "Datastore",
         propertyNamespace = "datastore",
         property = "fcdNamespaceProfileData")
   public PropertyValueData[] getFcdNamespaceProfileData(
         ManagedObjectReference dsRef) throws Exception {

      try {
         // Privileges come from the root folder of the datastore's vCenter, which is derived from
         // its server GUID.
         boolean hasPrivileges =
               hasPrivileges(ManagedObjectUtil.getRootFolder(dsRef
                     .getServerGuid()), STORAGE_PROFILE_VIEW_PRIVILEGE);
         // Stays null when the privilege is missing, no profile id exists, or PBM returns no
         // profiles.
         Profile fcdProfile = null;
         if (hasPrivileges) {
            ProfileId fcdProfileId =
                  VStorageObjectManagerUtil.getFcdNamespaceProfileForDatastore(dsRef);

            if (fcdProfileId != null) {
               PbmService pbmService =
                     PbmSessionUtil.getService(dsRef.getServerGuid(),
                           _pbmServiceFactory);

               // Only the first returned profile is used; a null or empty array leaves fcdProfile
               // null.
               Profile[] profiles =
                     pbmService.getProfileManager().retrieveContent(
                           new ProfileId[] { fcdProfileId });

               if (profiles != null && profiles.length > 0) {
                  fcdProfile = profiles[0];
               }
            }
         }

         PropertyValueData result;

         // All three outcomes share one label key: no privilege gives the no-permissions text, a
         // found profile gives its name, and otherwise the na.value text is used.
         if (!hasPrivileges) {
            result =
                  PropertyValueData.newInstance(
                        SpbmStringUtil.getString("fcd.namespace.policyLabel"),
                        SpbmStringUtil.getString("fcd.namespace.policy.noPermissions"));
         } else {
            result =
                  PropertyValueData.newInstance(
                        SpbmStringUtil.getString("fcd.namespace.policyLabel"),
                        fcdProfile != null ? fcdProfile.getName() :
                              SpbmStringUtil.getString("na.value"));
         }

         // Returned as a single-element array.
         return new PropertyValueData[] { result };

      } catch (PbmServiceUnableToConnectException ex) {
         // Connection failures are logged and reach callers as the method fault that PbmUtil
         // builds.
         _logger.error("Failed to retrieve FCD namespace profile.", ex);
         throw PbmUtil.getMethodFault(ex);
      } catch (ExecutionException ex) {
         _logger.error("Failed to retrieve FCD namespace profile.", ex);
         throw PbmUtil.getMethodFault(ex);
      } catch (Exception ex) {
         // Any other exception is logged and rethrown unchanged; this catch must stay last, or
         // Java rejects the narrower catches above as unreachable.
         _logger.error("Failed to retrieve FCD namespace profile.", ex);
         throw ex;
      }

   }

   /**
    * Reads the entity's grantedPrivileges with one query and lets AuthorizationUtil compare them
    * with the requested names.
    */
   private boolean hasPrivileges(ManagedObjectReference entity,
         String... privileges) {

      String[] grantedPrivileges =
            (String[]) QueryServiceUtil.queryProperty(_queryService, entity,
                  "grantedPrivileges");

      return AuthorizationUtil.isPrivilegeGranted(privileges,
            grantedPrivileges);
   }

}

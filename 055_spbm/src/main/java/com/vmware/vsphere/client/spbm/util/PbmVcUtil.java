package com.vmware.vsphere.client.spbm.util;

import com.vmware.vim.binding.pbm.profile.CapabilityBasedProfile;
import com.vmware.vim.binding.pbm.profile.Profile;
import com.vmware.vim.binding.pbm.profile.ProfileId;
import com.vmware.vim.binding.pbm.profile.ProfileManager;
import com.vmware.vim.binding.pbm.profile.ResourceType;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;
import com.vmware.vise.data.query.util.QueryExecutor;
import com.vmware.vise.util.session.SessionUtil;
import com.vmware.vise.vim.commons.VimSessionUtil;
import com.vmware.vise.vim.commons.extensions.LinkedVcGroupRegistry;
import com.vmware.vise.vim.commons.vcservice.LinkedVcGroup;
import com.vmware.vise.vim.commons.vcservice.VcService;
import com.vmware.vsphere.client.spbm.PbmService;
import com.vmware.vsphere.client.spbm.PbmServiceFactory;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Gathers PBM profile URIs from every reachable vCenter in the startup linked groups.
 */
public class PbmVcUtil {
   private static final Log _logger = LogFactory.getLog(PbmVcUtil.class);

   /**
    * Return an array of profiles for resourceType and category belonging to all
    * the vc servers. The contents of the array are encoded as an uri of the
    * following format:
    * resourceType:_VimVc:vc_guid:profileCategoryEnum:profile_id.
    * 
    * @param resourceType
    * @param profileCategory
    * @param pbmServiceFactory
    * @return an array of profiles for resource type and category belonging to
    *         all the vc servers
    */
   public static URI[] getProfilesForResourceType(
         final ResourceType resourceType,
         final CapabilityBasedProfile.ProfileCategoryEnum profileCategory,
         final PbmServiceFactory pbmServiceFactory,
         final QueryExecutor queryExecutor,
         final ThreadPoolExecutor threadPoolExecutor) {
      final List<URI> profiles = new ArrayList<URI>();

      LinkedVcGroupRegistry vcGroupRegistry = VimSessionUtil
            .getLinkedVcGroupRegistry();
      LinkedVcGroup[] linkedVcGroups = vcGroupRegistry.getUtils()
            .getStartupLinkedVcGroups();
      // Without linked groups the result is an empty array, never null.
      if (linkedVcGroups == null) {
         return new URI[0];
      }
      List<Callable<Void>> retrieveProfilesTasks = 
            new ArrayList<Callable<Void>>();
      // The request is captured on the calling thread and set again inside each task. This lets
      // session-based lookups on pool threads see the caller's request.
      final HttpServletRequest threadContext = SessionUtil.getHttpRequest();
      for (final LinkedVcGroup linkedVcGroup : linkedVcGroups) {
         for (final VcService vcService : linkedVcGroup.getVcServices()) {
            // Only vCenters that report "noError" get a task. The others contribute no profiles.
            if (!vcService.getConnectionInfo().getErrorCode().equals("noError")) {
               // Skip vCenter unreachable
               continue;
            }

            retrieveProfilesTasks.add(new Callable<Void>() {
               @Override
               public Void call() throws Exception {
                  try {
                     SessionUtil.setHttpRequest(threadContext);
                     // Each task fills its own list and merges it under a lock, because the shared
                     // result list is a plain ArrayList.
                     List<URI> profilesForVc = new ArrayList<URI>();
                     getProfilesForVc(resourceType, profileCategory,
                           pbmServiceFactory, queryExecutor, vcService
                           .getServiceGuid(), profilesForVc);
                     synchronized (profiles) {
                        profiles.addAll(profilesForVc);
                     }
                  } catch (Exception ex) {
                     // Logs the error and just skip the failing
                     // VC without breaking the whole functionality
                     _logger.error("Failed to load profiles for VC: "
                           + ex.getMessage());
                  }
                  return null;
               }
            });
         }
      }

      if (!retrieveProfilesTasks.isEmpty()) {
         try {
            // invokeAll waits for every task. Each task catches its own exceptions, so a failing
            // vCenter only leaves out its own profiles.
            threadPoolExecutor.invokeAll(retrieveProfilesTasks);
         } catch (Exception ex) {
            // Logs the error without breaking the whole functionality
            _logger.error("Failed to load profiles: ", ex);
         }
      }

      // Tasks run concurrently, so the order of URIs follows task completion, not vCenter order.
      return profiles.toArray(new URI[0]);
   }

   /**
    * Retrieves the profiles for resource type and category belonging to a given
    * VC. The contents of the list are encoded as an uri of the following format:
    * resourceType:_VimVc:vc_guid:profileCategoryEnum:profile_id
    * 
    * @param resourceType
    *           - The resource type of the profile.
    * @param profileCategory
    *           - The profile category.
    * @param pbmServiceFactory
    *           - Service factory for getting PBM service instances
    * @param vcGuid
    *           - The VC to get the profiles for.
    * @param profiles
    *           - The profiles list to add the result to.
    */
   public static void getProfilesForVc(final ResourceType resourceType,
         final CapabilityBasedProfile.ProfileCategoryEnum profileCategory,
         final PbmServiceFactory pbmServiceFactory,
         final QueryExecutor queryExecutor, final String vcGuid,
         List<URI> profiles) throws Exception {

      // VM Consumers should not be able to see any SPBM storage profiles.
      if (!PbmUtil.canViewSpbmStorageProfiles(vcGuid, queryExecutor,
            pbmServiceFactory)) {
         // Returning without adding anything leaves the caller's list unchanged for this vCenter.
         return;
      }

      PbmService pbmService = PbmSessionUtil.getService(vcGuid,
            pbmServiceFactory);

      // Check if the vSphere version supports "queryProfileDetails". If it
      // does, then add a profile URI for retrieving the details for all
      // REQUIREMENT profiles in one single call.
      if (pbmService.isFeatureSupported("queryProfileDetails")
            && CapabilityBasedProfile.ProfileCategoryEnum.REQUIREMENT == profileCategory) {
         // One URI stands for all REQUIREMENT profiles of this vCenter, so no per-profile ids are
         // queried.
         profiles.add(ManagedUtil.buildAllVcProfilesSystemUri(resourceType,
               profileCategory, vcGuid));
         return;
      }

      // We shouldn't try to call the PBM API if the current vCenter server
      // doesn't support the DataService profile functionality.
      if (CapabilityBasedProfile.ProfileCategoryEnum.DATA_SERVICE_POLICY == profileCategory
            && !pbmService.isFeatureSupported("dataService")) {
         return;
      }

      // First of all, get the profile ids.
      BlockingFuture<ProfileId[]> future = new BlockingFuture<ProfileId[]>();
      ProfileManager profileManager = pbmService.getProfileManager();
      profileManager.queryProfile(resourceType, profileCategory.toString(),
            future);
      // Waits for the asynchronous queryProfile result on this thread.
      ProfileId[] profileIds = future.get();
      // A null answer adds no URIs.
      if (profileIds == null) {
         return;
      }

      // Then, build the profile URIs.
      for (ProfileId profileId : profileIds) {
         profiles.add(ManagedUtil.buildProfileUri(resourceType, profileCategory,
               vcGuid, profileId));
      }
   }

   /**
    * Retrieves the profile contents
    * 
    * @param profileUriList
    *           - profileUris for the profile
    * @param vcServerGuid
    *           - VC to get the profile content from.
    * @param pbmServiceFactory
    *           - Service factory for getting PBM service instances
    * @returns profile profileContent
    */
   public static Profile[] getProfileContent(List<URI> profileUriList,
         String vcServerGuid, final PbmServiceFactory pbmServiceFactory)
         throws Exception {

      PbmService pbmService = PbmSessionUtil.getService(vcServerGuid,
            pbmServiceFactory);

      // Null here means the vCenter has no connection info. Callers then receive null rather than
      // an empty array.
      if (pbmService == null) {
         return null;
      }

      // get profile data
      BlockingFuture<Profile[]> future = new BlockingFuture<Profile[]>();

      pbmService.getProfileManager().retrieveContent(
            ManagedUtil.uriListToProfileId(profileUriList), future);
      // This is whatever the server returned for the requested ids, possibly null.
      Profile[] profiles = future.get();
      return profiles;
   }
}

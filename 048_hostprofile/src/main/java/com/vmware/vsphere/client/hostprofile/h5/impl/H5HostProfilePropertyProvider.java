/*
 * Supplies host profile lists and the answer-file validation state to UI property queries. The two
 * root-folder providers both delegate to getHostProfilesDataForRootFolder. It requires exactly one
 * entity and queries every HostProfile on that entity's server. It returns them as one array in a
 * single-element list, leaving out the entity itself when it is a host profile. The answer-file
 * check asks the profile manager of the host's server for that host's status and reports whether
 * it is invalid.
 */
package com.vmware.vsphere.client.hostprofile.h5.impl;

import com.vmware.cis.data.api.PropertyPredicate;
import com.vmware.cis.data.api.QueryService;
import com.vmware.cis.data.api.ResourceItem;
import com.vmware.cis.data.api.ResultSet;
import com.vmware.cis.data.model.PropertyProvider;
import com.vmware.cis.data.query.util.QueryServiceFactory;
import com.vmware.vim.binding.vim.profile.host.AnswerFileStatusResult;
import com.vmware.vim.binding.vim.profile.host.HostProfile;
import com.vmware.vim.binding.vim.profile.host.ProfileManager;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vsphere.client.hostprofile.data.h5.HostProfileData;
import com.vmware.vsphere.client.hostprofile.util.HostProfileUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Provides data needed by the UI
 */
public class H5HostProfilePropertyProvider {

   /**
    * Obtained once from the factory and reused by every root-folder query.
    */
   private final QueryService _queryService;

   public H5HostProfilePropertyProvider(QueryServiceFactory queryServiceFactory) {
      _queryService = queryServiceFactory.getQueryService();
   }

   /**
    * Retrieves the host profiles of the root folder
    */
   @PropertyProvider("ClusterComputeResource/rootFolderHostProfiles")
   public List<HostProfileData[]> getRootFolderHostProfiles(
         final Collection<ManagedObjectReference> entities) throws Exception {

      // Same result as the host-profile-folder provider; only the selected entity's type changes
      // what is filtered.
      return getHostProfilesDataForRootFolder(entities);
   }

   /**
    * Retrieves the host profiles of the host profile root folder
    */
   @PropertyProvider("HostProfile/hostProfileRootFolderHostProfiles")
   public List<HostProfileData[]> getHostProfileRootFolderHostProfiles(
         final Collection<ManagedObjectReference> entities) throws Exception {

      return getHostProfilesDataForRootFolder(entities);
   }

   /**
    * Retrieves the answer file validation state
    */
   @PropertyProvider("HostSystem/answerFileValidationStateCheck")
   public boolean getAnswerFileValidationStateCheck(ManagedObjectReference object)
         throws Exception {
      if (object == null) {
         throw new IllegalArgumentException("Illegal input host managed object reference");
      }

      // Get profile manager
      ProfileManager profileManager = HostProfileUtils
            .getProfileManager(object.getServerGuid());

      // Only this one host is passed, so at most the first result is read below.
      AnswerFileStatusResult[] answerFileStatusResults = profileManager
            .queryAnswerFileStatus(new ManagedObjectReference[] { object });
      // A missing or empty status list is reported as not invalid rather than as an error.
      if (answerFileStatusResults == null || answerFileStatusResults.length == 0) {
         return false;
      }

      // Compares the enum constant's name with the status string, so any other status, or a null
      // one, yields false.
      boolean isInvalid = ProfileManager.AnswerFileStatus.invalid.name()
            .equals(answerFileStatusResults[0].status);

      return isInvalid;
   }

   /**
    * Get list of host profile data for root folder selected object
    * @param entities input entities
    * @return list of host profile data
    * @throws Exception
    */
   private List<HostProfileData[]> getHostProfilesDataForRootFolder(
         final Collection<ManagedObjectReference> entities) throws Exception {

      // Passes only for a collection holding exactly one element; null, empty or multi-entity
      // input falls to the exception below.
      if (!CollectionUtils.isEmpty(entities) && entities.size() <= 1) {
         ManagedObjectReference currentEntity = entities.iterator().next();

         // Get list of host profile managed objects
         ResultSet resultSet = _queryService
               .select("@modelKey", "name", "config.annotation")
               .from(HostProfile.class.getSimpleName())
               .where(
                     "serverGuid",
                     PropertyPredicate.ComparisonOperator.EQUAL,
                     currentEntity.getServerGuid()).fetch();
         // Every host profile sharing the selected entity's server GUID, whatever the entity's
         // type.
         List<ResourceItem> res = resultSet.getItems();

         List<HostProfileData> hostProfileData = new ArrayList<HostProfileData>();

         // Build list of HostProfileData all known host profiles
         for (ResourceItem item : res) {
            HostProfileData currentHostProfileData = new HostProfileData();
            // The model key is stored untyped here and cast to a managed object reference below
            // when filtering.
            currentHostProfileData.provider = item.get("@modelKey");
            currentHostProfileData.name = (String) item.get("name");
            currentHostProfileData.description = (String) item
                  .get("config.annotation");

            // In case we work with host profile root folder skip the selected host profile
            if (HostProfile.class.getSimpleName().equals(currentEntity.getType())) {
               // Example: with profiles P and Q on the server and P selected, only Q is added.
               ManagedObjectReference provider = (ManagedObjectReference) currentHostProfileData.provider;
               if (!currentEntity.equals(provider)) {
                  hostProfileData.add(currentHostProfileData);
               }
            } else {
               hostProfileData.add(currentHostProfileData);
            }
         }

         // One array for the single input entity, so the result list lines up with the one-element
         // input.
         return Collections
               .singletonList(hostProfileData.toArray(new HostProfileData[0]));
      } else {
         throw new IllegalArgumentException("Supply a single entity!");
      }
   }
}

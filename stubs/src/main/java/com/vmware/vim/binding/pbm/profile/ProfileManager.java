// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.pbm.profile;

import com.vmware.vim.binding.pbm.ServerObjectRef;
import com.vmware.vim.binding.pbm.capability.provider.CapabilityObjectMetadataPerCategory;
import com.vmware.vim.binding.pbm.capability.provider.CapabilityObjectSchema;
import com.vmware.vim.binding.pbm.placement.PlacementHub;
import com.vmware.vim.binding.pbm.profile.provider.DatastoreSpaceStatistics;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.vmomi.core.Future;

public interface ProfileManager extends ManagedObject {
   void create(CapabilityBasedProfileCreateSpec capabilityBasedProfileCreateSpec, Future<ProfileId> future);
   void update(ProfileId profileId, CapabilityBasedProfileUpdateSpec capabilityBasedProfileUpdateSpec, Future<Void> future);
   ProfileOperationOutcome[] delete(ProfileId[] profileIds);
   void delete(ProfileId[] profileIds, Future<ProfileOperationOutcome[]> future);
   void applyProfile(ProfileId[] profileIds, Future<ApplyProfileOutcome[]> future);
   void associate(ServerObjectRef serverObjectRef, ProfileId profileId, Future<Void> future);
   void dissociate(ServerObjectRef serverObjectRef, ProfileId profileId, Future<Void> future);
   void applyAssociated(ServerObjectRef[] serverObjectRefs, boolean arg1, Future<ReconfigOutcome[]> future);
   ServerObjectRef[] queryAssociatedEntity(ProfileId profileId, String entityType);
   void queryAssociatedEntity(ProfileId profileId, String entityType, Future<ServerObjectRef[]> future);
   QueryProfileResult[] queryAssociatedEntities(ProfileId[] profileIds);
   void queryAssociatedProfile(ServerObjectRef serverObjectRef, Future<ProfileId[]> future);
   void queryDefaultCapabilityValues(ServerObjectRef serverObjectRef, ResourceType resourceType, Future<ProfileId[]> future);
   void fetchVendorInfo(ResourceType resourceType, Future<CapabilityObjectSchema.VendorResourceTypeInfo[]> future);
   void fetchCapabilityMetadata(ResourceType resourceType, String vendorUuid, Future<CapabilityObjectMetadataPerCategory[]> future);
   CapabilityObjectSchema[] fetchCapabilitySchema(String string, String[] strings);
   Profile[] retrieveContent(ProfileId[] profileIds);
   void retrieveContent(ProfileId[] profileIds, Future<Profile[]> future);
   ProfileId[] queryProfile(ResourceType resourceType, String profileCategory);
   void queryProfile(ResourceType resourceType, String profileCategory, Future<ProfileId[]> future);
   ProfileToIofilterMap[] queryIOFiltersFromProfileId(ProfileId[] profileIds);
   PmemPolicyInfo[] queryPmemPolicyInfo(ProfileId[] profileIds);
   DataServiceToPoliciesMap[] queryParentStoragePolicies(ProfileId[] profileIds);
   void querySpaceStatsForStorageContainer(ServerObjectRef serverObjectRef, ProfileId[] profileIds, Future<DatastoreSpaceStatistics[]> future);
   void findApplicableDefaultProfile(PlacementHub[] placementHubs, Future<Profile[]> future);
   void assignDefaultRequirementProfile(ProfileId profileId, PlacementHub[] placementHubs, Future<Void> future);
   void resetVSanDefaultProfile(Future<Void> future);
   DefaultProfileInfo[] queryDefaultRequirementProfiles(PlacementHub[] placementHubs);
   void queryDefaultRequirementProfiles(PlacementHub[] placementHubs, Future<DefaultProfileInfo[]> future);
   ProfileDetails[] queryProfileDetails(String profileCategory, boolean retrieveIoFilterMap);
   void queryDefaultRequirementProfile(PlacementHub hub, Future<ProfileId> future);
   void retrieveContentAsString(ProfileId profileId, PlacementHub hub, String options, Future<String> future);
   void retrieveContentAsStringBySpec(CapabilityBasedProfileCreateSpec spec, PlacementHub hub, Future<String> future);
}

// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.pbm.placement;

import com.vmware.vim.binding.pbm.ServerObjectRef;
import com.vmware.vim.binding.pbm.profile.CapabilityBasedProfileCreateSpec;
import com.vmware.vim.binding.pbm.profile.ProfileId;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.vmomi.core.Future;

public interface PlacementSolver extends ManagedObject {
   void checkCompatibility(PlacementHub[] placementHubs, ProfileId profileId, Future<CompatibilityResult[]> future);
   void checkCompatibilityWithSpec(PlacementHub[] placementHubs, CapabilityBasedProfileCreateSpec capabilityBasedProfileCreateSpec, Future<CompatibilityResult[]> future);
   CompatibilityResult[] checkRequirements(PlacementHub[] placementHubs, ServerObjectRef serverObjectRef, Requirement[] requirements);
   void checkRequirements(PlacementHub[] placementHubs, ServerObjectRef serverObjectRef, Requirement[] requirements, Future<CompatibilityResult[]> future);
   PlacementHub[] queryMatchingHub(PlacementHub[] placementHubs, ProfileId profileId);
   void queryMatchingHub(PlacementHub[] placementHubs, ProfileId profileId, Future<PlacementHub[]> future);
   void queryMatchingHubWithSpec(PlacementHub[] placementHubs, CapabilityBasedProfileCreateSpec capabilityBasedProfileCreateSpec, Future<PlacementHub[]> future);
}

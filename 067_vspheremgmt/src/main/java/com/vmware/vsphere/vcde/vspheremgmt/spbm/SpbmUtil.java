/*
 * Builds SPBM stubs for the profile manager and the placement solver from managed object
 * references. Each reference takes its type from the VMODL type map's WSDL name and its value from
 * a fixed string. The profile manager stub is used to look up a storage profile's name. The stub
 * getters use a handle supplied by the caller and leave closing it to that caller, whereas
 * getStorageProfileName borrows and closes its own handle.
 */
package com.vmware.vsphere.vcde.vspheremgmt.spbm;

import com.vmware.vim.binding.impl.pbm.profile.ProfileIdImpl;
import com.vmware.vim.binding.pbm.placement.PlacementSolver;
import com.vmware.vim.binding.pbm.profile.Profile;
import com.vmware.vim.binding.pbm.profile.ProfileId;
import com.vmware.vim.binding.pbm.profile.ProfileManager;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.types.VmodlTypeMap;
import com.vmware.vsphere.vcde.logging.Logger;
import com.vmware.vsphere.vcde.logging.helper.LoggerHelper;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SpbmUtil {

    private static final Logger logger = LoggerHelper.getLogger(SpbmUtil.class.getName());
    /**
     * The WSDL type name is resolved once, at class initialization, from the VMODL type map.
     */
    private static final String PROFILE_MANAGER_MOREF_TYPE = VmodlTypeMap.Factory.getTypeMap()
            .getVmodlType(ProfileManager.class)
            .getWsdlName();
    private static final String PROFILE_MANAGER_MOREF_VALUE = "ProfileManager";

    private static final String PLACEMENT_SOLVER_MOREF_TYPE = VmodlTypeMap.Factory.getTypeMap()
            .getVmodlType(PlacementSolver.class)
            .getWsdlName();
    private static final String PLACEMENT_SOLVER_MOREF_VALUE = "placementSolver";

    @Autowired
    private SpbmHandleFactory spbmHandleFactory;

    /**
     * Retrieve the storage profile name for the given profile id
     *
     * @param profileId the storage profile id
     * @return the profile name, or "storage" if it cannot be retrieved
     */
    public String getStorageProfileName(String profileId) {
        String spname;
        try {
            // Try-with-resources closes the borrowed handle even when retrieval throws.
            try (SpbmHandle handle = spbmHandleFactory.borrowSpbmHandle();) {
                ProfileManager manager = getProfileManager(handle);
                ProfileId pid = new ProfileIdImpl(profileId);
                Profile[] profile = manager.retrieveContent(new ProfileId[] { pid });
                // Only the first returned profile is read. An empty result throws
                // ArrayIndexOutOfBoundsException, which the catch below turns into "storage".
                spname = profile[0].getName();
            }
        } catch (Exception e) {
            // Any exception from borrowing, retrieving or closing the handle is logged and
            // replaced by the fallback name, so callers never see it.
            logger.error(e, "Error from SPBM");
            spname = "storage";
        }
        return spname;
    }

    /**
     * Get accessor to the SPBM profile manager.
     *
     * @return an {@link ProfileManager} proxy.
     */
    public ProfileManager getProfileManager(SpbmHandle handle) {
        // The stub is bound to the handle's client, which doClose shuts down, so the handle should
        // stay open while the stub is in use.
        ManagedObjectReference profileManagerMoref = new ManagedObjectReference(
                PROFILE_MANAGER_MOREF_TYPE, PROFILE_MANAGER_MOREF_VALUE);

        ProfileManager profileManager = handle.getClient()
                .createStub(ProfileManager.class, profileManagerMoref);

        return profileManager;
    }

    /**
     * Retrieves the PlacementSolver stub for the SPBM endpoint of the given handle.
     *
     * @return PlacementSolver {@link PlacementSolver}
     */
    public PlacementSolver getPlacementSolver(SpbmHandle handle) {
        // This follows the same pattern as getProfileManager. The moref value's casing differs
        // from the profile manager's and is passed as written.
        ManagedObjectReference placementSolverMoref = new ManagedObjectReference(
                PLACEMENT_SOLVER_MOREF_TYPE, PLACEMENT_SOLVER_MOREF_VALUE);
        PlacementSolver placementSolver = handle.getClient()
                .createStub(PlacementSolver.class, placementSolverMoref);
        return placementSolver;
    }

}

package com.vmware.vsphere.client.autodeploy.impl;

import com.google.common.base.Preconditions;
import com.vmware.vim.binding.imagebuilder.DepotManager;
import com.vmware.vim.binding.imagebuilder.DepotSpec;
import com.vmware.vim.binding.imagebuilder.ImageBuilder;
import com.vmware.vim.binding.imagebuilder.ImageProfileEngine;
import com.vmware.vim.binding.imagebuilder.fault.CannotAccessFile;
import com.vmware.vim.binding.imagebuilder.fault.CannotAccessNetwork;
import com.vmware.vim.binding.imagebuilder.fault.DatabaseError;
import com.vmware.vim.binding.imagebuilder.fault.FileAlreadyExists;
import com.vmware.vim.binding.imagebuilder.fault.InvalidDepot;
import com.vmware.vim.binding.imagebuilder.fault.InvalidFormat;
import com.vmware.vim.binding.imagebuilder.fault.InvalidState;
import com.vmware.vim.binding.imagebuilder.fault.NotFound;
import com.vmware.vim.binding.imagebuilder.fault.ProfileAlreadyExists;
import com.vmware.vim.binding.imagebuilder.fault.ProfileReadOnly;
import com.vmware.vim.binding.imagebuilder.pkg.ComponentSpec;
import com.vmware.vim.binding.imagebuilder.pkg.ImageProfile;
import com.vmware.vim.binding.imagebuilder.pkg.VibPackageSpec;
import com.vmware.vise.core.model.OperationResult;
import com.vmware.vise.core.model.ValidationResult;
import com.vmware.vise.data.mutation.MutationProvider;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.util.QueryExecutor;
import com.vmware.vsphere.client.autodeploy.ImageBuilderService;
import com.vmware.vsphere.client.autodeploy.connection.impl.ImageBuilderServiceFactory;
import com.vmware.vsphere.client.autodeploy.imageProfile.CreateImageProfileSpec;
import com.vmware.vsphere.client.autodeploy.imageProfile.DeleteImageProfileSpec;
import com.vmware.vsphere.client.autodeploy.imageProfile.EditImageProfileSpec;
import com.vmware.vsphere.client.autodeploy.imageProfile.ExportImageProfileSpec;
import com.vmware.vsphere.client.autodeploy.imageProfile.ImageProfileBuilder;
import com.vmware.vsphere.client.autodeploy.imageProfile.ImageProfileNameValidateSpec;
import com.vmware.vsphere.client.autodeploy.imageProfile.ImageProfileValidationData;
import com.vmware.vsphere.client.autodeploy.imageProfile.ImageProfileVibValidationSpec;
import com.vmware.vsphere.client.autodeploy.imageProfile.MoveProfileSpec;
import com.vmware.vsphere.client.autodeploy.util.AutoDeployUtil;
import com.vmware.vsphere.client.autodeploy.util.DepotReferenceUtil;
import com.vmware.vsphere.client.autodeploy.util.ImageProfileReferenceUtil;

import java.net.URI;
import java.util.ArrayList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Mutation provider for the image profiles.
 */
public class ImageProfileMutationProvider implements MutationProvider {
     private static final Log _logger = LogFactory.getLog(ImageProfileMutationProvider.class);

     private final ImageBuilderServiceFactory _ibServiceFactory;
     private final QueryExecutor _queryExecutor;

     public ImageProfileMutationProvider(ImageBuilderServiceFactory ibServiceFactory,
            QueryExecutor queryExecutor) {
       _ibServiceFactory = ibServiceFactory;
       _queryExecutor = queryExecutor;
     }

     /**
      * Validates if the the name of the ImageProfileSpec is already used by another profile
      * @param spec The ImageProfileNameValidateSpec
      * @return ValidationResult
      */
     public ValidationResult validate(ImageProfileNameValidateSpec spec) {
        ValidationResult result = new ValidationResult();

        String vcGuid = spec.vcRef.getServerGuid();
        // The service is picked by the vCenter server GUID of the reference, so the name is
        // checked only against profiles known to that server.
        ImageBuilderService ibService = _ibServiceFactory.getService(vcGuid);

        // Query all profiles that match this name and see if some equals to the guid
        DepotManager.ImageProfileFilterSpec filterSpec =
              AutoDeployUtil.createEmptyImageProfileFilterSpec();

        filterSpec.matchName = new String[] {spec.name};

        ImageProfile[] nameSearchResult = ibService.getDepotManager().queryProfiles(filterSpec, true);

        // A null query result is taken to mean that no profile has this name.
        if (nameSearchResult == null) {
           // There is no profile with such name - the validation is passing
           result.result = true;
        } else {
           // There is a profile with such name - but we need to verify that this is the one that we edit
           result.result = false;
           // This check makes sense only in Edit scenarios
           if (spec.editedProfileId != null) {
              // The edited image profile
              String profileGuid = ImageProfileReferenceUtil.getImageProfileId(spec.editedProfileId);
              // The list of image profiles with the same name
              for (ImageProfile ip : nameSearchResult) {
                // A match means the only profile with this name is the one being edited, so
                // keeping its name is allowed.
                if (ip.profileId.equals(profileGuid)) {
                  // There is a profile with the same name, but this profile is the edited one
                  result.result = true;
                  break;
                }
              }
           }
        }

        return result;
     }

     /**
      * Runs validation checks against the supplied ImageProfileVibValidationSpec
      * @param spec The data that defines the image profile validation
      * @return ValidationResult
      */
     public ValidationResult validate(ImageProfileVibValidationSpec spec) {
        ValidationResult result = new ValidationResult();

        // Translate the spec into an object that can be consumed by the API
        ImageProfile p = constructImageProfile(spec);

        ImageProfileEngine ipe = _ibServiceFactory.getService(spec.vcRef.getServerGuid())
              .getImageProfileEngine();

        try {
           ImageProfileEngine.Problem[] issues = ipe.validate(p,
                 getDefaultValidationOptions());

           result.result = transformValidationData(issues);
        } catch (NotFound e) {
           result.error = e;
        }

        // Exactly one of result and error is expected here: transformValidationData never returns
        // null, and NotFound is the only fault that sets error. Other exceptions propagate. The
        // assert runs only with assertions enabled.
        assert result.result == null ^ result.error == null;

        return result;
     }

     /**
      * Creates a new Image profile
      * @param spec The data for the new image profile
      * @return OperationResult
      */
     public OperationResult add(CreateImageProfileSpec spec) {
       OperationResult result = new OperationResult();

       // Depot, under which we will add the profile
       result.entity = spec.depot;

       // The vCenter GUID and depot URL both come from the target depot reference. The new
       // profile's reference is built from the depot's index URL returned by findDepotSpec.
       String vcGuid = DepotReferenceUtil.getVcGuid(spec.depot);

       // Construct the image profile...
       ImageProfile profileToAdd = constructImageProfile(spec);

       // ... and add it under the target depot
       DepotManager dm = _ibServiceFactory.getService(vcGuid).getDepotManager();

       DepotSpec targetDepotSpec = AutoDeployUtil.findDepotSpec(dm, DepotReferenceUtil
             .getDepotUrl(spec.depot));

       try {
         // overwrite is false, so adding must not replace an existing profile.
         // ProfileAlreadyExists, InvalidDepot and DatabaseError are returned in result.error
         // instead of being thrown.
         ImageProfile addedProfile = dm.addProfile(profileToAdd, targetDepotSpec, false);

         result.result = ImageProfileReferenceUtil.createRef(vcGuid, targetDepotSpec.depotIndexUrl,
               addedProfile.profileId);
       } catch (InvalidDepot | ProfileAlreadyExists | DatabaseError e) {
         result.error = e;
       }

       return result;
     }

     /**
      * Edits the specified Image profile
      * @param imageProfile The edited image profile
      * @param spec The modifications of the profile
      * @return OperationResult
      */
     public OperationResult apply(URI imageProfile, EditImageProfileSpec spec) {
        OperationResult result = new OperationResult();

        // The edited image profile
        result.entity = imageProfile;

        String vcGuid = ImageProfileReferenceUtil.getVcGuid(imageProfile);

        DepotManager dm = _ibServiceFactory.getService(vcGuid).getDepotManager();

        // Get the existing profile first
        ImageProfile existingProfile;
        try {
          // Any failure to load the current profile ends the edit before anything is written.
          existingProfile = (ImageProfile)_queryExecutor.getProperty(imageProfile, "rawObject");
        } catch (Exception e) {
          result.error = e;
          return result;
        }

        // Construct a profile based on this one with the modifications in the new profile
        ImageProfile editedProfile = constructImageProfile(existingProfile, spec);

        URI profileLocation = ImageProfileReferenceUtil.getDepotRef(imageProfile);
        assert profileLocation != null;

        // The depot is resolved from the edited profile's own URI, so the edited profile is
        // written back into the depot that already holds it.
        DepotSpec depotSpec = AutoDeployUtil.findDepotSpec(dm, DepotReferenceUtil.getDepotUrl(profileLocation));

        try {
          // The identity of the edited profile has not changed because we don't change the guid of
          // the profile, so we should pass overwrite=true so that the original profile will be overwritten
          // with the edited one.
          dm.addProfile(editedProfile, depotSpec, true);
        } catch (InvalidDepot | ProfileAlreadyExists | DatabaseError e) {
          result.error = e;
          // Unlike add, a failed edit also sets result to false, so the caller sees false together
          // with the error.
          result.result = false;
          return result;
        }

        result.result = true;

        return result;
     }

     /**
      * Handles the move operation for image profiles.
      * @param imageProfile The moved image profile
      * @param spec The data that defines the target depot
      * @return OperationResult
      */
     public OperationResult apply(URI imageProfile, MoveProfileSpec spec) {
       OperationResult result = new OperationResult();

       // The entity will be the original depot in the success path and the source ip in the failure one.
       String vcGuid = ImageProfileReferenceUtil.getVcGuid(imageProfile);

       String profileId = ImageProfileReferenceUtil.getImageProfileId(imageProfile);
       String originalDepotUrl = ImageProfileReferenceUtil.getDepotUrl(imageProfile);

       DepotManager dm = _ibServiceFactory.getService(vcGuid).getDepotManager();

       DepotSpec newDepot = AutoDeployUtil.findDepotSpec(dm, DepotReferenceUtil.getDepotUrl(spec.targetDepot));

       try {
         dm.moveImageProfile(profileId, newDepot);
       } catch (InvalidDepot | ProfileReadOnly | NotFound e) {
         // Moving to the depot has failed. The entity is the source image profile, the result is null,
         // and the details of the error are attached as the error information in the result.
         result.entity = imageProfile;
         result.error = e;
         result.result = null;
         return result;
       }

       // If the ip is moved succesfully, the entity will be constructed for the original depot
       result.entity = DepotReferenceUtil.createRef(vcGuid, originalDepotUrl);
       // And the result will be the URI of the ip after the move
       result.result = ImageProfileReferenceUtil.createRef(vcGuid, newDepot.depotIndexUrl, profileId);

       return result;
     }

     /**
      * Handles the export operation for image profiles
      * @param imageProfile The exported image profile
      * @param spec The data that defines the export
      * @return OperationResult
      */
     public OperationResult apply(URI imageProfile, ExportImageProfileSpec spec) {
        OperationResult result = new OperationResult();

        // A null export type is rejected with NullPointerException before any service is
        // contacted.
        Preconditions.checkNotNull(spec.exportedImageType);

        ImageBuilderService ibs = _ibServiceFactory.getService(ImageProfileReferenceUtil.getVcGuid(imageProfile));
        DepotManager dm = ibs.getDepotManager();

        // Retrieve the ImageProfile object by querying the depot for it by its guid
        DepotManager.ImageProfileFilterSpec filterSpec = AutoDeployUtil.createEmptyImageProfileFilterSpec();
        filterSpec.matchGuid = new String[] { ImageProfileReferenceUtil.getImageProfileId(imageProfile) };

        ImageProfile profile;

        try {
          // An empty or null query result makes the [0] access throw. The broad catch turns that
          // into result.error, like any query failure, and returns before any export starts.
          profile = dm.queryProfiles(filterSpec, false)[0];
        } catch (Exception e) {
          result.error = e;
          return result;
        }

        try {
          if (spec.exportedImageType == ExportImageProfileSpec.ImageType.ISO) {
            ImageBuilder ib = ibs.getImageBuilder();

            ImageBuilder.IsoCustomisationSpec isoSpec = new ImageBuilder.IsoCustomisationSpec();
            // force is left false. Only the installer and acceptance-check flags come from the
            // spec.
            isoSpec.force = false;
            isoSpec.noinstaller = spec.skipInstaller;
            isoSpec.noacceptancecheck = spec.skipAcceptanceCheck;

            // Call the image builder to export the profile as ISO
            result.task = ib.createIso(profile, isoSpec);
          } else if (spec.exportedImageType == ExportImageProfileSpec.ImageType.ZIP) {
            ImageProfileEngine ipe = ibs.getImageProfileEngine();

            ImageProfileEngine.BundleExportCustomisationSpec bundleSpec =
                new ImageProfileEngine.BundleExportCustomisationSpec();
            // As with ISO export, force stays false and only the acceptance check is taken from
            // the spec.
            bundleSpec.force = false;
            bundleSpec.noacceptancecheck = spec.skipAcceptanceCheck;

            // Call the ip engine to export the profile
            result.task = ipe.exportProfile(profile, bundleSpec);
          }
        } catch (NotFound | InvalidState | FileAlreadyExists | CannotAccessNetwork
            | InvalidFormat | CannotAccessFile e) {
          result.error = e;
        }

        // Exactly one of task or error is expected, which holds only for the ISO and ZIP branches.
        // Faults outside the caught list propagate out of this method.
        assert result.task != null ^ result.error != null;

        return result;
     }

     /**
      * Removes an existing image profile
      * @param imageProfile The removed image profile
      * @param spec The removal data
      * @return OperationResult
      */
     public OperationResult remove(URI imageProfile, DeleteImageProfileSpec spec) {
        OperationResult result = new OperationResult();

        // The image profile, that is being removed
        result.entity = imageProfile;

        String vcGuid = ImageProfileReferenceUtil.getVcGuid(imageProfile);

        DepotManager dm = _ibServiceFactory.getService(vcGuid).getDepotManager();

        try {
           dm.removeProfile(ImageProfileReferenceUtil.getImageProfileId(imageProfile));
           // result is true only when removeProfile returns without a fault. NotFound and
           // ProfileReadOnly become result false with the error attached, and other faults
           // propagate.
           result.result = true;
        } catch (NotFound | ProfileReadOnly e) {
           result.result = false;
           result.error = e;
        }

        return result;
     }

   /**
    * Constructs an ImageProfile object based on the input information on the ImageProfileVibValidationSpec
    * @param s The validation data
    * @return The constructed profile
    */
    private ImageProfile constructImageProfile(ImageProfileVibValidationSpec s) {
      // Get the VIB packages
      ComponentSpec[] vibList = retrieveVibs(s.vibList);

      ImageProfileBuilder builder = new ImageProfileBuilder();
      // The enum constant's name is passed as the acceptance level string. A null level throws
      // NullPointerException before the back end is called.
      builder.acceptanceLevel(s.profileAcceptanceLevel.name()).vibList(vibList);

      // Construct and return the profile
      return builder.build();
   }

    /**
     * Constructs an ImageProfile object based on the CreateImageProfileSpec object
     * @param s The provided data for the new image profile
     * @return The constructed profile
     */
    private ImageProfile constructImageProfile(CreateImageProfileSpec s) {
      ImageProfileBuilder builder = new ImageProfileBuilder();
      // retrieveVibs returns null if the answer does not cover all packages, and that null is
      // passed to the builder as the VIB list.
      ComponentSpec[] vibList = retrieveVibs(s.vibList);

      // We build a new profile, so there is no need to preserve an inheritance history
      builder.name(s.name)
            .vendor(s.vendor)
            .description(s.description)
            .acceptanceLevel(s.acceptanceLevel.name())
            .vibList(vibList);

      // Construct and return the profile
      return builder.build();
    }

    /**
     * Constructs an ImageProfile object that is based on the existingProfile and the additional properties from the spec.
     * @param existingProfile The profile the new one is based on
     * @param s The modifications of the profile
     * @return The constructed profile
     */
    private ImageProfile constructImageProfile(ImageProfile existingProfile, EditImageProfileSpec s) {
      // Base the new profile on the existing one, in order to preserve "inheritance"
      ImageProfileBuilder builder = new ImageProfileBuilder(existingProfile);

      // Only name, vendor, description, acceptance level and VIB list are replaced. Everything
      // else is carried over from the existing profile through the copying builder.
      ComponentSpec[] vibList = retrieveVibs(s.vibList);

      builder.name(s.name)
             .vendor(s.vendor)
             .description(s.description)
             .acceptanceLevel(s.acceptanceLevel.name())
             .vibList(vibList);

      // Construct and return the profile
      return builder.build();
    }

   /**
    * Retrieves the VibPackageSpec-s that are referred by the provided list of URI-s
    * @param refs The references to the software packages
    * @return The packages, or null if the answer does not cover all of them
    */
    private ComponentSpec[] retrieveVibs(final URI[] refs) {
      PropertyValue[] queryResults = null;

      try {
        queryResults = _queryExecutor.getProperty(refs, "rawObject");
      } catch(Exception e) {
        // Log the error and pass it on to the caller
        _logger.error("Unable to retrieve software packages", e);

        // The failure is logged and reported to the caller as an unchecked exception, so a profile
        // is never built from a missing package list.
        throw new IllegalStateException("Unable to retrieve software packages", e);
      }

      // The length check keeps queryResults[i] aligned with refs[i]. A partial answer yields null
      // rather than a shorter array.
      if (queryResults != null && queryResults.length == refs.length) {
        // Collect the query results into an array of VibPackageSpec objects
        ComponentSpec[] result = new ComponentSpec[refs.length];
        for (int i = 0; i < refs.length; i++) {
            assert "rawObject".equals(queryResults[i].propertyName);
            // Each value is cast to VibPackageSpec. A value of any other type throws
            // ClassCastException, which this method does not catch.
            result[i] = (VibPackageSpec) queryResults[i].value;
        }

        return result;
      } else {
        return null;
      }
    }

    /**
    * Creates the default ValidationOptionsSpec to be passed to the back end when validation is done
    * @return The validation options
    */
   private static ImageProfileEngine.ValidationOptionsSpec getDefaultValidationOptions() {
     // All options keep their default values; none are set here.
     ImageProfileEngine.ValidationOptionsSpec result = new ImageProfileEngine.ValidationOptionsSpec();

     return result;
   }

  /**
   * Transforms an array of ImageProfileEngine.Problem objects into one ImageProfileValidationData object
   * that is then passed to the front end
   * @param problems The validation problems
   */
  private static ImageProfileValidationData transformValidationData(ImageProfileEngine.Problem[] problems) {
     ImageProfileValidationData result = new ImageProfileValidationData();

     // With no problems reported, the result is returned without the message arrays being set.
     if (problems == null) {
        return result;
     }

     // Collect all messages of the problems into separate arrays
     ArrayList<String> notBootable = new ArrayList<String>();
     ArrayList<String> packageDependencies = new ArrayList<String>();
     ArrayList<String> packageConflicts = new ArrayList<String>();
     ArrayList<String> packageObsoletions = new ArrayList<String>();
     ArrayList<String> acceptanceLevel = new ArrayList<String>();
     ArrayList<String> extensibilityRules = new ArrayList<String>();
     ArrayList<String> overlayProblems = new ArrayList<String>();

     for (ImageProfileEngine.Problem p : problems) {
     // The instanceof chain is first-match, so a problem is filed under one category only.
     // Problems of any kind not listed here are dropped from the result.
     if (p instanceof ImageProfileEngine.ProfileNotBootable) {
       notBootable.add(p.getMessage());
     } else if (p instanceof ImageProfileEngine.MissingDependency){
       packageDependencies.add(p.getMessage());
     } else if (p instanceof ImageProfileEngine.PackageConflicts){
       packageConflicts.add(p.getMessage());
     } else if (p instanceof ImageProfileEngine.PackageObsoleted){
       packageObsoletions.add(p.getMessage());
     } else if (p instanceof ImageProfileEngine.BadAcceptanceLevel){
       acceptanceLevel.add(p.getMessage());
     } else if (p instanceof ImageProfileEngine.ExtensibilityRuleViolation){
       extensibilityRules.add(p.getMessage());
     } else if (p instanceof ImageProfileEngine.FileConflicts) {
       overlayProblems.add(p.getMessage());
     }
  }

     // Set the collected data to the result
     result.notBootableMessages = notBootable.toArray(new String[0]);
     // toArray(new String[0]) gives an empty array, not null, for every category that had no
     // problems.
     result.dependenciesUnfulfilled = packageDependencies.toArray(new String[0]);
     result.packageConflicts = packageConflicts.toArray(new String[0]);
     result.packageObsoletions = packageObsoletions.toArray(new String[0]);
     result.acceptanceLevelProblems = acceptanceLevel.toArray(new String[0]);
     result.extensibilityProblems = extensibilityRules.toArray(new String[0]);
     result.overlayProblems = overlayProblems.toArray(new String[0]);

     return result;
  }

}

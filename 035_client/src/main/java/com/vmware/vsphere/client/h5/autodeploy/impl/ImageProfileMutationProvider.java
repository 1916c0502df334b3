/*
 * Carries out image profile changes through the Image Builder service of one vCenter: checking a
 * profile name, validating a set of VIBs, and creating, editing, moving, exporting and removing
 * profiles. Each public method resolves the vCenter GUID from a reference URI or spec and asks the
 * factory for that vCenter's service. It then calls the depot manager, the profile engine or the
 * image builder. Most faults are caught and stored in the returned ValidationResult or
 * OperationResult rather than thrown. The three constructImageProfile overloads share
 * retrieveVibs, which fetches VIB objects through the query executor and turns a failed query into
 * an IllegalStateException that their callers catch. Export blocks on the server task through the
 * task monitor.
 */
package com.vmware.vsphere.client.h5.autodeploy.impl;

import com.google.common.base.Preconditions;
import com.vmware.vim.binding.imagebuilder.DepotManager;
import com.vmware.vim.binding.imagebuilder.DepotSpec;
import com.vmware.vim.binding.imagebuilder.ImageBuilder;
import com.vmware.vim.binding.imagebuilder.ImageProfileEngine;
import com.vmware.vim.binding.imagebuilder.fault.DatabaseError;
import com.vmware.vim.binding.imagebuilder.fault.InvalidDepot;
import com.vmware.vim.binding.imagebuilder.fault.NotFound;
import com.vmware.vim.binding.imagebuilder.fault.ProfileAlreadyExists;
import com.vmware.vim.binding.imagebuilder.fault.ProfileReadOnly;
import com.vmware.vim.binding.imagebuilder.pkg.ComponentSpec;
import com.vmware.vim.binding.imagebuilder.pkg.ImageProfile;
import com.vmware.vim.binding.imagebuilder.pkg.VibPackageSpec;
import com.vmware.vim.binding.vim.TaskInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.mutation.OperationResult;
import com.vmware.vise.core.model.mutation.ValidationResult;
import com.vmware.vise.data.mutation.MutationProvider;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.util.QueryExecutor;
import com.vmware.vise.vim.tasks.TaskMonitor;
import com.vmware.vsphere.client.h5.autodeploy.ImageBuilderService;
import com.vmware.vsphere.client.h5.autodeploy.connection.impl.ImageBuilderServiceFactory;
import com.vmware.vsphere.client.h5.autodeploy.imageProfile.CreateImageProfileSpec;
import com.vmware.vsphere.client.h5.autodeploy.imageProfile.DeleteImageProfileSpec;
import com.vmware.vsphere.client.h5.autodeploy.imageProfile.EditImageProfileSpec;
import com.vmware.vsphere.client.h5.autodeploy.imageProfile.ExportImageProfileSpec;
import com.vmware.vsphere.client.h5.autodeploy.imageProfile.ImageProfileBuilder;
import com.vmware.vsphere.client.h5.autodeploy.imageProfile.ImageProfileNameValidateSpec;
import com.vmware.vsphere.client.h5.autodeploy.imageProfile.ImageProfileValidationData;
import com.vmware.vsphere.client.h5.autodeploy.imageProfile.ImageProfileVibValidationSpec;
import com.vmware.vsphere.client.h5.autodeploy.imageProfile.MoveProfileSpec;
import com.vmware.vsphere.client.h5.autodeploy.util.AutoDeployUtil;
import com.vmware.vsphere.client.h5.autodeploy.util.DepotReferenceUtil;
import com.vmware.vsphere.client.h5.autodeploy.util.ImageProfileReferenceUtil;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Provides mutation capabilities for ImageProfile objects.
 * It can create profiles, delete them and export them (as iso or depot).
 *
 */
public class ImageProfileMutationProvider implements MutationProvider {

   private final static Log _logger = LogFactory.getLog(ImageProfileMutationProvider.class);

   /**
    * Hands out the ImageBuilderService for a vCenter GUID; no service is kept in this class, so
    * every call looks it up again.
    */
   private final ImageBuilderServiceFactory _ibServiceFactory;
   /**
    * Reads "rawObject" properties: the current profile when editing, and the VIB packages in
    * retrieveVibs.
    */
   private final QueryExecutor _queryExecutor;
   /**
    * Used only by export, to wait for the ISO or bundle task to finish.
    */
   private final TaskMonitor _taskMonitor;

   /**
    * Problem types that appear in validation output. This list sets the order of the groups, and a
    * problem that matches none of these classes is dropped. Each class's simple name also forms
    * the key of its group title.
    */
   private static final List<Class<? extends ImageProfileEngine.Problem>> SUPPORTED_PROBLEM_CLASSES
      = Arrays.asList(
         ImageProfileEngine.ProfileNotBootable.class,
         ImageProfileEngine.MissingDependency.class,
         ImageProfileEngine.PackageConflicts.class,
         ImageProfileEngine.PackageObsoleted.class,
         ImageProfileEngine.BadAcceptanceLevel.class,
         ImageProfileEngine.ExtensibilityRuleViolation.class,
         ImageProfileEngine.FileConflicts.class,
         ImageProfileEngine.ProfileMissingComponents.class);

   public ImageProfileMutationProvider(ImageBuilderServiceFactory ibServiceFactory, QueryExecutor queryExecutor, TaskMonitor taskMonitor) {
      _ibServiceFactory = ibServiceFactory;
      _queryExecutor = queryExecutor;
      _taskMonitor = taskMonitor;
   }

   /**
    * Performs validation of image profile name and returns result
    * @param spec
    */
   public ValidationResult validate(ImageProfileNameValidateSpec spec) {
      ValidationResult result = new ValidationResult();

      String vcGuid = spec.vcRef.getServerGuid();
      ImageBuilderService ibService = _ibServiceFactory.getService(vcGuid);

      DepotManager.ImageProfileFilterSpec filterSpec = AutoDeployUtil.createEmptyImageProfileFilterSpec();
      filterSpec.matchName = new String[] { spec.name };

      // Only a null result marks the name as free; any returned array puts the name in use unless
      // the edit check below matches.
      ImageProfile[] nameSearchResult = ibService.getDepotManager().queryProfiles(filterSpec, true);
      if (nameSearchResult == null) {
         result.result = true;
      } else {
         result.result = false;
         // When editing, a match whose id equals the edited profile's id is the profile itself. So
         // keeping its current name passes: for example, editing profile X named "A" returns [X],
         // and the result is true.
         if (spec.editedProfileId != null) {
            // List the returned profiles; is there one with the same id - the one we are editing?
            // Then the name is available
            String profileGuid = ImageProfileReferenceUtil.getImageProfileId(spec.editedProfileId);
            for (ImageProfile ip : nameSearchResult) {
               if (ip.profileId.equals(profileGuid)) {
                  result.result = true;
                  return result;
               }
            }
         }
      }

      return result;
   }

   /**
    * Performs validation of image profile constructed from list of VIBs
    * @param spec
    */
   public ValidationResult validate(ImageProfileVibValidationSpec spec) {
      ValidationResult result = new ValidationResult();

      // If the VIBs cannot be fetched, the error is returned and nothing is validated.
      ImageProfile p;
      try {
         // A failed VIB lookup surfaces here as IllegalStateException and becomes the result's
         // error; no validation is attempted.
         p = constructImageProfile(spec);
      } catch (IllegalStateException e) {
         result.error = e;
         return result;
      }
      ImageProfileEngine ipe = _ibServiceFactory.getService(spec.vcRef.getServerGuid()).getImageProfileEngine();
      try {
         // The options spec is a new, unfilled object, so the engine runs with its own defaults.
         ImageProfileEngine.Problem[] issues = ipe.validate(p, getDefaultValidationOptions());
         result.result = transformValidationData(issues);
      } catch (NotFound e) {
         result.error = e;
      }

      // Exactly one of result and error is set. transformValidationData never returns null, so
      // only a NotFound leaves result null here. This is checked only when assertions are enabled.
      assert (result.result == null) ^ (result.error == null);
      return result;
   }

   /**
    * Create a new image profile
    * @param spec
    */
   public OperationResult add(CreateImageProfileSpec spec) {
      OperationResult result = new OperationResult();
      // The depot is set as the entity before any step, so failures also report it.
      result.entity = spec.depot;
      String vcGuid = DepotReferenceUtil.getVcGuid(spec.depot);
      ImageProfile profileToAdd;
      try {
         profileToAdd = constructImageProfile(spec);
      } catch (IllegalStateException e) {
         result.error = e;
         return result;
      }

      DepotManager dm = _ibServiceFactory.getService(vcGuid).getDepotManager();
      // Finds, by URL, the depot spec among those the depot manager knows, to name the target of
      // the new profile.
      DepotSpec targetDepotSpec = AutoDeployUtil.findDepotSpec(dm, DepotReferenceUtil.getDepotUrl(spec.depot));

      try {
         // The third argument is false here, while the edit path passes true for a profile that
         // already exists.
         ImageProfile addedProfile = dm.addProfile(profileToAdd, targetDepotSpec, false);
         // Builds the reference from the server-assigned id of the returned profile, not from the
         // spec, together with the depot index URL.
         result.result = ImageProfileReferenceUtil.createRef(vcGuid, targetDepotSpec.depotIndexUrl, addedProfile.profileId); 
      } catch (InvalidDepot | ProfileAlreadyExists | DatabaseError e) {
         result.error = e;
      }

      return result;
   }

   /**
    * Edit an existing image profile
    * @param spec
    */
   public OperationResult apply(URI imageProfile, EditImageProfileSpec spec) {
      OperationResult result = new OperationResult();
      result.entity = imageProfile;

      String vcGuid = ImageProfileReferenceUtil.getVcGuid(imageProfile);
      DepotManager dm = _ibServiceFactory.getService(vcGuid).getDepotManager();
      ImageProfile existingProfile;
      try {
         // Reads the stored profile first; if that fails, the error is returned before anything is
         // changed.
         existingProfile = (ImageProfile) _queryExecutor.getProperty(imageProfile, "rawObject");
      } catch (Exception e) {
         result.error = e;
         return result;
      }
      ImageProfile editedProfile;
      try {
         // The builder starts from the existing profile, and the spec's name, vendor, description,
         // acceptance level and VIBs are set over it.
         editedProfile = constructImageProfile(existingProfile, spec);
      } catch (IllegalStateException e) {
         result.error = e;
         // Edit failures report false together with the error, unlike add, which leaves the result
         // unset.
         result.result = false;
         return result;
      }
      // The profile's depot comes from its own reference, so the edited profile is written back to
      // the same depot.
      URI profileLocation = ImageProfileReferenceUtil.getDepotRef(imageProfile);
      assert profileLocation != null;
      DepotSpec depotSpec = AutoDeployUtil.findDepotSpec(dm, DepotReferenceUtil.getDepotUrl(profileLocation));
      try {
         dm.addProfile(editedProfile, depotSpec, true);
      } catch (InvalidDepot | ProfileAlreadyExists | DatabaseError e) {
         result.error = e;
         result.result = false;

         return result;
      }
      result.result = true;

      return result;
   }

   /**
    * Move an image profile to another depot
    * @param imageProfile
    * @param spec
    */
   public OperationResult apply(URI imageProfile, MoveProfileSpec spec) {
      OperationResult result = new OperationResult();

      String vcGuid = ImageProfileReferenceUtil.getVcGuid(imageProfile);
      // The id and original depot URL are read before the move, while the reference still
      // describes the old location.
      String profileId = ImageProfileReferenceUtil.getImageProfileId(imageProfile);
      String originalDepotUrl = ImageProfileReferenceUtil.getDepotUrl(imageProfile);

      DepotManager dm = _ibServiceFactory.getService(vcGuid).getDepotManager();
      DepotSpec newDepot = AutoDeployUtil.findDepotSpec(dm, DepotReferenceUtil.getDepotUrl(spec.targetDepot));

      try {
         dm.moveImageProfile(profileId, newDepot);
      } catch (InvalidDepot | ProfileReadOnly | NotFound e) {
         // On failure the entity is the unchanged profile reference and the result is null.
         result.entity = imageProfile;
         result.error = e;
         result.result = null;
         return result;
      }

      // On success the entity is the old depot and the result is the moved profile. For example,
      // profile P moved from D1 to D2 gives entity ref(vc, D1) and result ref(vc, D2's index URL,
      // P).
      result.entity = DepotReferenceUtil.createRef(vcGuid, originalDepotUrl);
      result.result = ImageProfileReferenceUtil.createRef(vcGuid, newDepot.depotIndexUrl, profileId);

      return result;
   }

   /**
    * Export (create an iso image or a depot)
    * @param imageProfile
    * @param spec
    */
   public OperationResult apply(URI imageProfile, ExportImageProfileSpec spec) {
      OperationResult result = new OperationResult();
      // A missing export type fails at once with NullPointerException, before any service call.
      Preconditions.checkNotNull(spec.exportedImageType);

      ImageBuilderService ibs = _ibServiceFactory.getService(ImageProfileReferenceUtil.getVcGuid(imageProfile));

      DepotManager dm = ibs.getDepotManager();
      DepotManager.ImageProfileFilterSpec filterSpec = AutoDeployUtil.createEmptyImageProfileFilterSpec();
      filterSpec.matchGuid = new String[] { ImageProfileReferenceUtil.getImageProfileId(imageProfile) };
      ImageProfile profile;
      try {
         // Looks the profile up by GUID and takes the first match. A null or empty answer throws
         // here, and that exception is returned as the error.
         profile = dm.queryProfiles(filterSpec, /* force */ false)[0];
      } catch (Exception e) {
         result.error = e;
         return result;
      }

      try {
         // Stays null when the type is neither ISO nor ZIP; then no export runs and the result has
         // neither value nor error.
         ManagedObjectReference task = null;
         if (spec.exportedImageType == ExportImageProfileSpec.ImageType.ISO) {
            ImageBuilder ib = ibs.getImageBuilder();

            ImageBuilder.IsoCustomisationSpec isoSpec = new ImageBuilder.IsoCustomisationSpec();
            isoSpec.force = false;
            // The spec's skip flags map onto the ISO options, while force is always off.
            isoSpec.noinstaller = spec.skipInstaller;
            isoSpec.noacceptancecheck = spec.skipAcceptanceCheck;

            task = ib.createIso(profile, isoSpec);
         } else if (spec.exportedImageType == ExportImageProfileSpec.ImageType.ZIP) {
            ImageProfileEngine ipe = ibs.getImageProfileEngine();

            ImageProfileEngine.BundleExportCustomisationSpec bundleSpec = new ImageProfileEngine.BundleExportCustomisationSpec();
            bundleSpec.force = false;
            // Bundle export has no installer option, so only the acceptance-check flag is passed
            // on.
            bundleSpec.noacceptancecheck = spec.skipAcceptanceCheck;

            task = ipe.exportProfile(profile, bundleSpec);
         }

         // Wait for the export task to finish and return its result
         if (task != null) {
            // Blocks the calling thread until the server task ends.
            TaskInfo taskInfo = _taskMonitor.monitorTask(task);
            // A task error wins. On success only a String result is copied, so any other result
            // type, or a state other than success, leaves the result null.
            if (taskInfo.error != null) {
               result.error = taskInfo.error;
            } else if (TaskInfo.State.success.equals(taskInfo.state)) {
               if (taskInfo.result instanceof String) {
                  result.result = (String) taskInfo.result;
               }
            }
         }
      } catch (Exception e) {
         // Covers faults raised while starting the task or while monitoring it.
         result.error = e;
      }

      return result;
   }

   /**
    * Remove an image profile from a depot
    * @param imageProfile reference to the profile to remove
    * @param spec
    */
   public OperationResult remove(URI imageProfile, DeleteImageProfileSpec spec) {
      OperationResult result = new OperationResult();
      result.entity = imageProfile;

      String vcGuid = ImageProfileReferenceUtil.getVcGuid(imageProfile);

      DepotManager dm = _ibServiceFactory.getService(vcGuid).getDepotManager();
      try {
         // Removes by profile id alone; NotFound or ProfileReadOnly give false together with the
         // error.
         dm.removeProfile(ImageProfileReferenceUtil.getImageProfileId(imageProfile));
         result.result = true;
      } catch (NotFound | ProfileReadOnly e) {
         result.result = false;
         result.error = e;
      }

      return result;
   }
   /**
    * Construct ImageProfile object out of list of Vib package references
    */
   private ImageProfile constructImageProfile(ImageProfileVibValidationSpec s) {
      // Validation needs only the acceptance level and the VIBs, so the name, vendor and
      // description are left unset.
      ComponentSpec[] vibList = retrieveVibs(s.vibList);
      ImageProfileBuilder builder = new ImageProfileBuilder();
      builder
         .acceptanceLevel(s.profileAcceptanceLevel.name())
         .vibList(vibList);
   
      return builder.build();
   }

   private ImageProfile constructImageProfile(CreateImageProfileSpec s) {
      ImageProfileBuilder builder = new ImageProfileBuilder();
      // If retrieveVibs returns null on a count mismatch, null is passed on as the vib list.
      ComponentSpec[] vibList = retrieveVibs(s.vibList);
      builder
         .name(s.name)
         .vendor(s.vendor)
         .description(s.description)
         .acceptanceLevel(s.acceptanceLevel.name())
         .vibList(vibList);

      return builder.build();
   }

   private ImageProfile constructImageProfile(ImageProfile existingProfile, EditImageProfileSpec s) {
      // The builder is seeded from the stored profile, and the edited fields follow.
      ImageProfileBuilder builder = new ImageProfileBuilder(existingProfile);
      ComponentSpec[] vibList = retrieveVibs(s.vibList);
      builder
         .name(s.name)
         .vendor(s.vendor)
         .description(s.description)
         .acceptanceLevel(s.acceptanceLevel.name())
         .vibList(vibList);

      return builder.build();
   }

   /**
    * Fetches the raw VIB objects for all refs in one query.
    */
   private ComponentSpec[] retrieveVibs(URI[] refs) {
      PropertyValue[] queryResults = null;
      try {
         // Any query failure is logged and rethrown as IllegalStateException, the only exception
         // the constructImageProfile callers catch.
         queryResults = _queryExecutor.getProperty(refs, "rawObject");
      } catch (Exception e) {
         ImageProfileMutationProvider._logger.error("Unable to retrieve software packages", e);
         throw new IllegalStateException("Unable to retrieve software packages", e);
      }

      // A null query result or a count mismatch yields null rather than a partial array. Callers then
      // pass null on as the vib list.
      if ((queryResults == null) || (queryResults.length != refs.length)) {
         return null;
      }

      // Entries are copied by position, so entry i is taken as the package for refs[i].
      ComponentSpec[] result = new ComponentSpec[refs.length];
      for (int i = 0; i < refs.length; i++) {
         assert "rawObject".equals(queryResults[i].propertyName);
         // The cast expects a VibPackageSpec; any other value type throws ClassCastException.
         result[i] = (VibPackageSpec) queryResults[i].value;
      }

      return result;
   }

   private static ImageProfileEngine.ValidationOptionsSpec getDefaultValidationOptions() {
      // A new spec with no fields set; it is built on each call.
      ImageProfileEngine.ValidationOptionsSpec result = new ImageProfileEngine.ValidationOptionsSpec();
      return result;
   }

   private static ImageProfileValidationData transformValidationData(ImageProfileEngine.Problem[] problems) {
      // A null problem array yields data with no groups and no validation error.
      ImageProfileValidationData result = new ImageProfileValidationData();
      if (problems == null) {
         return result;
      }

      Map<Class<? extends ImageProfileEngine.Problem>, List<String>> problemsByClass = new HashMap<>();
      for (ImageProfileEngine.Problem p : problems) {
         // The loop does not stop at the first match, so a problem that is an instance of several
         // supported classes is listed in each of their groups.
         for (Class<? extends ImageProfileEngine.Problem> problemClass : SUPPORTED_PROBLEM_CLASSES) {
            if (problemClass.isInstance(p)) {
               if (!problemsByClass.containsKey(problemClass)) {
                  problemsByClass.put(problemClass, new ArrayList<String>());
               }
               problemsByClass.get(problemClass).add(p.getMessage());
            }
         }
      }

      List<ImageProfileValidationData.ProblemGroup> problemGroups = new ArrayList<>();
      // Walks the fixed list rather than the map, so group order is stable. For example,
      // [MissingDependency m1, ProfileNotBootable b1, MissingDependency m2] gives
      // ProfileNotBootable [b1] first, then MissingDependency [m1, m2].
      for (Class<? extends ImageProfileEngine.Problem> problemClass : SUPPORTED_PROBLEM_CLASSES) {
         if (problemsByClass.containsKey(problemClass)) {
            ImageProfileValidationData.ProblemGroup problemGroup = createProblemGroup(problemClass, problemsByClass.get(problemClass));
            // Only a ProfileNotBootable group sets the overall error message and marks its group
            // as containing errors; other groups keep the default flag.
            if (ImageProfileEngine.ProfileNotBootable.class.equals(problemClass)) {
               result.validationError = AutoDeployUtil
                  .getLocalizedString("createImageProfile.validation.noBootableImageError");
               problemGroup.containsErrors = true;
            }

            problemGroups.add(problemGroup);
         }
      }

      result.problemGroups = problemGroups.toArray(new ImageProfileValidationData.ProblemGroup[problemGroups.size()]);
      return result;
   }

   private static ImageProfileValidationData.ProblemGroup createProblemGroup(Class<? extends ImageProfileEngine.Problem> problemClass, List<String> problems) {
      ImageProfileValidationData.ProblemGroup group = new ImageProfileValidationData.ProblemGroup();
      // The title key is "problemGroup." followed by the class's simple name, for example
      // "problemGroup.MissingDependency".
      group.groupTitle = AutoDeployUtil
         .getLocalizedString("problemGroup."
            + problemClass.getSimpleName());
      group.problems = problems.toArray(new String[problems.size()]);
      return group;
   }
}

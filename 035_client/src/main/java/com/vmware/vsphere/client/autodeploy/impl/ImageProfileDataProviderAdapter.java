/*
 * Answers data queries for image profiles held in Image Builder depots, using the DepotManager of
 * the vCenter named in each reference. It accepts two kinds of constraints: a depot related
 * through the "imageProfiles" relation, or a direct image profile reference. Either way it yields
 * ImageProfileInfo objects, each pairing a profile with the depot reference it came from.
 * retrieveBaseProperties and sourceObjectToReference then consume those objects, reading profile
 * fields or deriving the vCenter GUID, depot URL and VIB references from the carried depot
 * reference.
 */
package com.vmware.vsphere.client.autodeploy.impl;

import com.google.common.collect.Sets;
import com.vmware.vim.binding.imagebuilder.DepotManager;
import com.vmware.vim.binding.imagebuilder.fault.NotFound;
import com.vmware.vim.binding.imagebuilder.pkg.ImageProfile;
import com.vmware.vim.binding.imagebuilder.pkg.VibPackageSpec;
import com.vmware.vise.data.Constraint;
import com.vmware.vise.data.query.ObjectIdentityConstraint;
import com.vmware.vise.data.query.ObjectReferenceService;
import com.vmware.vise.data.query.RelationalConstraint;
import com.vmware.vise.data.query.type;
import com.vmware.vise.data.query.util.QueryExecutor;
import com.vmware.vsphere.client.autodeploy.ImageBuilderService;
import com.vmware.vsphere.client.autodeploy.connection.impl.ImageBuilderServiceFactory;
import com.vmware.vsphere.client.autodeploy.util.AutoDeployUtil;
import com.vmware.vsphere.client.autodeploy.util.CommonReferenceUtil;
import com.vmware.vsphere.client.autodeploy.util.DepotReferenceUtil;
import com.vmware.vsphere.client.autodeploy.util.ImageProfileReferenceUtil;
import com.vmware.vsphere.client.h5.autodeploy.impl.RelatedProperty;
import com.vmware.vsphere.client.h5.autodeploy.util.VibPackageReferenceUtil;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Encapsulates the logic for querying image profiles through the ImageBuilderService.
 */
@type("imagebuilder:ImageProfile")
public class ImageProfileDataProviderAdapter extends AdDataProviderAdapterBase {
   /**
    * Each constant is both a member of the set from initBaseProperties and a case label in
    * retrieveBaseProperties, so a name must be changed in both roles at once.
    */
   final public static String   NAME_PROPERTY            = "name";
   final public static String   ACCEPTANCE_LEVEL_PROPERTY = "acceptanceLevel";
   final public static String   VENDOR_PROPERTY          = "vendor";
   final public static String   LAST_MODIFIED_PROPERTY   = "lastModified";
   final public static String   DESCRIPTION_PROPERY      = "description";
   final public static String   VIB_LIST_PROPERTY        = "vibList";

   /**
    * Not stored on the profile; retrieveBaseProperties computes it as the negation of the
    * profile's read_only flag.
    */
   final public static String   IS_EDITABLE_PROPERTY     = "isEditable";
   /**
    * Also serves as the source property for the related "grantedPrivileges" property registered in
    * initRelatedProperties.
    */
   final public static String   VC_REF                   = "vcRef";

   final public static String   DEPOT_REF                = "depotRef";
   /**
    * Returns the whole ImageProfile object rather than one of its fields.
    */
   final public static String   RAW_OBJECT_PROPERY       = "rawObject";

   final private static Log     _logger                  =
                                                              LogFactory.getLog(ImageProfileDataProviderAdapter.class);

   final private QueryExecutor            _queryExecutor;
   /**
    * Looked up by vCenter GUID on every query, and again per profile whenever vibList is
    * requested.
    */
   final private ImageBuilderServiceFactory _imageBuilderServiceFactory;
   final private ObjectReferenceService _objectReferenceService;

   @Override
   protected ImageProfileInfo[] getEmptyResult() {
      // A typed empty array keeps results consistent with retrieveBaseProperties, which casts its
      // input to ImageProfileInfo[].
      return new ImageProfileInfo[0];
   }

   /**
    * Determines whether the adapter should handle the provided constraint.
    */
   private static boolean shouldHandleConstraintForType(Constraint c) {
      // A constraint with no target type is treated as applying to this adapter; the type
      // comparison ignores case.
      return c.targetType == null || c.targetType.equalsIgnoreCase("imagebuilder:ImageProfile");
   }

   /**
    * Creates a object reference pointing to the image profile in the given depot.
    */
   private static URI createImageProfileRef(URI depotRef, ImageProfile imageProfile) {
      // The resulting reference carries vCenter GUID, depot URL and profile id, which is
      // everything filterObjects(ObjectIdentityConstraint) needs to find the profile again.
      String vcGuid = DepotReferenceUtil.getVcGuid(depotRef);
      String depotUrl = DepotReferenceUtil.getDepotUrl(depotRef);
      String imageProfileId = imageProfile.profileId;
      return ImageProfileReferenceUtil.createRef(vcGuid,
                                                 depotUrl,
                                                 imageProfileId);
   }

   public ImageProfileDataProviderAdapter(QueryExecutor queryExecutor,
                                          ImageBuilderServiceFactory imageBuilderServiceFactory,
                                          ObjectReferenceService objectReferenceService) {
      super(queryExecutor);
      _queryExecutor = queryExecutor;
      _imageBuilderServiceFactory = imageBuilderServiceFactory;
      _objectReferenceService = objectReferenceService;
   }

   @Override
   protected Set<String> initBaseProperties() {
      return Sets.newHashSet(NAME_PROPERTY,
                             ACCEPTANCE_LEVEL_PROPERTY,
                             VENDOR_PROPERTY,
                             LAST_MODIFIED_PROPERTY,
                             DESCRIPTION_PROPERY,
                             VIB_LIST_PROPERTY,
                             IS_EDITABLE_PROPERTY,
                             VC_REF,
                             DEPOT_REF,
                             RAW_OBJECT_PROPERY);
   }

   @Override
   protected Map<String, DerivedProperty> initDerivedProperties() {
      // No derived properties are defined, so the map stays empty.
      HashMap<String, DerivedProperty> result = new HashMap<String, DerivedProperty>();
      return result;
   }

   @Override
   protected Map<String, RelatedProperty> initRelatedProperties() {
      HashMap<String, RelatedProperty> result = new HashMap<String, RelatedProperty>();
      // grantedPrivileges is resolved through the vcRef property, that is against the vCenter
      // object rather than the profile itself.
      result.put("grantedPrivileges", new RelatedProperty("grantedPrivileges", VC_REF));
      return result;
   }

   @Override
   protected Object[] filterObjects(RelationalConstraint c) {
      if (!shouldHandleConstraintForType(c)) {
         return getEmptyResult();
      }
      // Only the "imageProfiles" relation is served; any other relation, or one not keyed by a
      // depot identity constraint, yields an empty result.
      if ("imageProfiles".equals(c.relation)) {
         if (!(c.constraintOnRelatedObject instanceof ObjectIdentityConstraint)) {
            return getEmptyResult();
         }
         ObjectIdentityConstraint oic = (ObjectIdentityConstraint) c.constraintOnRelatedObject;
         if (!isDepotRef(oic.target)) {
            return getEmptyResult();
         }

         // The cast is safe only because isDepotRef accepted the target just above.
         final URI depotRef = (URI) oic.target;
         final String vcGuid = DepotReferenceUtil.getVcGuid(depotRef);
         final String depotUrl = DepotReferenceUtil.getDepotUrl(depotRef);
         final ImageBuilderService imageBuilderService =
                  _imageBuilderServiceFactory.getService(vcGuid);
         final DepotManager depotManager = imageBuilderService.getDepotManager();
         final DepotManager.ImageProfileFilterSpec imageProfileFilterSpec =
                  AutoDeployUtil.createEmptyImageProfileFilterSpec();
         // Restricts the query to profiles of this single depot.
         imageProfileFilterSpec.matchDepotUrl =
                  new String[] {depotUrl};
         final ImageProfile[] imageProfiles =
                  depotManager.queryProfiles(imageProfileFilterSpec, true);
         // A null answer from the depot manager is treated as no profiles.
         if (imageProfiles == null) {
            return getEmptyResult();
         }

         final ImageProfileInfo[] result = new ImageProfileInfo[imageProfiles.length];
         for (int i=0; i < imageProfiles.length; i++) {
            // Every profile is tagged with the same depot reference it was queried through, so
            // later property and reference lookups can recover its vCenter and depot.
            result[i] = new ImageProfileInfo(depotRef, imageProfiles[i]);
         }
         return result;
      }
      return getEmptyResult();
   }

   @Override
   protected Object[] filterObjects(ObjectIdentityConstraint c) {
      if (!shouldHandleConstraintForType(c)) {
         return getEmptyResult();
      }

      // The reference type check must come before the URI cast below.
      if (!isImageProfileRef(c.target)) {
         return getEmptyResult();
      }

      URI imageProfileRef = (URI) c.target;
      // The profile reference is decomposed into the same parts createImageProfileRef put into it.
      final URI depotRef = ImageProfileReferenceUtil.getDepotRef(imageProfileRef);
      final String vcGuid = ImageProfileReferenceUtil.getVcGuid(imageProfileRef);
      final String depotUrl = ImageProfileReferenceUtil.getDepotUrl(imageProfileRef);
      final String targetImageProfileId = ImageProfileReferenceUtil.getImageProfileId(imageProfileRef);

      final ImageBuilderService imageBuilderService =
               _imageBuilderServiceFactory.getService(vcGuid);
      final DepotManager depotManager = imageBuilderService.getDepotManager();

      // Queries all profiles of the depot and picks the one with the requested id.
      final DepotManager.ImageProfileFilterSpec imageProfileFilterSpec =
               AutoDeployUtil.createEmptyImageProfileFilterSpec();
      imageProfileFilterSpec.matchDepotUrl =
               new String[] {depotUrl};
      final ImageProfile[] imageProfiles =
               depotManager.queryProfiles(imageProfileFilterSpec, true);

      // A linear scan returns at most one element: the first profile whose id matches. With no
      // match, or a null answer, the result is empty.
      if (imageProfiles != null) {
         for (int i=0; i < imageProfiles.length; i++) {
            final ImageProfile imageProfile = imageProfiles[i];
            if (imageProfile.profileId.equals(targetImageProfileId)) {
               return new ImageProfileInfo[] {
                        new ImageProfileInfo(depotRef, imageProfile)
               };
            }
         }
      }

      return getEmptyResult();
   }

   @Override
   protected Map<String, Object[]> retrieveBaseProperties(Set<String> basePropertyNames,
            Object[] sourceObjectRefs) {
      assert sourceObjectRefs instanceof ImageProfileInfo[];
      final ImageProfileInfo[] imageProfileInfos = (ImageProfileInfo[]) (ImageProfileInfo[]) sourceObjectRefs;

      final Map<String, Object[]> valuesByProperty = new HashMap<String, Object[]>();
      // Each requested property gets an array aligned by index with the source objects. For
      // example, 3 profiles and the properties {name, vendor} give two arrays of length 3.
      for (String basePropertyName : basePropertyNames) {
         final Object[] values = new Object[imageProfileInfos.length];
         for (int i=0; i < imageProfileInfos.length; i++) {
            final ImageProfileInfo imageProfileInfo = imageProfileInfos[i];
            final ImageProfile imageProfile = imageProfileInfo.imageProfile;
            switch (basePropertyName) {
               case NAME_PROPERTY:
                  values[i] = imageProfile.name;
                  break;
               case ACCEPTANCE_LEVEL_PROPERTY:
                  values[i] = imageProfile.acceptanceLevel;
                  break;
               case VENDOR_PROPERTY:
                  values[i] = imageProfile.vendor;
                  break;
               case LAST_MODIFIED_PROPERTY:
                  values[i] = imageProfile.whenLastModified;
                  break;
               case DESCRIPTION_PROPERY:
                  values[i] = imageProfile.description;
                  break;
               case VIB_LIST_PROPERTY:
                  // The vCenter GUID comes from the carried depot reference, because the
                  // ImageProfile itself does not hold it.
                  String vcGuid = DepotReferenceUtil.getVcGuid(imageProfileInfo.depotRef);
                  // This issues one remote package query per profile, so requesting vibList costs
                  // one call for each result row.
                  values[i] = getReferencesToVibs(imageProfile, vcGuid);
                  break;
               case IS_EDITABLE_PROPERTY:
                  // Editable is simply the inverse of read_only.
                  values[i] = !imageProfile.read_only;
                  break;
               case RAW_OBJECT_PROPERY:
                  values[i] = imageProfile;
                  break;
               case VC_REF:
                  values[i] = DepotReferenceUtil.getVcRef(imageProfileInfo.depotRef);
                  break;
               case DEPOT_REF:
                  values[i] = imageProfileInfo.depotRef;
                  break;
               default:
                  // Unknown names are only logged; their array of null entries is still put into
                  // the result map.
                  _logger.warn("Unknown ImageProfile property: " + basePropertyName);
            }
         }
         valuesByProperty.put(basePropertyName, values);
      }

      return valuesByProperty;
   }

   @Override
   protected Object sourceObjectToReference(Object sourceObject) {
      assert sourceObject instanceof ImageProfileInfo;
      final ImageProfileInfo imageProfileInfo = (ImageProfileInfo) sourceObject;
      // Rebuilds the same URI form that filterObjects(ObjectIdentityConstraint) parses.
      return createImageProfileRef(imageProfileInfo.depotRef,
                                   imageProfileInfo.imageProfile);
   }

   /**
    * Returns a list of references to the vibs the image profile contains.
    */
   private URI[] getReferencesToVibs(ImageProfile profile, String vcGuid) {
      // Each call fetches the vCenter's service afresh from the factory.
      final DepotManager dm =
               _imageBuilderServiceFactory.getService(vcGuid).getDepotManager();
      final DepotManager.VibPackageFilterSpec filterSpec =
               VibPackageDataProviderAdapter.createEmptyVibPackageFilterSpec();
      // Filters packages to those belonging to this profile's id.
      filterSpec.matchImageProfile = new String[] {profile.profileId};

      final VibPackageSpec[] vibs;
      try {
         vibs = dm.queryPackages(filterSpec);
      } catch (NotFound e) {
         // NotFound is wrapped in an unchecked exception, so one failing profile aborts the whole
         // property retrieval.
         throw new RuntimeException("Error while querying packages", e);
      }

      final URI[] result = new URI[vibs.length];
      for (int i=0; i < vibs.length; i++) {
         // VIB references are built from the vCenter GUID and the package Guid only; the depot is
         // not part of them.
         result[i] = VibPackageReferenceUtil.createRef(vcGuid, vibs[i].Guid);
      }
      return result;
   }

   /**
    * @return true if the provided object is reference to a depot.
    */
   private boolean isDepotRef(Object object) {
      // The type check is delegated to CommonReferenceUtil together with the reference service.
      return CommonReferenceUtil.isReferenceOfType(object, "imagebuilder:Depot",
               _objectReferenceService);
   }

   /**
    * @return true if the provided object is reference to a image profile.
    */
   private boolean isImageProfileRef(Object object) {
      return CommonReferenceUtil.isReferenceOfType(object, "imagebuilder:ImageProfile",
         _objectReferenceService);
   }

   /**
    * Tracks a depot ref and an image profile together.
    */
   private static class ImageProfileInfo {
      /**
       * Both parts are required; equals and hashCode dereference them without null checks.
       */
      ImageProfileInfo(URI depotRef, ImageProfile imageProfile) {
         this.depotRef = depotRef;
         this.imageProfile = imageProfile;
      }

      final URI depotRef;
      final ImageProfile imageProfile;

      @Override
      public boolean equals(Object other) {
         if (this == other)
            return true;
         if (other == null || getClass() != other.getClass())
            return false;
         ImageProfileInfo o = (ImageProfileInfo) other;
         // Identity is the depot reference plus profile id, so two infos for the same profile in
         // the same depot are equal even if other profile fields differ.
         return depotRef.equals(o.depotRef) &&
                  imageProfile.profileId.equals(o.imageProfile.profileId);
      }

      @Override
      public int hashCode() {
         // Uses the same two components as equals, which keeps hashing consistent with equality.
         return 17 * depotRef.hashCode() + 31 * imageProfile.profileId.hashCode();
      }
   }
}

/*
 * Exposes image builder image profiles to the query framework as objects of type
 * "imagebuilder:ImageProfile", on top of the shared adapter base class. The two filterObjects
 * overloads turn constraints into ImageProfileInfo pairs, each holding a depot reference and a
 * profile. retrieveBaseProperties then reads property values from those pairs, and
 * sourceObjectToReference turns each pair back into a profile URI. Each depot manager lookup uses
 * the service the factory returns for the vCenter GUID carried in a reference. The vibList
 * property issues one extra package query per profile.
 */
package com.vmware.vsphere.client.h5.autodeploy.impl;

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
import com.vmware.vise.util.i18n.ResourceUtil;
import com.vmware.vsphere.client.h5.autodeploy.ImageBuilderService;
import com.vmware.vsphere.client.h5.autodeploy.connection.impl.ImageBuilderServiceFactory;
import com.vmware.vsphere.client.h5.autodeploy.util.AutoDeployUtil;
import com.vmware.vsphere.client.h5.autodeploy.util.CommonReferenceUtil;
import com.vmware.vsphere.client.h5.autodeploy.util.DepotReferenceUtil;
import com.vmware.vsphere.client.h5.autodeploy.util.ImageProfileReferenceUtil;
import com.vmware.vsphere.client.h5.autodeploy.util.VibPackageReferenceUtil;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Objects of this type are held internally as ImageProfileInfo pairs, so the depot a profile came
 * from stays known for building references and for the vcRef and depotRef values.
 */
@type("imagebuilder:ImageProfile")
public class ImageProfileDataProviderAdapter extends AdDataProviderAdapterBase {
   // properties
   public static final String NAME_PROPERTY = "name";
   /**
    * Each of these names is listed in initBaseProperties and has a matching case in
    * retrieveBaseProperties; a new property needs both.
    */
   public static final String ACCEPTANCE_LEVEL_PROPERTY = "acceptanceLevel";
   public static final String VENDOR_PROPERTY = "vendor";
   public static final String LAST_MODIFIED_PROPERTY = "lastModified";
   public static final String DESCRIPTION_PROPERY = "description";
   public static final String VIB_LIST_PROPERTY = "vibList";
   public static final String IS_EDITABLE_PROPERTY = "isEditable";
   /**
    * Besides being a base property, this name is the source through which the related
    * "grantedPrivileges" property is resolved.
    */
   public static final String VC_REF = "vcRef";
   public static final String DEPOT_REF = "depotRef";
   public static final String RAW_OBJECT_PROPERY = "rawObject";

   @Override
   protected ImageProfileInfo[] getEmptyResult() {
      // Typed as ImageProfileInfo[] to match the arrays both filter methods build, so results have
      // one array type on every path.
      return new ImageProfileInfo[0];
   }

   private static boolean shouldHandleConstraintForType(Constraint c) {
      // A constraint without a target type counts as addressed to this adapter; the comparison
      // ignores case.
      return c.targetType == null || c.targetType.equalsIgnoreCase("imagebuilder:ImageProfile");
   }

   /**
    * Builds the profile URI from the depot reference's vCenter GUID and depot URL plus the profile
    * id; filterObjects(ObjectIdentityConstraint) parses these same three parts back out.
    */
   private static URI createImageProfileRef(URI depotRef, ImageProfile imageProfile) {
      String vcGuid = DepotReferenceUtil.getVcGuid(depotRef);
      String depotUrl = DepotReferenceUtil.getDepotUrl(depotRef);
      String imageProfileId = imageProfile.profileId;
      return ImageProfileReferenceUtil.createRef(vcGuid, depotUrl, imageProfileId);
   }


   public ImageProfileDataProviderAdapter(QueryExecutor queryExecutor,
         ImageBuilderServiceFactory imageBuilderServiceFactory,
         ObjectReferenceService objectReferenceService ) {
      // The query executor goes to the base class and is also kept in a field here.
      super(queryExecutor);
      _queryExecutor = queryExecutor;
      _imageBuilderServiceFactory = imageBuilderServiceFactory;
      _objectReferenceService = objectReferenceService;
   }

   @Override
   protected Set<String> initBaseProperties() {
      return Sets.newHashSet(NAME_PROPERTY, ACCEPTANCE_LEVEL_PROPERTY, VENDOR_PROPERTY, LAST_MODIFIED_PROPERTY,
            DESCRIPTION_PROPERY, VIB_LIST_PROPERTY, IS_EDITABLE_PROPERTY, VC_REF, DEPOT_REF, RAW_OBJECT_PROPERY);
   }

   @Override
   protected Map<String, DerivedProperty> initDerivedProperties() {
      // No derived properties are defined, so an empty map is returned.
      Map<String, DerivedProperty> result = new HashMap<String, DerivedProperty>();

      return result;
   }

   @Override
   protected Map<String, RelatedProperty> initRelatedProperties() {
      Map<String, RelatedProperty> result = new HashMap<String, RelatedProperty>();
      // The value of vcRef, the vCenter reference taken from the profile's depot, is used to
      // resolve grantedPrivileges.
      result.put("grantedPrivileges", new RelatedProperty(
            "grantedPrivileges", VC_REF));
      return result;
   }

   @Override
   protected Object[] filterObjects(RelationalConstraint c, Map<String, Object> requestContext) {
      if (!shouldHandleConstraintForType(c)) {
         return getEmptyResult();
      }

      // Handle imageProfiles
      if ("imageProfiles".equals(c.relation)) {
         // Only a relation to a single identified object is supported; other nested constraint
         // kinds, and targets that are not depot references, yield an empty result.
         if (!(c.constraintOnRelatedObject instanceof ObjectIdentityConstraint)) {
            return getEmptyResult();
         }

         ObjectIdentityConstraint oic = (ObjectIdentityConstraint) c.constraintOnRelatedObject;
         if (!isDepotRef(oic.target)) {
            return getEmptyResult();
         }

         URI depotRef = (URI) oic.target;
         String vcGuid = DepotReferenceUtil.getVcGuid(depotRef);
         String depotUrl = DepotReferenceUtil.getDepotUrl(depotRef);

         // The service is picked per vCenter, using the GUID encoded in the depot reference.
         ImageBuilderService imageBuilderService = _imageBuilderServiceFactory
               .getService(vcGuid);

         DepotManager depotManager = imageBuilderService.getDepotManager();
         DepotManager.ImageProfileFilterSpec imageProfileFilterSpec = AutoDeployUtil
               .createEmptyImageProfileFilterSpec();
         // The filter is narrowed to the one depot URL, so only that depot's profiles come back.
         imageProfileFilterSpec.matchDepotUrl = new String[] {depotUrl};

         ImageProfile[] imageProfiles = depotManager.queryProfiles(imageProfileFilterSpec, true);
         // A null answer from the depot manager is treated as no profiles.
         if (imageProfiles == null) {
            return getEmptyResult();
         }

         // Every profile is paired with the same depot reference, so references and vcRef/depotRef
         // values later derive from it.
         ImageProfileInfo result[] = new ImageProfileInfo[imageProfiles.length];
         for (int i = 0; i < imageProfiles.length; ++i) {
            result[i] = new ImageProfileInfo(depotRef, imageProfiles[i]);
         }
         return result;
      }

      // Unknown relation
      return getEmptyResult();
   }


   @Override
   protected Object[] filterObjects(ObjectIdentityConstraint c, Map<String, Object> requestContext) {
      if (!shouldHandleConstraintForType(c)) {
         return getEmptyResult();
      }

      // Handle image profile references
      if (!isImageProfileRef(c.target)) {
         return getEmptyResult();
      }

      // The cast depends on isImageProfileRef having accepted the target just above.
      URI imageProfileRef = (URI) c.target;
      // The depot reference, vCenter GUID, depot URL and profile id are all parsed from the one
      // profile reference.
      URI depotRef = ImageProfileReferenceUtil.getDepotRef(imageProfileRef);
      String vcGuid = ImageProfileReferenceUtil.getVcGuid(imageProfileRef);
      String depotUrl = ImageProfileReferenceUtil.getDepotUrl(imageProfileRef);
      String targetImageProfileId = ImageProfileReferenceUtil.getImageProfileId(imageProfileRef);

      ImageBuilderService imageBuilderService = _imageBuilderServiceFactory.getService(vcGuid);
      DepotManager depotManager = imageBuilderService.getDepotManager();

      // Query all profiles of the depot and pick the matching id here
      DepotManager.ImageProfileFilterSpec imageProfileFilterSpec = AutoDeployUtil
            .createEmptyImageProfileFilterSpec();
      imageProfileFilterSpec.matchDepotUrl = new String[] {depotUrl};
      // The profile is found by scanning all profiles of its depot. The first one whose profileId
      // equals the target is returned in a one-element array; a null list or no match gives an
      // empty result.
      ImageProfile[] imageProfiles = depotManager.queryProfiles(imageProfileFilterSpec, true);
      if (imageProfiles != null) {
         for (int i = 0; i < imageProfiles.length; ++i) {
            ImageProfile imageProfile = imageProfiles[i];
            if (imageProfile.profileId.equals(targetImageProfileId)) {
               return new ImageProfileInfo[] {new ImageProfileInfo(depotRef, imageProfile)};
            }
         }
      }
      return getEmptyResult();
   }

   @Override
   protected Map<String, Object[]> retrieveBaseProperties(Set<String> basePropertyNames,
         Object[] sourceObjectRefs, Map<String, Object> requestContext) {
      // The assert runs only when assertions are enabled; otherwise a wrong array type fails at
      // the cast below with ClassCastException.
      assert (sourceObjectRefs instanceof ImageProfileInfo[]);
      ImageProfileInfo[] imageProfileInfos = (ImageProfileInfo[]) sourceObjectRefs;

      Map<String, Object[]> valuesByProperty = new HashMap<String, Object[]>();
      // One values array is built per requested name, with slots in the same order as
      // sourceObjectRefs; for example, 2 names and 3 profiles give 2 arrays of length 3.
      for (String basePropertyName : basePropertyNames) {
         Object[] values = new Object[imageProfileInfos.length];
         for (int i = 0; i < imageProfileInfos.length; ++i) {
            ImageProfileInfo imageProfileInfo = imageProfileInfos[i];
            ImageProfile imageProfile = imageProfileInfo.imageProfile;

            switch(basePropertyName) {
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
                  // This case makes a remote package query for every profile, using the vCenter
                  // GUID of that profile's depot.
                  values[i] = getReferencesToVibs(imageProfile, DepotReferenceUtil
                        .getVcGuid(imageProfileInfo.depotRef));
                  break;

               case IS_EDITABLE_PROPERTY:
                  // Editable is reported as the negation of the profile's read_only flag.
                  values[i] = ! imageProfile.read_only;
                  break;

               case RAW_OBJECT_PROPERY:
                  // The ImageProfile binding object itself is returned for callers that need
                  // fields not exposed as properties.
                  values[i] = imageProfile;
                  break;

               case VC_REF:
                  values[i] = DepotReferenceUtil.getVcRef(imageProfileInfo.depotRef);
                  break;

               case DEPOT_REF:
                  values[i] = imageProfileInfo.depotRef;
                  break;

               default:
                  // An unknown name is only logged; its array, left all null, is still put into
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
      assert (sourceObject instanceof ImageProfileInfo);
      ImageProfileInfo imageProfileInfo = (ImageProfileInfo) sourceObject;
      // The reference comes from the stored depot reference and the profile id, matching what
      // filterObjects accepts as a profile reference.
      return createImageProfileRef(imageProfileInfo.depotRef, imageProfileInfo.imageProfile);
   }

   private URI[] getReferencesToVibs(ImageProfile profile, String vcGuid) {
      // Packages are asked for by profile id, from the depot manager of the given vCenter.
      DepotManager dm = _imageBuilderServiceFactory.getService(vcGuid).getDepotManager();
      DepotManager.VibPackageFilterSpec filterSpec = VibPackageDataProviderAdapter.createEmptyVibPackageFilterSpec();
      filterSpec.matchImageProfile = new String[] {profile.profileId};
      VibPackageSpec[] vibs;
      try {
         vibs = dm.queryPackages(filterSpec);
      } catch (NotFound e) {
         String message = ResourceUtil.getString("autodeployservice", "Error.queryVibsForProfile",
               new String[] {profile.name}, ImageProfileDataProviderAdapter.class.getClassLoader());
         throw new RuntimeException(message, e);
      }
      URI[] result = new URI[vibs.length];
      for (int i = 0; i < vibs.length; ++i) {
         // Each VIB reference combines the vCenter GUID with the package Guid.
         result[i] = VibPackageReferenceUtil.createRef(vcGuid, vibs[i].Guid);
      }
      return result;
   }

   private boolean isDepotRef(Object object) {
      // Whether the object is a depot reference is decided by CommonReferenceUtil together with
      // the object reference service.
      return CommonReferenceUtil.isReferenceOfType(object, "imagebuilder:Depot",
            _objectReferenceService);
   }

   private boolean isImageProfileRef(Object object) {
      return CommonReferenceUtil.isReferenceOfType(object, "imagebuilder:ImageProfile",
            _objectReferenceService);
   }

   /**
    * Pairs a profile with the depot reference it was fetched through.
    */
   private static class ImageProfileInfo {
      final URI depotRef;
      final ImageProfile imageProfile;

      ImageProfileInfo(URI depotRef, ImageProfile imageProfile) {
         this.depotRef = depotRef;
         this.imageProfile = imageProfile;
      }

      @Override
      public boolean equals(Object other) {
         if (this == other) {
            return true;
         }
         if (other == null || getClass() != other.getClass()) {
            return false;
         }

         ImageProfileInfo o = (ImageProfileInfo) other;
         // Equality looks only at the depot reference and the profile id, so two fetches of the
         // same profile compare equal even if other fields differ.
         return depotRef.equals(o.depotRef) && imageProfile.profileId.equals(o.imageProfile.profileId);
      }

      @Override
      public int hashCode() {
         // Built from the same two fields as equals, so equal pairs always hash alike.
         return 17 * depotRef.hashCode() + 31 * imageProfile.profileId.hashCode();
      }
   }

   private final QueryExecutor _queryExecutor;
   /**
    * Provides the image builder service for a vCenter GUID; all depot manager calls in this class
    * go through it.
    */
   private final ImageBuilderServiceFactory _imageBuilderServiceFactory;
   private final ObjectReferenceService _objectReferenceService;
   /**
    * Used to warn about property names that retrieveBaseProperties does not recognize.
    */
   private static final Log _logger = LogFactory.getLog(ImageProfileDataProviderAdapter.class);
}

/*
 * Serves "imagebuilder:VibPackage" objects to the data query framework. Each filterObjects
 * overload turns a relational, identity or OR-composite constraint into DepotManager.queryPackages
 * calls. Each call goes to the Image Builder service of the vCenter named by the reference, and
 * every returned spec is wrapped in a VibPackageInfo together with that vCenter guid. The
 * framework then reads properties from those arrays through retrieveBaseProperties and turns each
 * element back into a URI through sourceObjectToReference. Every query starts from a fresh empty
 * filter spec with one match field set, and NotFound from the service is rethrown as a
 * RuntimeException.
 */
package com.vmware.vsphere.client.h5.autodeploy.impl;

import com.google.common.collect.Sets;
import com.vmware.vim.binding.imagebuilder.DepotManager;
import com.vmware.vim.binding.imagebuilder.DepotManager.VibPackageFilterSpec;
import com.vmware.vim.binding.imagebuilder.fault.NotFound;
import com.vmware.vim.binding.imagebuilder.pkg.ComponentSpec;
import com.vmware.vim.binding.imagebuilder.pkg.VibPackageSpec;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.Constraint;
import com.vmware.vise.data.query.CompositeConstraint;
import com.vmware.vise.data.query.Conjoiner;
import com.vmware.vise.data.query.ObjectIdentityConstraint;
import com.vmware.vise.data.query.ObjectReferenceService;
import com.vmware.vise.data.query.RelationalConstraint;
import com.vmware.vise.data.query.type;
import com.vmware.vise.data.query.util.QueryExecutor;
import com.vmware.vise.util.i18n.ResourceUtil;
import com.vmware.vsphere.client.h5.autodeploy.ImageBuilderService;
import com.vmware.vsphere.client.h5.autodeploy.connection.impl.ImageBuilderServiceFactory;
import com.vmware.vsphere.client.h5.autodeploy.util.CommonReferenceUtil;
import com.vmware.vsphere.client.h5.autodeploy.util.DepotReferenceUtil;
import com.vmware.vsphere.client.h5.autodeploy.util.ImageProfileReferenceUtil;
import com.vmware.vsphere.client.h5.autodeploy.util.VibPackageReferenceUtil;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * VibPackageSpec data provider adapter.
 */
@type("imagebuilder:VibPackage")
public class VibPackageDataProviderAdapter extends
    AdDataProviderAdapterBase {

   /**
    * Property names understood by this adapter; initBaseProperties declares exactly these seven,
    * and the switch in retrieveBaseProperties matches on the same constants.
    */
   public static final String NAME_PROPERTY = "name";
   public static final String VERSION_PROPERTY = "version";
   public static final String ACCEPTANCE_LEVEL_PROPERTY = "acceptanceLevel";
   public static final String VENDOR_PROPERTY = "vendor";
   public static final String RELEASE_DATE_PROPERTY = "releaseDate";
   public static final String DESCRIPTION_PROPERTY = "description";
   public static final String RAW_OBJECT_PROPERTY = "rawObject";

   /**
    * Used only to warn about property names that retrieveBaseProperties does not recognise.
    */
   private static final Log _logger = LogFactory
      .getLog(VibPackageDataProviderAdapter.class);

   /**
    * Contains the specification of a VIB package and the vCenter guid for the
    * vCenter which it is managed by.
    */
   private static class VibPackageInfo {
      final String vcGuid;
      final ComponentSpec vibPackage;

      VibPackageInfo(String vcGuid, ComponentSpec vibPackage) {
         this.vcGuid = vcGuid;
         this.vibPackage = vibPackage;
      }

      /**
       * Two infos are equal when they share the vCenter guid and the package name; Guid and
       * version are not compared, so two versions of one named package on the same vCenter count
       * as equal.
       */
      @Override
      public boolean equals(Object other) {
         if (this == other) {
            return true;
         }
         if (other == null || getClass() != other.getClass()) {
            return false;
         }
         VibPackageInfo o = (VibPackageInfo) other;
         return vcGuid.equals(o.vcGuid)
            && vibPackage.name.equals(o.vibPackage.name);
      }

      @Override
      public int hashCode() {
         // Built from the same two fields that equals compares, which keeps the equals/hashCode
         // contract for hash-based collections.
         return 17 * vcGuid.hashCode() + 31 * vibPackage.name.hashCode();
      }
   }

   private final ImageBuilderServiceFactory _imageBuilderServiceFactory;
   private final ObjectReferenceService _objectReferenceService;

   /**
    * Returns a zero-length VibPackageInfo[], so empty results have the same runtime array type
    * that retrieveBaseProperties casts to.
    */
   @Override
   protected VibPackageInfo[] getEmptyResult() {
      return new VibPackageInfo[0];
   }

   /**
    * A constraint without a target type is accepted; otherwise the type name is compared ignoring
    * case.
    */
   private static boolean shouldHandleConstraintForType(Constraint c) {
      return c.targetType == null
         || c.targetType
            .equalsIgnoreCase("imagebuilder:VibPackage");
   }

   /**
    * Creates a URI to refer to a VibPackage, which is contained in a depot.
    */
   private static URI createDepotVibPackageRef(String vcGuid,
                                               ComponentSpec vibPackage) {
      // The reference is keyed by the package Guid, while equals compares the name.
      String vibPackageGuid = vibPackage.Guid;
      return VibPackageReferenceUtil.createRef(vcGuid, vibPackageGuid);
   }

   /**
    * Return an empty VibPackageFilterSpec (i.e. one that matches all VIBs when
    * passed to query methods).
    * @return
    * A new VibPackageFilterSpec instance.
    */
   public static VibPackageFilterSpec createEmptyVibPackageFilterSpec() {
      // Each caller receives a new instance and then overwrites a single match array (Guid, depot
      // URL or image profile), so no filter carries over between queries.
      return new VibPackageFilterSpec(
         // Instead of using null for all fields, instantiate the object
         // explicitly to empty arrays.
         new String[0], new String[0],
         new String[0], new String[0],
         new String[0], new String[0],
         new String[0], new String[0],
         null, null, null,
         new String[0], new String[0]);
   }

   /**
    * Returns the {@link VibPackageSpec} with {@link ComponentSpec#Guid} matching
    * the provided guid.
    * @param vibPackages
    * The list of packages to search in.
    * @param targetVibPackageGuid
    * The guid to search for.
    * @return
    * A {@link VibPackageSpec} instance, or null if none matches.
    */
   private static VibPackageSpec findVibPackageByGuid(
      VibPackageSpec[] vibPackages, String targetVibPackageGuid) {
      // Linear scan that returns the first spec with an equal Guid; it is used after a matchGuid
      // query so the result does not depend on the service returning only the requested package.
      for (VibPackageSpec vibPackage : vibPackages) {
         if (vibPackage.Guid.equals(targetVibPackageGuid)) {
            return vibPackage;
         }
      }
      return null;
   }

   public VibPackageDataProviderAdapter(
         QueryExecutor queryExecutor,
         ImageBuilderServiceFactory imageBuilderServiceFactory,
         ObjectReferenceService objectReferenceService) {
      super(queryExecutor);

      this._imageBuilderServiceFactory = imageBuilderServiceFactory;
      this._objectReferenceService = objectReferenceService;
   }

   /**
    * The framework only asks for names in this set, which must stay in step with the switch cases
    * in retrieveBaseProperties.
    */
   @Override
   protected Set<String> initBaseProperties() {
      return Sets.newHashSet(
            NAME_PROPERTY,
            VERSION_PROPERTY,
            ACCEPTANCE_LEVEL_PROPERTY,
            VENDOR_PROPERTY,
            RELEASE_DATE_PROPERTY,
            DESCRIPTION_PROPERTY,
            RAW_OBJECT_PROPERTY);
   }

   /**
    * No derived properties are offered; an empty map is returned.
    */
   @Override
   protected Map<String, DerivedProperty> initDerivedProperties() {
      Map<String, DerivedProperty> result = new HashMap<>();
      return result;
   }

   /**
    * No related properties are offered; an empty map is returned.
    */
   @Override
   protected Map<String, RelatedProperty> initRelatedProperties() {
      Map<String, RelatedProperty> result = new HashMap<>();

      return result;
   }

   /**
    * Handles two relations. "vibPackages" lists the packages of a depot or image profile
    * reference, and "imageBuilderVibPackages" lists all packages of the vCenter given by a managed
    * object reference. Any other relation, non-identity inner constraint or unsupported reference
    * type yields an empty array.
    */
   @Override
   protected Object[] filterObjects(RelationalConstraint c,
         Map<String, Object> requestContext) {
      if (!shouldHandleConstraintForType(c)) {
         return getEmptyResult();
      }

      if ("vibPackages".equals(c.relation)) {
         if (!(c.constraintOnRelatedObject instanceof ObjectIdentityConstraint)) {
            return getEmptyResult();
         }
         ObjectIdentityConstraint oic =
            (ObjectIdentityConstraint) c.constraintOnRelatedObject;

         // A depot reference carries both the vCenter guid that selects the service and the depot
         // URL used as the filter.
         if (isDepotRef(oic.target)) {
            URI depotRef = (URI) oic.target;
            String vcGuid = DepotReferenceUtil.getVcGuid(depotRef);
            String targetDepotUrl = DepotReferenceUtil.getDepotUrl(depotRef);
            ImageBuilderService imageBuilderService =
               _imageBuilderServiceFactory.getService(vcGuid);
            DepotManager depotManager =
               imageBuilderService.getDepotManager();
            return getVibPackagesFromDepot(targetDepotUrl, depotManager, vcGuid);
         } else if (isImageProfileRef(oic.target)) {
            URI imageProfileRef = (URI) oic.target;
            String imageProfileId = ImageProfileReferenceUtil.getImageProfileId(imageProfileRef);
            String vcGuid = ImageProfileReferenceUtil.getVcGuid(imageProfileRef);

            // Only the image profile id narrows this query; every other field keeps the empty
            // defaults.
            VibPackageFilterSpec filterSpec = createEmptyVibPackageFilterSpec();
            filterSpec.matchImageProfile = new String[] {imageProfileId};

            ImageBuilderService imageBuilderService =
               _imageBuilderServiceFactory.getService(vcGuid);

            DepotManager depotManager =
               imageBuilderService.getDepotManager();

            VibPackageSpec[] vibList;
            try {
               vibList = depotManager.queryPackages(filterSpec);
            } catch (NotFound e) {
               // The failure message comes from the "autodeployservice" resource bundle, with the
               // profile id passed as its argument.
               String message =
                  ResourceUtil.getString(
                     "autodeployservice",
                     "Error.queryVibsForProfile",
                     new String[] { imageProfileId },
                     VibPackageDataProviderAdapter.class.getClassLoader());
               throw new RuntimeException(message, e);
            }
            // A null answer from the service is treated as a profile with no packages.
            if (vibList == null) {
               return getEmptyResult();
            }
            VibPackageInfo[] result = new VibPackageInfo[vibList.length];
            for (int i = 0; i < vibList.length; i++) {
               result[i] = new VibPackageInfo(vcGuid, vibList[i]);
            }
            return result;
         }

         // The target is neither a depot nor an image profile reference.
         return getEmptyResult();
      } else if ("imageBuilderVibPackages"
            .equals(c.relation)) {
         if (!(c.constraintOnRelatedObject instanceof ObjectIdentityConstraint)) {
            return getEmptyResult();
         }
         ObjectIdentityConstraint oic =
            (ObjectIdentityConstraint) c.constraintOnRelatedObject;

         if (!(oic.target instanceof ManagedObjectReference)) {
            return getEmptyResult();
         }

         // Only the server guid of the managed object is used, and the empty filter below returns
         // every package known to that vCenter's Image Builder.
         String vcGuid = ((ManagedObjectReference) oic.target).getServerGuid();

         ImageBuilderService ib =
            _imageBuilderServiceFactory.getService(vcGuid);
         DepotManager dm = ib.getDepotManager();

         VibPackageFilterSpec vibFilter = createEmptyVibPackageFilterSpec();

         VibPackageSpec[] vibs;
         try {
            vibs = dm.queryPackages(vibFilter);
         } catch (NotFound e) {
            throw new RuntimeException("Error while querying packages", e);
         }

         // A null answer gives a zero-length result, so the loop below does not read the null
         // array.
         VibPackageInfo[] result = new VibPackageInfo[(vibs == null ? 0 : vibs.length)];
         for (int i = 0; i < result.length; i++) {
            result[i] = new VibPackageInfo(vcGuid, vibs[i]);
         }

         return result;
      } else {
         return getEmptyResult();
      }
   }

   /**
    * Resolves one package reference. For example, a URI for vCenter V and package Guid G leads to
    * a query on V's DepotManager with matchGuid = [G], and then to a one-element array holding G's
    * spec, or to an empty array if none is found.
    */
   @Override
   protected Object[] filterObjects(ObjectIdentityConstraint c,
      Map<String, Object> requestContext) {
      if (!shouldHandleConstraintForType(c)) {
         return getEmptyResult();
      }

      if (!isVibPackageRef(c.target)) {
         return getEmptyResult();
      }

      URI vibPackageRef = (URI) c.target;
      String vcGuid = VibPackageReferenceUtil.getVcGuid(vibPackageRef);
      String targetVibPackageGuid =
         VibPackageReferenceUtil.getVibPackageGuid(vibPackageRef);

      ImageBuilderService imageBuilderService =
         _imageBuilderServiceFactory.getService(vcGuid);
      DepotManager depotManager = imageBuilderService.getDepotManager();

      VibPackageFilterSpec vibPackageFilterSpec =
         createEmptyVibPackageFilterSpec();
      vibPackageFilterSpec.matchGuid = new String[] { targetVibPackageGuid };

      VibPackageSpec[] vibPackages;
      try {
         vibPackages = depotManager.queryPackages(vibPackageFilterSpec);
      } catch (NotFound e) {
         throw new RuntimeException("Error while querying packages", e);
      }

      if (vibPackages == null) {
         return getEmptyResult();
      }

      // Checks the Guid again on the returned specs rather than taking the first element.
      VibPackageSpec targetVibPackage =
         findVibPackageByGuid(vibPackages, targetVibPackageGuid);

      if (targetVibPackage == null) {
         return getEmptyResult();
      }

      return new VibPackageInfo[] { new VibPackageInfo(vcGuid, targetVibPackage) };
   }

   /**
    * Resolves an OR of package identities with one queryPackages call per vCenter. Any other shape
    * makes the unpack helper return null and is handed to the base class.
    */
   @Override
   protected Object[] filterObjects(CompositeConstraint c,
       Map<String, Object> requestContext) {
       ArrayList<URI> objectIdentities = unpackMultiObjectIdentityConstraint(c);

       if (objectIdentities == null) {
          return super.filterObjects(c, requestContext);
       }

       // When invoking queryPackages with empty list ImageBuilder returns all available VibPackages
       if (objectIdentities.size() == 0) {
          return getEmptyResult();
       }

       // The package guids are grouped by the vc guid of each identity, and every group is looked
       // up on its own server. A set, so repeated guids in the OR collapse to one entry in
       // matchGuid. Results come in the service's order, not the constraint's order.
       Map<String, HashSet<String>> vibIdsByVc = new HashMap<String, HashSet<String>>();

       // Example: the identities (V1,a), (V1,a) and (V2,b) give {V1:{a}, V2:{b}}, which leads to
       // two queries and at most two results.
       for (URI vibUri : objectIdentities) {
          String vcGuid = VibPackageReferenceUtil.getVcGuid(vibUri);
          if (!vibIdsByVc.containsKey(vcGuid)) {
             vibIdsByVc.put(vcGuid, new HashSet<String>());
          }
          vibIdsByVc.get(vcGuid).add(VibPackageReferenceUtil.getVibPackageGuid(vibUri));
       }

       ArrayList<VibPackageInfo> result = new ArrayList<VibPackageInfo>();
       for (Map.Entry<String, HashSet<String>> entry : vibIdsByVc.entrySet()) {
          String vcGuid = entry.getKey();
          DepotManager dm = _imageBuilderServiceFactory.getService(vcGuid).getDepotManager();

          VibPackageFilterSpec filterSpec = createEmptyVibPackageFilterSpec();
          filterSpec.matchGuid = entry.getValue().toArray(new String[entry.getValue().size()]);

          VibPackageSpec[] packages;
          try {
             packages = dm.queryPackages(filterSpec);
          } catch (NotFound e) {
             throw new RuntimeException("Error while querying packages", e);
          }

          // A null answer for one vCenter adds nothing and does not stop the remaining vCenters
          // from being queried.
          for (int i = 0; packages != null && i < packages.length; i++) {
             result.add(new VibPackageInfo(vcGuid, packages[i]));
          }
       }

       // The array's runtime type is VibPackageInfo[], which the cast in retrieveBaseProperties
       // relies on.
       return result.toArray(new VibPackageInfo[result.size()]);
    }

   /**
    * Builds one value array per requested name, where index i of every array belongs to
    * sourceObjectRefs[i]. A spec that is a plain ComponentSpec gets "" for acceptance level and
    * description, and its rawObject is the ComponentSpec itself.
    */
   @Override
   protected Map<String, Object[]> retrieveBaseProperties(
         Set<String> basePropertyNames,
         Object[] sourceObjectRefs, Map<String, Object> requestContext) {

      // The assert runs only when assertions are enabled; otherwise a wrong array type fails at
      // the cast with a ClassCastException.
      assert (sourceObjectRefs instanceof VibPackageInfo[]);
      VibPackageInfo[] vibPackageInfos = (VibPackageInfo[]) sourceObjectRefs;

      Map<String, Object[]> valuesByProperty = new HashMap<>();

      for (String basePropertyName : basePropertyNames) {
         // Allocated before the switch, so a name the switch does not recognise still ends up in
         // the map as an array of nulls.
         Object[] values = new Object[vibPackageInfos.length];

         for (int i = 0; i < vibPackageInfos.length; i++) {
            ComponentSpec componentSpec = vibPackageInfos[i].vibPackage;

            VibPackageSpec vibPackage = null;
            if (componentSpec instanceof VibPackageSpec) {
               vibPackage = (VibPackageSpec) componentSpec;
            }

            switch (basePropertyName) {
               case NAME_PROPERTY:
                  values[i] = componentSpec.name;
                  break;
               case VERSION_PROPERTY:
                  values[i] = componentSpec.versionStr;
                  break;
               case ACCEPTANCE_LEVEL_PROPERTY:
                  values[i] = vibPackage != null ? vibPackage.acceptanceLevel : "";
                  break;
               case VENDOR_PROPERTY:
                  values[i] = componentSpec.vendor;
                  break;
               case RELEASE_DATE_PROPERTY:
                  values[i] = componentSpec.releaseDateTime;
                  break;
               case DESCRIPTION_PROPERTY:
                  values[i] = vibPackage != null ? vibPackage.description : "";
                  break;
               case RAW_OBJECT_PROPERTY:
                  values[i] = vibPackage != null ? vibPackage : componentSpec;
                  break;
               // Unrecognised names are logged once for each object, not once for each name.
               default:
                  _logger.warn("Unknown VibPackageSpec property: " +
                         basePropertyName);
                  break;
            }
         }

         valuesByProperty.put(basePropertyName, values);
      }

      return valuesByProperty;
   }

   /**
    * Produces the URI from the vCenter guid and package Guid, which is the form that
    * isVibPackageRef and the identity filter read back.
    */
   @Override
   protected Object sourceObjectToReference(Object sourceObject) {
      assert (sourceObject instanceof VibPackageInfo);
      VibPackageInfo vibPackageInfo = (VibPackageInfo) sourceObject;
      return createDepotVibPackageRef(vibPackageInfo.vcGuid, vibPackageInfo.vibPackage);
   }

   /**
    * Lists the packages whose depot URL matches the given one on the given vCenter's DepotManager,
    * pairing each one with vcGuid; a null answer gives an empty array.
    */
   private VibPackageInfo[] getVibPackagesFromDepot(String depotUrl,
         DepotManager dm, String vcGuid) {
      VibPackageFilterSpec vibPackageFilterSpec = createEmptyVibPackageFilterSpec();
      vibPackageFilterSpec.matchDepotUrl = new String[]{depotUrl};

      VibPackageSpec[] vibPackages;
      try {
         vibPackages = dm.queryPackages(vibPackageFilterSpec);
      } catch (NotFound e) {
         throw new RuntimeException("Error while querying packages", e);
      }

      if (vibPackages == null) {
         return getEmptyResult();
      } else {
         VibPackageInfo[] result = new VibPackageInfo[vibPackages.length];
         for (int i = 0; i < vibPackages.length; i++) {
            result[i] = new VibPackageInfo(vcGuid, vibPackages[i]);
         }
         return result;
      }
   }

   /**
    * Each of these helpers asks CommonReferenceUtil, together with the ObjectReferenceService,
    * whether the object is a reference of the named type.
    */
   private boolean isDepotRef(Object object) {
      return CommonReferenceUtil.isReferenceOfType(object,
            "imagebuilder:Depot", _objectReferenceService);
   }

   private boolean isImageProfileRef(Object object) {
      return CommonReferenceUtil.isReferenceOfType(object,
         "imagebuilder:ImageProfile", _objectReferenceService);
   }

   private boolean isVibPackageRef(Object object) {
      return CommonReferenceUtil.isReferenceOfType(object,
            "imagebuilder:VibPackage", _objectReferenceService);
   }

   /**
    * If the composite constraint contains only ObjectIdentityConstraints and
    * nested composite constraints then returns a list with all the target
    * object identities. Otherwise returns null.
    */
   private static ArrayList<URI> unpackMultiObjectIdentityConstraint(CompositeConstraint cc) {
      // Only OR is flattened, because an AND of identities cannot be answered by a single
      // matchGuid list; returning null sends the constraint to the base class.
      if (cc.conjoiner != Conjoiner.OR) {
         return null;
      }

      ArrayList<URI> result = new ArrayList<URI>();

      // Nested ORs are flattened recursively and duplicates are kept. For example, OR(a, OR(b, c))
      // gives [a, b, c], while OR(a, AND(...)) gives null. An OR with no nested constraints gives
      // an empty list, which the caller turns into an empty result.
      for (Constraint c : cc.nestedConstraints) {
         if (c instanceof ObjectIdentityConstraint) {
            result.add((URI) ((ObjectIdentityConstraint) c).target);
         } else if (c instanceof CompositeConstraint) {
            ArrayList<URI> nestedResult = unpackMultiObjectIdentityConstraint((CompositeConstraint) c);
            if (nestedResult == null) {
               return null;
            } else {
               result.addAll(nestedResult);
            }
         } else {
            return null;
         }
      }

      return result;
   }
}

/*
 * Resolves VIB package objects for a data-service query layer by turning relational, identity and
 * OR-composite constraints into DepotManager.queryPackages calls on the image builder service of
 * the vc named in each reference. Each returned package is paired with its vc guid in a
 * VibPackageInfo, and sourceObjectToReference and retrieveBaseProperties expect exactly those
 * wrappers back, as their asserts show. Beyond the two injected services no state is kept between
 * calls. A NotFound fault from any query is rethrown as a RuntimeException, and a null query
 * result becomes an empty VibPackageInfo array.
 */
package com.vmware.vsphere.client.autodeploy.impl;

import com.google.common.collect.Sets;
import com.vmware.vim.binding.imagebuilder.DepotManager;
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
import com.vmware.vsphere.client.autodeploy.ImageBuilderService;
import com.vmware.vsphere.client.autodeploy.connection.impl.ImageBuilderServiceFactory;
import com.vmware.vsphere.client.autodeploy.util.CommonReferenceUtil;
import com.vmware.vsphere.client.autodeploy.util.DepotReferenceUtil;
import com.vmware.vsphere.client.autodeploy.util.ImageProfileReferenceUtil;
import com.vmware.vsphere.client.h5.autodeploy.impl.RelatedProperty;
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
 * Data provider adapter implementation for type imagebuilder:VibPackage
 */
@type("imagebuilder:VibPackage")
public class VibPackageDataProviderAdapter
      extends AdDataProviderAdapterBase {
   /**
    * These seven names are both the set returned by initBaseProperties and the cases of the switch
    * in retrieveBaseProperties; a name added to one but not the other reaches the default branch,
    * logs a warning and yields an array of nulls.
    */
   public static final String NAME_PROPERTY = "name";
   public static final String VERSION_PROPERTY = "version";
   public static final String ACCEPTANCE_LEVEL_PROPERTY = "acceptanceLevel";
   public static final String VENDOR_PROPERTY = "vendor";
   public static final String RELEASE_DATE_PROPERTY = "releaseDate";
   public static final String DESCRIPTION_PROPERTY = "description";
   public static final String RAW_OBJECT_PROPERTY = "rawObject";

   private static final Log _logger = LogFactory.getLog(VibPackageDataProviderAdapter.class);

   /**
    * Every query path asks this factory for the ImageBuilderService of the vc guid taken from the
    * reference, so one adapter serves packages from several vcs.
    */
   private final ImageBuilderServiceFactory _imageBuilderServiceFactory;
   /**
    * Used only by the isDepotRef, isImageProfileRef and isVibPackageRef checks that decide which
    * branch handles a constraint target.
    */
   private final ObjectReferenceService _objectReferenceService;

   // class used to uniquely identify a vib by vc guid and name
   private static class VibPackageInfo {
      /**
       * Both fields must be non-null, including vibPackage.name, or equals and hashCode throw
       * NullPointerException.
       */
      final String vcGuid;
      final ComponentSpec vibPackage;

      VibPackageInfo(String vcGuid, ComponentSpec vibPackage) {
         this.vcGuid = vcGuid;
         this.vibPackage = vibPackage;
      }

      @Override
      public boolean equals(Object other) {
         if (this == other) {
            return true;
         }
         if (other == null || getClass() != other.getClass()) {
            return false;
         }
         VibPackageInfo o = (VibPackageInfo)other;
         // Equality uses the package name, not its Guid or version, so two versions of one package
         // on the same vc compare equal even though sourceObjectToReference gives them different
         // references.
         return vcGuid.equals(o.vcGuid) && vibPackage.name.equals(o.vibPackage.name);
      }

      @Override
      public int hashCode() {
         // Mixes the same two fields that equals compares, so equal infos always share a hash
         // code.
         return 17 * vcGuid.hashCode() + 31 * vibPackage.name.hashCode();
      }
   }

   @Override
   protected VibPackageInfo[] getEmptyResult() {
      // A typed zero-length array keeps the cast to VibPackageInfo[] in retrieveBaseProperties
      // valid even for empty results.
      return new VibPackageInfo[0];
   }

   /**
    * Check if the constraint is targeting the object type that this data provider is registered for
    *
    * @param constraint
    *        The constraint.
    *
    * @return true if the constraint should be handled by the calling method, false otherwise.
    */
   private static boolean shouldHandleConstraintForType(Constraint constraint) {
      // A constraint with no target type is treated as aimed at this type; the comparison ignores
      // case, so "ImageBuilder:VibPackage" also matches.
      return constraint.targetType == null ||
            constraint.targetType.equalsIgnoreCase("imagebuilder:VibPackage");
   }

   /**
    * Create a VibPackage reference from the vc guid and the package guid.
    */
   private static URI createDepotVibPackageRef(String vcGuid, ComponentSpec vibPackage) {
      // The reference is built from the package Guid, and filterObjects(ObjectIdentityConstraint)
      // later splits it back into vc guid and package guid.
      String vibPackageGuid = vibPackage.Guid;
      return VibPackageReferenceUtil.createRef(vcGuid, vibPackageGuid);
   }

   /**
    * Every string-array filter is empty and the three object filters are null; callers set at most
    * one match field (matchGuid, matchDepotUrl or matchImageProfile), and the
    * imageBuilderVibPackages relation queries with the spec unchanged.
    */
   public static DepotManager.VibPackageFilterSpec createEmptyVibPackageFilterSpec() {
      return new DepotManager.VibPackageFilterSpec(
            new String[0], new String[0], new String[0], new String[0],
            new String[0], new String[0], new String[0], new String[0],
            null, null, null, new String[0], new String[0]);
   }

   private static VibPackageSpec findVibPackageByGuid(
         VibPackageSpec[] vibPackages, String targetVibPackageGuid) {

      // Linear scan that returns the first package whose Guid equals the target, or null when none
      // does.
      for (VibPackageSpec vibPackage : vibPackages) {
         if (vibPackage.Guid.equals(targetVibPackageGuid)) {
            return vibPackage;
         }
      }

      return null;
   }

   public VibPackageDataProviderAdapter(QueryExecutor queryExecutor,
         ImageBuilderServiceFactory imageBuilderServiceFactory,
         ObjectReferenceService objectReferenceService) {
      super(queryExecutor);

      _imageBuilderServiceFactory = imageBuilderServiceFactory;
      _objectReferenceService = objectReferenceService;
   }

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

   @Override
   protected Map<String, DerivedProperty> initDerivedProperties() {
      // No derived properties are exposed; a fresh empty map is returned.
      HashMap<String, DerivedProperty> result = new HashMap<String, DerivedProperty>();
      return result;
   }

   @Override
   protected Map<String, RelatedProperty> initRelatedProperties() {
      // No related properties are exposed; a fresh empty map is returned.
      Map<String, RelatedProperty> result = new HashMap<String, RelatedProperty>();
      return result;
   }

   @Override
   protected Object[] filterObjects(RelationalConstraint c) {
      if (!shouldHandleConstraintForType(c)) {
         return getEmptyResult();
      }
      final String vibPackagesRelation = "vibPackages";
      final String imageBuilderVibPackagesRelation = "imageBuilderVibPackages";
      // Only the "vibPackages" and "imageBuilderVibPackages" relations are served; any other
      // relation falls through to the empty result at the end.
      if (vibPackagesRelation.equals(c.relation)) {
         if (!(c.constraintOnRelatedObject instanceof ObjectIdentityConstraint)) {
            return getEmptyResult();
         }
         ObjectIdentityConstraint oic = (ObjectIdentityConstraint)c.constraintOnRelatedObject;
         // A depot reference carries both the vc guid that picks the service and the depot URL
         // that filters the packages.
         if (isDepotRef(oic.target)) {
            URI depotRef = (URI)oic.target;
            String vcGuid = DepotReferenceUtil.getVcGuid(depotRef);
            String targetDepotUrl = DepotReferenceUtil.getDepotUrl(depotRef);

            ImageBuilderService imageBuilderService =
                  _imageBuilderServiceFactory.getService(vcGuid);
            DepotManager depotManager = imageBuilderService.getDepotManager();

            return getVibPackagesFromDepot(targetDepotUrl, depotManager, vcGuid);
         } else if (isImageProfileRef(oic.target)) {
            URI imageProfileRef = (URI)oic.target;
            String imageProfileId = ImageProfileReferenceUtil.getImageProfileId(imageProfileRef);
            String vcGuid = ImageProfileReferenceUtil.getVcGuid(imageProfileRef);

            DepotManager.VibPackageFilterSpec filterSpec = createEmptyVibPackageFilterSpec();
            // Only the image profile filter is set, so the query returns the packages of that
            // single profile.
            filterSpec.matchImageProfile = new String[] { imageProfileId };
            ImageBuilderService imageBuilderService = _imageBuilderServiceFactory.getService(vcGuid);
            DepotManager depotManager = imageBuilderService.getDepotManager();

            VibPackageSpec[] vibList = null;
            try {
               vibList = depotManager.queryPackages(filterSpec);
            } catch (NotFound e) {
               throw new RuntimeException("Error while querying packages", e);
            }
            // A null answer from the depot manager is treated as no packages.
            if (vibList == null) {
               return getEmptyResult();
            }
            VibPackageInfo[] result = new VibPackageInfo[vibList.length];
            for (int i = 0; i < vibList.length; i++) {
               result[i] =
                  new VibPackageInfo(vcGuid, vibList[i]);
            }
            return result;
         }
      } else if (imageBuilderVibPackagesRelation.equals(c.relation)) {
         if (!(c.constraintOnRelatedObject instanceof ObjectIdentityConstraint)) {
            return getEmptyResult();
         }
         ObjectIdentityConstraint oic = (ObjectIdentityConstraint)c.constraintOnRelatedObject;
         // Here the target is a managed object rather than a URI reference; its server guid alone
         // chooses the vc, and all of that vc's packages are queried with the unmodified empty
         // filter.
         if (!(oic.target instanceof ManagedObjectReference)) {
            return getEmptyResult();
         }

         String vcGuid = ((ManagedObjectReference)oic.target).getServerGuid();
         ImageBuilderService ib = _imageBuilderServiceFactory.getService(vcGuid);
         DepotManager dm = ib.getDepotManager();

         DepotManager.VibPackageFilterSpec vibFilter = createEmptyVibPackageFilterSpec();
         VibPackageSpec[] vibs = null;

         try {
            vibs = dm.queryPackages(vibFilter);
         } catch (NotFound e) {
            throw new RuntimeException("Error while querying packages", e);
         }

         // When vibs is null the array has length zero, so the loop never indexes into vibs.
         VibPackageInfo[] result = new VibPackageInfo[vibs == null ? 0 : vibs.length];
         for (int i = 0; i < result.length; ++i) {
            result[i] = new VibPackageInfo(vcGuid, vibs[i]);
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

      // This check guards the URI cast below; targets of other types give an empty result instead
      // of a ClassCastException.
      if (!isVibPackageRef(c.target)) {
         return getEmptyResult();
      }

      URI vibPackageRef = (URI)c.target;

      String vcGuid = VibPackageReferenceUtil.getVcGuid(vibPackageRef);
      String targetVibPackageGuid = VibPackageReferenceUtil.getVibPackageGuid(vibPackageRef);

      ImageBuilderService imageBuilderService = _imageBuilderServiceFactory.getService(vcGuid);
      DepotManager depotManager = imageBuilderService.getDepotManager();

      DepotManager.VibPackageFilterSpec vibPackageFilterSpec = createEmptyVibPackageFilterSpec();
      // The query is narrowed to the one guid parsed from the reference.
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

      // The answer is still scanned for an exact guid match, so the result holds at most one
      // package and is empty when none matches.
      VibPackageSpec targetVibPackage = findVibPackageByGuid(vibPackages, targetVibPackageGuid);
      if (targetVibPackage == null) {
         return getEmptyResult();
      }

      return new VibPackageInfo[] { new VibPackageInfo(vcGuid, targetVibPackage) };
   }

   @Override
   protected Object[] filterObjects(CompositeConstraint c) {
      // Null means the composite is not a pure OR of identity constraints, so the generic handling
      // of the base class is used instead.
      ArrayList<URI> objectIdentities = unpackMultiObjectIdentityConstraint(c);
      if (objectIdentities == null) {
         return super.filterObjects(c);
      }

      // An OR with no nested identities selects nothing, so no service is contacted.
      if (objectIdentities.size() == 0) {
         return getEmptyResult();
      }
      // The package guids are grouped by the vc guid of each reference, and every group is
      // queried on the DepotManager of its own vc.
      // A set is used so duplicate package guids in the disjunction are sent to the query only
      // once.
      Map<String, HashSet<String>> vibIdsByVc = new HashMap<String, HashSet<String>>();
      // For example refs (vcA, g1), (vcA, g1) and (vcB, g2) give the map {vcA: {g1}, vcB: {g2}},
      // which leads to two queries, one per vc.
      for (URI vibUri : objectIdentities) {
         String vcGuid = VibPackageReferenceUtil.getVcGuid(vibUri);
         HashSet<String> vibIds = vibIdsByVc.get(vcGuid);
         if (vibIds == null) {
            vibIds = new HashSet<String>();
            vibIdsByVc.put(vcGuid, vibIds);
         }
         vibIds.add(VibPackageReferenceUtil.getVibPackageGuid(vibUri));
      }

      ArrayList<VibPackageInfo> resultList = new ArrayList<VibPackageInfo>();
      // HashMap iteration order decides the order of groups, so results need not follow the order
      // of the input references.
      for (Map.Entry<String, HashSet<String>> entry : vibIdsByVc.entrySet()) {
         String vcGuid = entry.getKey();
         HashSet<String> vibIds = entry.getValue();
         DepotManager dm = _imageBuilderServiceFactory.getService(vcGuid).getDepotManager();

         DepotManager.VibPackageFilterSpec filterSpec = createEmptyVibPackageFilterSpec();
         filterSpec.matchGuid = vibIds.toArray(new String[vibIds.size()]);

         VibPackageSpec[] packages = null;
         try {
            packages = dm.queryPackages(filterSpec);
         } catch (NotFound e) {
            throw new RuntimeException("Error while querying packages", e);
         }

         // A null answer for one vc adds nothing for that vc, but the groups for other vcs are
         // still queried.
         if (packages != null) {
            for (VibPackageSpec vibPackage : packages) {
               resultList.add(new VibPackageInfo(vcGuid, vibPackage));
            }
         }
      }

      Object[] result = resultList.toArray(new VibPackageInfo[resultList.size()]);
      return result;
   }

   /**
    * Retrieve the values of the non-virtual properties.
    */
   @Override
   protected Map<String, Object[]> retrieveBaseProperties(
         Set<String> basePropertyNames, Object[] sourceObjectRefs) {

      // The assert only runs when assertions are enabled; otherwise an array of another type fails
      // at the cast on the next line with ClassCastException.
      assert(sourceObjectRefs instanceof VibPackageInfo[]);

      VibPackageInfo[] vibPackageInfos = (VibPackageInfo[])sourceObjectRefs;

      Map<String, Object[]> valuesByProperty = new HashMap<>();

      for (String basePropertyName : basePropertyNames) {
         // Each property gets its own array whose index i matches sourceObjectRefs[i], so callers
         // can line values up with objects.
         Object[] values = new Object[vibPackageInfos.length];

         for (int i = 0; i < vibPackageInfos.length; i++) {
            ComponentSpec componentSpec = vibPackageInfos[i].vibPackage;

            VibPackageSpec vibPackage = null;
            // Components that are not VibPackageSpec still have name, version, vendor and release
            // date, but get "" for acceptance level and description and return the ComponentSpec
            // itself as the raw object.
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
            // An unknown name leaves its slots null, and the array is still put in the map after
            // the loop.
            default:
               _logger.warn("Unknown VibPackageSpec property: " + basePropertyName);
               break;
            }
         }

         valuesByProperty.put(basePropertyName, values);
      }

      return valuesByProperty;
   }

   @Override
   protected Object sourceObjectToReference(Object sourceObject) {
      // Same reasoning as in retrieveBaseProperties: the cast below relies on the object being a
      // VibPackageInfo.
      assert(sourceObject instanceof VibPackageInfo);

      VibPackageInfo vibPackageInfo = (VibPackageInfo)sourceObject;

      return createDepotVibPackageRef(vibPackageInfo.vcGuid, vibPackageInfo.vibPackage);
   }

   private VibPackageInfo[] getVibPackagesFromDepot(
         String depotUrl, DepotManager dm, String vcGuid) {

      DepotManager.VibPackageFilterSpec vibPackageFilterSpec = createEmptyVibPackageFilterSpec();
      // Only the depot URL filter is set, so the query returns that one depot's packages on the
      // given vc.
      vibPackageFilterSpec.matchDepotUrl = new String[] { depotUrl };
      VibPackageSpec[] vibPackages;
      try {
         vibPackages = dm.queryPackages(vibPackageFilterSpec);
      } catch (NotFound e) {
         throw new RuntimeException("Error while querying packages", e);
      }
      // A null answer is treated as an empty depot.
      if (vibPackages == null) {
         return getEmptyResult();
      }

      VibPackageInfo[] result = new VibPackageInfo[vibPackages.length];
      for (int i = 0; i < vibPackages.length; i++) {
         result[i] =
            new VibPackageInfo(vcGuid, vibPackages[i]);
      }

      return result;
   }

   /**
    * Check if the target of an {@link ObjectIdentityConstraint} is a
    * reference to a depot object.
    *
    * @param object
    *        The object to check.
    *
    * @return true if the reference is a reference to a depot.
    */
   private boolean isDepotRef(Object object) {
      // Together with the two checks below this is the only guard before the URI casts in
      // filterObjects, so the type string must match what the reference service reports for depot
      // references.
      return CommonReferenceUtil.isReferenceOfType(
            object, "imagebuilder:Depot", _objectReferenceService);
   }

   /**
    * Check if the target of an {@link ObjectIdentityConstraint} is
    * a reference to an image profile.
    *
    * @param object
    *        The object to check.
    *
    * @return true if the target is an image profile reference.
    */
   private boolean isImageProfileRef(Object object) {
      return CommonReferenceUtil.isReferenceOfType(
            object, "imagebuilder:ImageProfile", _objectReferenceService);
   }

   /**
    * Check if the target of an {@link ObjectIdentityConstraint} is a
    * reference to a VIB package.
    *
    * @param object
    *        The object to check.
    *
    * @return true if the reference is a reference to a VIB package.
    */
   private boolean isVibPackageRef(Object object) {
      return CommonReferenceUtil.isReferenceOfType(
            object, "imagebuilder:VibPackage", _objectReferenceService);
   }

   /**
    * Check if the {@link CompositeConstraint} is built using multiple
    * {@link ObjectIdentityConstraint} connected by a disjunction. If yes,
    * then return an array with the object references for these
    * constraints.
    *
    * @param cc
    *        The constraint to check.
    *
    * @return A collection of references if the constraint is built as
    *         described, and null otherwise.
    */
   private static ArrayList<URI> unpackMultiObjectIdentityConstraint(CompositeConstraint cc) {
      // AND and other conjoiners return null, which makes filterObjects(CompositeConstraint) fall
      // back to the base class.
      if (cc.conjoiner != Conjoiner.OR) {
         return null;
      }

      ArrayList<URI> result = new ArrayList<URI>();
      for (Constraint c : cc.nestedConstraints) {
         if (c instanceof ObjectIdentityConstraint) {
            // The target is cast to URI without a type check, so an identity constraint whose
            // target is not a URI throws ClassCastException here.
            result.add((URI)(((ObjectIdentityConstraint)c).target));
         } else if (c instanceof CompositeConstraint) {
            // if any of the arguments is not an ObjectIdentityConstraint, ignore this
            // for this case and treat the whole filter as unknown.
            ArrayList<URI> nestedResult =
                  unpackMultiObjectIdentityConstraint((CompositeConstraint)c);
            // A nested OR is flattened into the outer list, so (a OR (b OR c)) yields [a, b, c]; a
            // nested AND makes the whole constraint unhandled.
            if (nestedResult == null) {
               return null;
            }

            result.addAll(nestedResult);
         } else {
            // Any other constraint kind, such as a relational one, makes the whole composite
            // unhandled.
            return null;
         }
      }

      return result;
   }
}

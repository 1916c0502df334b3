package com.vmware.vsphere.client.h5.autodeploy.impl;

import com.vmware.vim.binding.imagebuilder.DepotManager;
import com.vmware.vim.binding.imagebuilder.ImageProfileCompareResult;
import com.vmware.vim.binding.imagebuilder.ImageProfileCompareResult.CompareResultElement;
import com.vmware.vim.binding.imagebuilder.ImageProfileCompareResult.DowngradeFromRef;
import com.vmware.vim.binding.imagebuilder.ImageProfileCompareResult.Identical;
import com.vmware.vim.binding.imagebuilder.ImageProfileCompareResult.OnlyInComp;
import com.vmware.vim.binding.imagebuilder.ImageProfileCompareResult.OnlyInRef;
import com.vmware.vim.binding.imagebuilder.ImageProfileCompareResult.UpgradeFromRef;
import com.vmware.vim.binding.imagebuilder.ImageProfileEngine;
import com.vmware.vim.binding.imagebuilder.pkg.ImageProfile;
import com.vmware.vim.binding.vmodl.MethodFault;
import com.vmware.vise.data.Constraint;
import com.vmware.vise.data.PropertySpec;
import com.vmware.vise.data.ResourceSpec;
import com.vmware.vise.data.query.ObjectReferenceService;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.data.query.internal.PropertyProviderBean;
import com.vmware.vise.data.query.type;
import com.vmware.vise.data.query.util.QueryExecutor;
import com.vmware.vise.data.query.util.QuerySpecBuilder;
import com.vmware.vise.util.i18n.ResourceUtil;
import com.vmware.vsphere.client.h5.autodeploy.ImageBuilderService;
import com.vmware.vsphere.client.h5.autodeploy.connection.impl.ImageBuilderServiceFactory;
import com.vmware.vsphere.client.h5.autodeploy.imageProfile.CompareImageProfileSpec;
import com.vmware.vsphere.client.h5.autodeploy.imageProfile.ImageProfileComparisonResult;
import com.vmware.vsphere.client.h5.autodeploy.imageProfile.ImageProfileComparisonResultElement;
import com.vmware.vsphere.client.h5.autodeploy.imageProfile.ImageProfileComparisonResultElementType;
import com.vmware.vsphere.client.h5.autodeploy.util.AutoDeployUtil;
import com.vmware.vsphere.client.h5.autodeploy.util.CommonReferenceUtil;
import com.vmware.vsphere.client.h5.autodeploy.util.ImageProfileReferenceUtil;
import com.vmware.vsphere.client.h5.autodeploy.util.VibPackageReferenceUtil;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Property provider for imagebuilder:ImageProfile objects. It diffs two image profiles on the same
 * VC and attaches the requested VIB package properties from the data service to each diff entry.
 */
public class ImageProfilePropertyProvider implements PropertyProviderBean {
   

   private static final Log _logger = LogFactory.getLog(ImageProfilePropertyProvider.class);

   private QueryExecutor _queryExecutor;
   private QuerySpecBuilder _querySpecBuilder;
   private ImageBuilderServiceFactory _imageBuilderServiceFactory;
   private ObjectReferenceService _objectReferenceService;

   public ImageProfilePropertyProvider(QueryExecutor queryExecutor,
                                       QuerySpecBuilder querySpecBuilder,
                                       ImageBuilderServiceFactory imageBuilderServiceFactory,
                                       ObjectReferenceService objectReferenceService) {
      _queryExecutor = queryExecutor;
      _querySpecBuilder = querySpecBuilder;
      _imageBuilderServiceFactory = imageBuilderServiceFactory;
      _objectReferenceService = objectReferenceService;
   }

   /**
    * Served for the reference image profile. All argument checks run before any remote call. A
    * null spec, a ref that is not an image profile, or a null property name array gives
    * IllegalArgumentException. Refs on different VCs give MethodFault.
    */
   @type("imagebuilder:ImageProfile")
   public ImageProfileComparisonResult getComparisonResult(URI referenceImageProfileRef,
                                                           CompareImageProfileSpec compareImageProfileSpec) throws MethodFault {

      if (compareImageProfileSpec == null) {
         throw new IllegalArgumentException(getLocalizedMessage("imageProfile.compare.nullSpecError"));
      }

      URI comparedImageProfileRef = compareImageProfileSpec.comparedImageProfileRef;
      String[] resultVibPackagesPropertyNames = compareImageProfileSpec.resultVibPackagesPropertyNames;

      if (!isImageProfileRef(referenceImageProfileRef)) {
         throw new IllegalArgumentException(getLocalizedMessage("imageProfile.compare.invalidReferenceImageProfileError"));
      }

      if (!isImageProfileRef(comparedImageProfileRef)) {
         throw new IllegalArgumentException(getLocalizedMessage("imageProfile.compare.invalidComparedImageProfileError"));
      }

      if (resultVibPackagesPropertyNames == null) {
         throw new IllegalArgumentException(getLocalizedMessage("imageProfile.compare.invalidVibPackagePropertyNamesError"));
      }

      // One ImageBuilder service, chosen by the reference profile's VC guid, runs both the profile
      // query and the diff. Both profiles must therefore live on that VC.
      if (!areImageProfilesOnSameVc(referenceImageProfileRef, comparedImageProfileRef)) {
         throw new MethodFault(getLocalizedMessage("imageProfile.compare.imageProfilesNotOnSameVcError"));
      }

      // Index 0 is the reference profile and index 1 the compared one. The order matters because
      // diffProfile reports changes relative to its first argument.
      ImageProfile[]  profilePair = getImageProfilePair(referenceImageProfileRef, comparedImageProfileRef);
      String vcGuid = ImageProfileReferenceUtil.getVcGuid(referenceImageProfileRef);
      ImageBuilderService imageBuilderService = _imageBuilderServiceFactory.getService(vcGuid);
      ImageProfileEngine imageProfileEngine = imageBuilderService.getImageProfileEngine();
      ImageProfileCompareResult rawComparisonResult = imageProfileEngine.diffProfile(profilePair[0], profilePair[1]);

      // Each map is keyed by VIB package guid, and the keys are matched against the package ids in
      // the raw diff. A package id with no entry in its map leaves that side of the element null.
      Map<String, Map<String, Object>> referenceImageProfileVibPackageMap =
                                          getImageProfileVibPackageMap(referenceImageProfileRef, resultVibPackagesPropertyNames);
      Map<String, Map<String, Object>> comparedImageProfileVibPackageMap =
                                          getImageProfileVibPackageMap(comparedImageProfileRef, resultVibPackagesPropertyNames);

      ImageProfileComparisonResult transformedComparisonResult =
            transformRawComparisonResult(rawComparisonResult, referenceImageProfileVibPackageMap, comparedImageProfileVibPackageMap);

      return transformedComparisonResult;
   }

   /**
    * Transform the raw image profile compare result into {@link ImageProfileComparisonResult}
    * @param rawComparisonResult the raw compare result
    * @param referenceImageProfileVibPackageMap the map of ImageProfileVibPackage objects
    *   (in the ref image profile), with the identifying property being the packageId / GUID
    * @param comparedImageProfileVibPackageMap the map of ImageProfileVibPackage objects
    *   (in the compared image profile), with the identifying property being the packageId / GUID
    * @return an {@link ImageProfileComparisonResult} object
    */
   private ImageProfileComparisonResult transformRawComparisonResult(ImageProfileCompareResult rawComparisonResult,
                                                                     Map<String, Map<String, Object>> referenceImageProfileVibPackageMap,
                                                                     Map<String, Map<String, Object>> comparedImageProfileVibPackageMap) {
      ImageProfileComparisonResult result = new ImageProfileComparisonResult();
      result.referenceImageProfileName = rawComparisonResult.refProfile.name;
      result.comparedImageProfileName = rawComparisonResult.compProfile.name;

      List<ImageProfileComparisonResultElement> elements = new ArrayList<ImageProfileComparisonResultElement>();
      // One raw element may expand into several result elements. The raw element order is kept.
      for (CompareResultElement rawElement : rawComparisonResult.compareResult) {
         List<ImageProfileComparisonResultElement> transformedElements = transformRawComparisonResultElement(rawElement,
               referenceImageProfileVibPackageMap, comparedImageProfileVibPackageMap);
         elements.addAll(transformedElements);
      }

      result.elements = elements.toArray(new ImageProfileComparisonResultElement[0]);
      return result;
   }

   /**
    * Transform a raw comparison result element into {@link ImageProfileComparisonResultElement} objects
    * @param rawElement the raw compare result element
    * @param referenceImageProfileVibPackageMap the map of ImageProfileVibPackage objects
    *   (in the ref image profile), with the identifying property being the packageId / GUID
    * @param comparedImageProfileVibPackageMap the map of ImageProfileVibPackage objects
    *   (in the compared image profile), with the identifying property being the packageId / GUID
    * @return an {@link ImageProfileComparisonResultElement} list object;<p>
    *         one element per reference package id for the DOWNGRADED / UPGRADED raw element,
    *         and 1 element for the IDENTICAL / REMOVED / ADDED types
    */
   private List<ImageProfileComparisonResultElement> transformRawComparisonResultElement(CompareResultElement rawElement,
                                                                                         Map<String, Map<String, Object>> referenceImageProfileVibPackageMap,
                                                                                         Map<String, Map<String, Object>> comparedImageProfileVibPackageMap) {
      List<ImageProfileComparisonResultElement> result = new ArrayList<ImageProfileComparisonResultElement>();

      // Only the five known raw element types produce output. A raw element of any other type
      // gives an empty list and is silently dropped from the result.
      if (rawElement instanceof Identical) {
         Identical identicalRawElement = (Identical) rawElement;
         ImageProfileComparisonResultElement element = new ImageProfileComparisonResultElement();
         element.type = ImageProfileComparisonResultElementType.IDENTICAL;
         element.referenceVibPackage = referenceImageProfileVibPackageMap.get(identicalRawElement.packageId);
         element.comparedVibPackage = comparedImageProfileVibPackageMap.get(identicalRawElement.packageId);
         result.add(element);

      } else if (rawElement instanceof OnlyInRef) {
         OnlyInRef removedRawElement = (OnlyInRef) rawElement;
         ImageProfileComparisonResultElement element = new ImageProfileComparisonResultElement();
         element.type = ImageProfileComparisonResultElementType.REMOVED;
         element.referenceVibPackage = referenceImageProfileVibPackageMap.get(removedRawElement.packageId);
         result.add(element);

      } else if (rawElement instanceof OnlyInComp) {
         OnlyInComp addedRawElement = (OnlyInComp) rawElement;
         ImageProfileComparisonResultElement element = new ImageProfileComparisonResultElement();
         element.type = ImageProfileComparisonResultElementType.ADDED;
         element.comparedVibPackage = comparedImageProfileVibPackageMap.get(addedRawElement.packageId);
         result.add(element);

      } else if (rawElement instanceof DowngradeFromRef) {
         DowngradeFromRef downgradedRawElement = (DowngradeFromRef) rawElement;
         // Several reference packages can map to one compared package, and each gets its own
         // element sharing that compared package. For example, two refPackageIds and one
         // compPackageId yield two DOWNGRADED elements with the same comparedVibPackage.
         for (String referenceVibPackageGuid : downgradedRawElement.refPackageIds) {
            ImageProfileComparisonResultElement element = new ImageProfileComparisonResultElement();
            element.type = ImageProfileComparisonResultElementType.DOWNGRADED;
            element.referenceVibPackage = referenceImageProfileVibPackageMap.get(referenceVibPackageGuid);
            element.comparedVibPackage = comparedImageProfileVibPackageMap.get(downgradedRawElement.compPackageId);
            result.add(element);
         }

      } else if (rawElement instanceof UpgradeFromRef) {
         UpgradeFromRef upgradedRawElement = (UpgradeFromRef) rawElement;
         // Expanded the same way as the downgrade case: one UPGRADED element per reference package
         // id.
         for (String referenceVibPackageGuid : upgradedRawElement.refPackageIds) {
            ImageProfileComparisonResultElement element = new ImageProfileComparisonResultElement();
            element.type = ImageProfileComparisonResultElementType.UPGRADED;
            element.referenceVibPackage = referenceImageProfileVibPackageMap.get(referenceVibPackageGuid);
            element.comparedVibPackage = comparedImageProfileVibPackageMap.get(upgradedRawElement.compPackageId);
            result.add(element);
         }
      }

      return result;
   }

   /**
    * Get the ImageProfile pair passed as arguments.
    * @param source the reference image profile reference.
    * @param target the compared image profile reference.
    * @return an array containing the source and target profiles in that order.
    * @throws MethodFault if the query does not return exactly two image profiles.
    */
   private ImageProfile[] getImageProfilePair(URI source, URI target) throws MethodFault {
      ImageBuilderService imageBuilderService =
            _imageBuilderServiceFactory.getService(ImageProfileReferenceUtil.getVcGuid(source));
      DepotManager dm = imageBuilderService.getDepotManager();
      DepotManager.ImageProfileFilterSpec filterSpec = AutoDeployUtil.createEmptyImageProfileFilterSpec();
      // A single query matches both profile guids, so the returned array carries no guaranteed
      // order.
      filterSpec.matchGuid = new String[] { ImageProfileReferenceUtil.getImageProfileId(source),
            ImageProfileReferenceUtil.getImageProfileId(target) };

      ImageProfile[] queryResult = dm.queryProfiles(filterSpec, false);
      // Anything other than exactly two profiles aborts the compare rather than diffing a partial
      // pair. The returned profiles are logged for diagnosis.
      if (queryResult.length  != 2) {
         _logger.warn("Identity constraint for two image profiles returned result: " + Arrays.toString(queryResult));
         throw new MethodFault(getLocalizedMessage("imageProfile.compare.imageProfileRetrievalError", source.toString(), target.toString()));
      }

      // The order of input image profiles has to be preserved, which is why we may need to swap
      // the items in the result array
      if (ImageProfileReferenceUtil.getImageProfileId(source).equals(queryResult[0].profileId)) {
         return queryResult;
      } else {
         return new ImageProfile[] { queryResult[1], queryResult[0] };
      }
   }

   /**
    * Retrieve the List[ImageProfileVibPackage] objects associated with an ImageProfile,
    * and transform the outcome to a map of map.
    * @param imageProfileRef the ImageProfile reference
    * @param vibPackagesPropertyNames the properties of ImageProfileVibPackage to retrieve
    * @return a map with keys ImageProfileVibPackage guids / package ids, and values maps of
    *         {propertyName-> propertyValue} for the requested vibPackagesPropertyNames
    * @throws MethodFault if querying the vibPackages relationship fails, returns no ResultSet
    *         or a ResultSet error
    */
   private Map<String, Map<String, Object>> getImageProfileVibPackageMap(URI imageProfileRef,
                                                                         String[] vibPackagesPropertyNames) throws MethodFault {
      // This follows the vibPackages relationship from the image profile to its
      // imagebuilder:VibPackage objects.
      Constraint constraint =
            _querySpecBuilder.createConstraintForRelationship(imageProfileRef,
                                                              "vibPackages",
                                                              "imagebuilder:VibPackage");

      PropertySpec propertySpec = new PropertySpec();
      // Only the caller's requested property names are fetched, and they become the keys of each
      // inner map.
      propertySpec.propertyNames = vibPackagesPropertyNames;
      ResourceSpec resourceSpec = new ResourceSpec();
      resourceSpec.constraint = constraint;
      resourceSpec.propertySpecs = new PropertySpec[] { propertySpec };
      QuerySpec querySpec = new QuerySpec();
      querySpec.resourceSpec = resourceSpec;

      ResultSet resultSet = null;
      // Any query exception becomes a MethodFault with a localized message. The original cause
      // appears only in the log.
      try {
         resultSet = _queryExecutor.getData(querySpec);
      } catch (Exception e) {
         _logger.error("Error retrieving vibPackages for ImageProfile: " + imageProfileRef, e);
         throw new MethodFault(getLocalizedMessage("imageProfile.compare.imageProfileVibPackagesRetrievalError",
                                                   imageProfileRef.toString()));
      }

      if (resultSet == null) {
         _logger.error("Null ResultSet when retrieving vibPackages for ImageProfile: " + imageProfileRef);
         throw new MethodFault(
               getLocalizedMessage("imageProfile.compare.imageProfileVibPackagesRetrievalError",
                                   imageProfileRef.toString()));
      }

      if (resultSet.error != null) {
         _logger.error("ResultSet error when retrieving vibPackages for ImageProfile: " + imageProfileRef, resultSet.error);
         throw new MethodFault(
               getLocalizedMessage("imageProfile.compare.imageProfileVibPackagesRetrievalError",
                                   imageProfileRef.toString()));
      }

      Map<String, Map<String, Object>> result = new HashMap<String, Map<String, Object>>();
      // No items is not an error. The empty map makes every package lookup for this profile return
      // null.
      if (ArrayUtils.isEmpty(resultSet.items)) {
         return result;
      }

      for (ResultItem resultItem : resultSet.items) {
         URI imageProfileVibPackageRef = (URI) resultItem.resourceObject;
         String imageProfileVibPackageGuid = VibPackageReferenceUtil.getVibPackageGuid(imageProfileVibPackageRef);
         // If two items share a package guid, the later one overwrites the earlier one.
         result.put(imageProfileVibPackageGuid, resultItemToPropertyMap(resultItem));
      }

      return result;
   }

   /**
    * Transform a {@link ResultItem} of the form {@link PropertyValue[]}={name, value}
    * to a map of the form [name, value]
    * @param resultItem the {@link ResultItem} to transform
    * @return a {name -> value} map
    */
   private Map<String, Object> resultItemToPropertyMap(ResultItem resultItem) {
      Map<String, Object> propertyMap = new HashMap<String, Object>();
      // If a property name repeats, the last value wins.
      for (PropertyValue propertyValue : resultItem.properties) {
         propertyMap.put(propertyValue.propertyName, propertyValue.value);
      }
      return propertyMap;
   }

   private boolean isImageProfileRef(Object object) {
      return CommonReferenceUtil.isReferenceOfType(object, "imagebuilder:ImageProfile", _objectReferenceService);
   }

   /**
    * Checks whether all of the image profile refs belong to the same VC
    * @param imageProfileRefs a list of image profile references
    * @return true if all refs refer to managed objects on the same VC
    */
   private static boolean areImageProfilesOnSameVc(URI... imageProfileRefs) {
      // With no refs there is nothing to disagree, so the check passes.
      if (imageProfileRefs == null || imageProfileRefs.length == 0) {
         return true;
      }

      // Every other ref is compared against the first ref's VC guid.
      String vcGuid = ImageProfileReferenceUtil.getVcGuid(imageProfileRefs[0]);

      for (int i = 1; i < imageProfileRefs.length; i++) {
         if (!vcGuid.equals(ImageProfileReferenceUtil.getVcGuid(imageProfileRefs[i]))) {
            return false;
         }
      }

      return true;
   }

   /**
    * Messages come from the autodeployservice bundle, loaded through this class's class loader.
    * The parameters are substituted into the message text.
    */
   private static String getLocalizedMessage(String key, String... parameters) {
      return ResourceUtil.getString("autodeployservice", key, parameters,
                                    ImageProfilePropertyProvider.class.getClassLoader());
   }
}

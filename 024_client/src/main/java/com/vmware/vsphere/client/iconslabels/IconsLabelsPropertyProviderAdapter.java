package com.vmware.vsphere.client.iconslabels;

import com.vmware.vise.data.PropertySpec;
import com.vmware.vise.data.query.Comparator;
import com.vmware.vise.data.query.DataServiceExtensionRegistry;
import com.vmware.vise.data.query.DerivedPropertyData;
import com.vmware.vise.data.query.DerivedPropertyInfo;
import com.vmware.vise.data.query.DerivedPropertyProviderAdapter;
import com.vmware.vise.data.query.PropertyConstraint;
import com.vmware.vise.data.query.PropertyRequestSpec;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.QueryUtil;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.data.query.TypeInfo;
import com.vmware.vise.extensionfw.ExtensionInfo;
import com.vmware.vise.extensionfw.ExtensionListener;
import com.vmware.vise.extensionfw.ExtensionService;
import com.vmware.vise.extensionfw.PluginPackageEvent;
import com.vmware.vise.util.BuildProperties;
import com.vmware.vise.util.IdVersionPair;
import com.vmware.vise.util.Pair;
import com.vmware.vise.util.StringUtil;
import com.vmware.vise.util.ValidationUtil;
import com.vmware.vise.util.XMLUtil;
import com.vmware.vise.util.collection.CollectionUtil;
import com.vmware.vsphere.client.iconslabels.model.IconLabelSpec;
import com.vmware.vsphere.client.iconslabels.model.ObjectRepresentationSpec;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This is a Data Service adapter that provides the primaryIconId and labelIds
 * as derived properties to the computed IconIds and LabelIds. The adapter
 * assists in resolving and caching the IconLabelSpec entities that are needed
 * to provide apriori which derived properties are provided for what object
 * types.
 */
public class IconsLabelsPropertyProviderAdapter
   implements DerivedPropertyProviderAdapter, ExtensionListener {
   private static final Log _logger = LogFactory.getLog(IconsLabelsPropertyProviderAdapter.class);
   private static final DerivedPropertyInfo[] EMPTY_DERIVED_PROPERTY_INFO_ARR = new DerivedPropertyInfo[0];
   private static final String PRIMARY_ICONID_PROPERTY_NAME = "primaryIconId";
   private static final String LABELIDS_PROPERTY_NAME = "labelIds";
   private static final String DELIMITER = ";";
   private static final String BEG_TYPES_TOKEN = "<types>";
   private static final String END_TYPES_TOKEN = "</types>";
   private static final String BEG_STRING_TOKEN = "<String>";
   private static final String END_STRING_TOKEN = "</String>";
   private static final IconLabelSpec[] EMPTY_ICON_LABEL_SPEC_ARRAY = new IconLabelSpec[0];
   private static final Set<String> VALID_PROPERTIES = new HashSet<String>();
   /**
    * Read once at class load. It decides whether qualified icon ids use "-" or ":".
    */
   private static final boolean _isH5Client = BuildProperties.isH5Client();

   static {
      VALID_PROPERTIES.add(PRIMARY_ICONID_PROPERTY_NAME);
      VALID_PROPERTIES.add(LABELIDS_PROPERTY_NAME);
   }

   private final ExtensionService _extensionService;
   private final DataServiceExtensionRegistry _registry;
   private final String _iconlabelExtensionPoint;
   private final String _objTypesExtensionPoint;
   private final AtomicInteger _version = new AtomicInteger(0);
   /**
    * The version and the future are held as one pair so they are swapped together. Readers never
    * see a future paired with a different version.
    */
   private final AtomicReference<Pair<Integer, Future<ImmutableDataContainer>>> _dataContainer = new AtomicReference<Pair<Integer, Future<ImmutableDataContainer>>>();

   public IconsLabelsPropertyProviderAdapter(
      ExtensionService extensionService, String iconlabelExtensionPoint,
      String objTypesExtensionPoint,
      DataServiceExtensionRegistry registry) {
      ValidationUtil.paramsNotNull(new Object[]{extensionService,
                                                iconlabelExtensionPoint,
                                                objTypesExtensionPoint,
                                                registry});
      _registry = registry;
      _extensionService = extensionService;
      _iconlabelExtensionPoint = iconlabelExtensionPoint;
      _objTypesExtensionPoint = objTypesExtensionPoint;
   }

   public void initialize() {
      Callable<ImmutableDataContainer> loadOp = createLoadDataContainerOp(0);
      ExecutorService singleThreadExecutor = Executors.newSingleThreadExecutor();
      // The first load runs on its own thread so initialize returns at once. Any query that
      // arrives before the load finishes blocks in getDataContainer.
      Future<ImmutableDataContainer> future = singleThreadExecutor.submit(loadOp);
      // Once the task is completed the executor service will be
      // termintated.
      singleThreadExecutor.shutdown();
      // Version 0 pairs with the first load. handleEvent and getDataContainer read this pair
      // without a null check, so initialize must run before either is called.
      _dataContainer
         .set(new Pair<Integer, Future<ImmutableDataContainer>>(0, future));
   }

   /**
    * Extension Listener interface. Gets triggered when extensions are
    * registered or unregistered.
    */
   public void handleEvent(PluginPackageEvent event) throws Exception {
      // Every event gets a distinct, increasing version. Version 0 is reserved for initialize,
      // which is what makes the first load register and later loads re-register.
      int updateVersion = _version.incrementAndGet();
      _logger.info("got plugin event, icons update version: " + updateVersion);
      final Callable<ImmutableDataContainer> loadOp = createLoadDataContainerOp(updateVersion);
      final FutureTask<ImmutableDataContainer> futureTask = new FutureTask<ImmutableDataContainer>(loadOp);
      final Pair<Integer, Future<ImmutableDataContainer>> newValue = new Pair<Integer, Future<ImmutableDataContainer>>(
         updateVersion, futureTask);

      Pair<Integer, Future<ImmutableDataContainer>> currentValue = null;

      // Retry the CAS until it succeeds, unless an update with the same or a
      // newer version is already installed.
      boolean executeOperation = false;
      while (!executeOperation) {
         currentValue = _dataContainer.get();
         int currentVersion = currentValue.first;
         // A newer or equal version is already installed, so this event's load would be stale.
         // Waiting on the installed future makes the event return only once the data it triggered
         // is loaded.
         if (currentVersion >= updateVersion) {
            _logger.info("Update already running with version: "
               + currentVersion + ",skipping update with version: "
               + updateVersion);
            // Block until the running update is completed.
            getDataContainer();
            return;
         }
         // The swap succeeds only while no other event has replaced the pair since it was read, so
         // of several concurrent events only the highest version is installed. A losing event
         // loops, rereads and either retries or finds a newer version and gives up.
         executeOperation = _dataContainer.compareAndSet(currentValue, newValue);
      }

      // The load runs on the event thread, and only after its future is installed. Readers calling
      // getDataContainer from now on block on this future, not on the older container, until the
      // reload finishes.
      futureTask.run();
   }

   /**
    * Implementation for the DerivedPropertyProviderAdapter interface method. It
    * asks the PropertyProviderAdapter manager for the local icon and label
    * property values for the provided resource objects.
    * 
    * @param propertyRequestSpec
    *           Contains a list of properties to be retrieved for each resource
    *           object. It also contains the source property values with which
    *           an object was registered plus values for the properties that the
    *           data service has retrieved.
    * @return a ResultSet object that contains a list of the items for which
    *         requested properties could be retrieved. ResultSet contains also an
    *         error object that is not null if e.g. an object could not be
    *         found.
    */
   public ResultSet getProperties(PropertyRequestSpec propertyRequestSpec) {
      ValidationUtil.paramsNotNull(new Object[]{propertyRequestSpec});

      Object[] resources = propertyRequestSpec.objects;
      PropertySpec[] specs = propertyRequestSpec.properties;

      if (resources == null || resources.length == 0 || specs == null
         || specs.length == 0) {
         return QueryUtil.EMPTY_RESULT_SET;
      }

      // Validate the request properties.
      boolean shouldProceed = false;
      // Any unsupported name fails the whole request. Specs with null propertyNames are ignored,
      // and if only those are present the result is empty.
      for (PropertySpec spec : specs) {
         if (spec.propertyNames == null) {
            continue;
         }
         for (String propertyName : spec.propertyNames) {
            if (!VALID_PROPERTIES.contains(propertyName)) {
               throw new IllegalArgumentException(
                  "Unsupported property request: " + propertyName);
            }
            shouldProceed = true;
         }
      }

      // Nothing was requested.
      if (!shouldProceed) {
         return QueryUtil.EMPTY_RESULT_SET;
      }

      ResultSet resultSet = new ResultSet();
      final ImmutableDataContainer data = getDataContainer();
      // A null container means the load failed or the wait was interrupted. The request then
      // carries the error instead of items.
      if (data == null) {
         resultSet.items = QueryUtil.EMPTY_RESULT_ITEM_ARRAY;
         resultSet.error = new IllegalStateException(
            "Icons adapter not initialized.");
         return resultSet;
      }

      Map<Object, Map<String, Object>> sourceValuesMap = Collections.emptyMap();
      DerivedPropertyData derivedPropertyData = propertyRequestSpec.derivedPropertyData;
      // Without source values, every object gets an empty property map, so only unconditional
      // specs can match.
      if (derivedPropertyData != null && derivedPropertyData.getSourcePropertyValuesByObject() != null) {
         sourceValuesMap = derivedPropertyData.getSourcePropertyValuesByObject();
      }
      resultSet.items = data
         .getResultItems(sourceValuesMap, resources, specs)
         .toArray(QueryUtil.EMPTY_RESULT_ITEM_ARRAY);

      return resultSet;
   }

   /**
    * Determines if a property is declared as a conditional property for an icon
    * of the provided object type. The method is used by the data service
    * manager to determine if property change events should be generated for
    * that property for the objects of the provided object type.
    * 
    * @param objectType
    *           The type of the object.
    * @param propertyName
    *           The name of the property to be checked.
    * @return true - if the property is declared as a conditional property for
    *         an icon.
    */
   public boolean isIconProperty(String objectType, String propertyName) {
      // Blocks until the current load completes.
      ImmutableDataContainer data = getDataContainer();
      if (data == null) {
         return false;
      }
      Set<String> conditionalProperties = data._iconPropertyNamesByObjectType
         .get(objectType);
      if (conditionalProperties == null) {
         return false;
      }
      return conditionalProperties.contains(propertyName);
   }

   /**
    * Determines if a property is declared as a conditional property for a label
    * of the provided object type. The method is used by the data service
    * manager to determine if property change events should be generated for
    * that property for the objects of the provided object type.
    * 
    * @param objectType
    *           The type of the object.
    * @param propertyName
    *           The name of the property to be checked.
    * @return true - if the property is declared as a conditional property for
    *         a label.
    */
   public boolean isLabelProperty(String objectType, String propertyName) {
      // Blocks until the current load completes.
      ImmutableDataContainer data = getDataContainer();
      if (data == null) {
         return false;
      }
      Set<String> conditionalProperties = data._labelPropertyNamesByObjectType
         .get(objectType);
      if (conditionalProperties == null) {
         return false;
      }
      return conditionalProperties.contains(propertyName);
   }

   private ImmutableDataContainer getDataContainer() {
      // Always reads the latest installed future, so a caller sees the newest data once it is
      // loaded. It returns null when the wait is interrupted or the load threw; the interrupt flag
      // is restored in both interrupt cases.
      final Future<ImmutableDataContainer> future = _dataContainer.get().second;
      try {
         return future.get();
      } catch (InterruptedException e) {
         _logger
            .info("Interrupted while awaiting data container to load.");
         Thread.currentThread().interrupt();
      } catch (ExecutionException e) {
         final Throwable cause = e.getCause();
         if (cause instanceof InterruptedException) {
            Thread.currentThread().interrupt();
         } else {
            _logger.error("Failed to load data container: ", cause);
         }
      }
      return null;
   }

   private Callable<ImmutableDataContainer> createLoadDataContainerOp(
      final int version) {
      Callable<ImmutableDataContainer> loadOp = new Callable<ImmutableDataContainer>() {

         public ImmutableDataContainer call() throws Exception {
            _logger.info("Actually running update with version: "
               + version);
            // Only the initial load (version 0) calls registerDataAdapter. Every reload replaces
            // the registration through reRegisterDataAdapter.
            ImmutableDataContainer newValue = initializeDataContainer(version == 0);
            _logger.info("Completed update with version: " + version);

            return newValue;
         }
      };
      return loadOp;
   }

   /**
    * Builds the data structures needed to evaluate which derived properties
    * (primaryIconId and labelIds) are supported for a given expanded
    * object type.
    * @param registerAdapter true to register the adapter, false to re-register it
    * @return the newly built data container
    */
   private ImmutableDataContainer initializeDataContainer(
      boolean registerAdapter) throws Exception {
      ImmutableDataContainer dataContainer = new ImmutableDataContainer(
         _extensionService, _iconlabelExtensionPoint,
         _objTypesExtensionPoint);
   

      List<TypeInfo> typeInfos = new ArrayList<TypeInfo>();
      for (String type : dataContainer._allTypes) {
         Set<String> allSourceProperties = dataContainer._iconPropertyNamesByObjectType.get(type);
         Set<String> allSourcePropertiesForLabels = dataContainer._labelPropertyNamesByObjectType.get(type);

         // Derived properties for the expanded type
         List<DerivedPropertyInfo> derivedProps = new ArrayList<DerivedPropertyInfo>(
            2);

         List<String> supportedProperties = new ArrayList<String>();

         // A derived property, with its source properties, is declared only when some spec for the
         // type has conditions. A type with only unconditional specs still lists the property as
         // supported, but with no source properties.
         if (allSourceProperties != null && !allSourceProperties.isEmpty()) {
            // Add the primary icon property and cache the source properties
            DerivedPropertyInfo iconIdDerivedPropDef = new DerivedPropertyInfo();
            iconIdDerivedPropDef.propertyName = PRIMARY_ICONID_PROPERTY_NAME;
            iconIdDerivedPropDef.sourcePropertyNames = allSourceProperties
               .toArray(StringUtil.EMPTY_STRING_ARR);
            derivedProps.add(iconIdDerivedPropDef);
            supportedProperties.add(PRIMARY_ICONID_PROPERTY_NAME);
         } else {
            // Check if we have unconditional icons. If we have - support the
            // 'icon' property.
            Collection<IconLabelSpec> primary = dataContainer._primaryIconSpecsByObjectType.get(type);
            Collection<IconLabelSpec> secondary = dataContainer._secondaryIconSpecsByObjectType.get(type);
            if (hasUnconditionalSpecs(primary) || 
                hasUnconditionalSpecs(secondary)) {
               supportedProperties.add(PRIMARY_ICONID_PROPERTY_NAME);
            }
         }

         if (allSourcePropertiesForLabels != null
            && !allSourcePropertiesForLabels.isEmpty()) {
            // Register the derived property only if there are source properties
            // defined for this type
            DerivedPropertyInfo labelIdDerivedPropDef = new DerivedPropertyInfo();
            labelIdDerivedPropDef.propertyName = LABELIDS_PROPERTY_NAME;
            labelIdDerivedPropDef.sourcePropertyNames = allSourcePropertiesForLabels
               .toArray(StringUtil.EMPTY_STRING_ARR);
            derivedProps.add(labelIdDerivedPropDef);
            supportedProperties.add(LABELIDS_PROPERTY_NAME);
         } else {
            // Check if we have unconditional labels. If we have - support the
            // 'labels' property.
            Collection<IconLabelSpec> primary = dataContainer._primaryLabelSpecsByObjectType.get(type);
            Collection<IconLabelSpec> secondary = dataContainer._secondaryLabelSpecsByObjectType.get(type);
            if (hasUnconditionalSpecs(primary) || 
                hasUnconditionalSpecs(secondary)) {
               supportedProperties.add(LABELIDS_PROPERTY_NAME);
            }
         }

         // Types for which neither property can ever have a value are not registered.
         if (supportedProperties.isEmpty()) {
            // Skip adding type info if there are no properties supported.
            continue;
         }

         TypeInfo typeInfo = new TypeInfo();
         typeInfo.derivedProperties = derivedProps
            .toArray(EMPTY_DERIVED_PROPERTY_INFO_ARR);
         typeInfo.properties = supportedProperties
            .toArray(StringUtil.EMPTY_STRING_ARR);
         typeInfo.type = type;
         typeInfos.add(typeInfo);

         if (_logger.isInfoEnabled()) {
            StringBuilder strBuilder = new StringBuilder();
            strBuilder.append("Creating Type Info for: " + typeInfo.type);
            strBuilder.append("supported properties: " + supportedProperties);
            strBuilder.append("derived properties: " + derivedProps);
            _logger.info(strBuilder);
         }
      }

      // With no type infos, neither registerDataAdapter nor reRegisterDataAdapter is called, yet
      // the new container is still installed.
      if (typeInfos.isEmpty()) {
         _logger.warn("Empty type infos. Skipping registration.");
         return dataContainer;
      }

      // Register or update the registration of the data adapter.
      if (registerAdapter) {
         _registry.registerDataAdapter(this, typeInfos
            .toArray(QueryUtil.EMPTY_TYPE_INFO));
      } else {
         _registry.reRegisterDataAdapter(this, typeInfos
            .toArray(QueryUtil.EMPTY_TYPE_INFO));
      }
      return dataContainer;
   }
   
   private boolean hasUnconditionalSpecs(Collection<IconLabelSpec> icons){
      if (icons == null || icons.isEmpty()) {
         return false;
      }
      for (IconLabelSpec spec : icons) {
         // A spec is unconditional when it has neither conditionalProperties nor conditions, so it
         // applies to every object of its type.
         if (spec == null) {
            continue;
         }
         if ((spec.conditionalProperties == null || 
              spec.conditionalProperties.length == 0) &&
             (spec.conditions == null || spec.conditions.length == 0)) {
            return true; 
         }
      }
      return false;
   }

   /**
    * Finds the first non-null of the provided IconLabelSpec objects and
    * returns its iconId property.
    * 
    * @param validSpecs
    *           An array of IconLabelSpec objects.
    * @return the iconId of the first non-null IconLabelSpec object or empty
    *         string if the provided array contains no non-null IconLabelSpec
    *         object.
    */
   private static String getIconPropertyFromSpecs(IconLabelSpec[] validSpecs) {
      // The first non-null spec in match order wins. An empty array yields "", which the caller
      // treats as "no icon" and falls back on.
      for (int idx = 0; idx < validSpecs.length; idx++) {
         IconLabelSpec iconSpecs = validSpecs[idx];
         if (iconSpecs != null) {
            return iconSpecs.iconId;
         }
      }

      _logger.warn("No icon property found");
      return "";
   }

   /**
    * Aggregates labelIds of all IconLabelSpec objects from the provided array
    * of specs. A delimiter string is used to separate the individual labelId
    * values. Returns an empty string if none of the provided IconLabelSpec
    * objects contains a non-null labelId property.
    * 
    * @param validSpecs
    *           An array of IconLabelSpec objects.
    */
   private static String getLabelsPropertyFromSpecs(IconLabelSpec[] validSpecs) {

      StringBuilder strBuilder = new StringBuilder();
      // Specs with a null or empty labelId are skipped, e.g. labels "x", null, "y" give "x;y". A
      // leading delimiter is stripped, and "" means no labels.
      for (int idx = 0; idx < validSpecs.length; idx++) {
         if (StringUtil.isNullOrEmpty(validSpecs[idx].labelId)) {
            continue;
         }
         strBuilder.append(DELIMITER);
         strBuilder.append(validSpecs[idx].labelId);
      }
      String labelIds = strBuilder.toString();

      if (labelIds.startsWith(DELIMITER)) {
         labelIds = labelIds.substring(DELIMITER.length());
      }

      return labelIds;
   }

   /**
    * Retrieves the list of IconLabelSpec objects associated with the provided
    * objectType from the provided map and checks if the provided
    * objectProperties satisfy the conditions in the retrieved specs. This
    * causes returning a list with those specs that fulfill the requirements.
    * This method does not vary for specIds or labelIds - it just checks the
    * conditions of any specs.
    * 
    * @param specMap
    *           the HashMap that is the source of the specs list for this
    *           objectType. It can be the iconSpecsByObjectType or
    *           labelSpecsByObjectType.
    * @param objectType
    *           The type of the resource object for which the provided
    *           objectProperties are.
    * @param objectProperties
    *           A map with property names and their values for the resource
    *           object.
    * @return An array of IconLabelSpec objects that have satisfied conditions
    *         for the provided objectType and provided objectProperties.
    */
   private static IconLabelSpec[] getSpecsSatisfyingProperties(
      Map<String, List<IconLabelSpec>> specMap, String objectType,
      Map<String, Object> objectProperties) {
      List<IconLabelSpec> validSpecs = new ArrayList<IconLabelSpec>();

      List<IconLabelSpec> specs = specMap.get(objectType);
      if (specs == null) {
         return EMPTY_ICON_LABEL_SPEC_ARRAY;
      }
      // A spec matches only if all of its conditionalProperties and all of its conditions hold. A
      // spec with neither always matches. The order of the returned array follows the registration
      // order in the list.
      for (IconLabelSpec spec : specs) {
         boolean conditionalPropertiesSatisfied = propertiesSatisfyConditionalProperties(
            spec.conditionalProperties, objectProperties);

         boolean conditionsSatisfied = propertiesSatisfyConditions(
            spec.conditions, objectProperties);

         if (conditionalPropertiesSatisfied && conditionsSatisfied) {
            validSpecs.add(spec);
         }
      }
      return validSpecs.toArray(EMPTY_ICON_LABEL_SPEC_ARRAY);
   }

   private static boolean propertiesSatisfyConditionalProperties(
      String[] requiredProperties, Map<String, Object> actualProperties) {
      boolean satisfy = true;
      if (requiredProperties != null) {
         for (int idx = 0; idx < requiredProperties.length; idx++) {
            satisfy = conditionalPropertySatisfied(requiredProperties[idx],
               actualProperties);
            if (!satisfy) {
               break;
            }
         }
      }
      return satisfy;
   }

   private static boolean conditionalPropertySatisfied(
      String conditionalPropertyName, Map<String, Object> actualProperties) {

      // The empty-map check comes before negation is applied, so an object with no source values
      // fails even a negated condition.
      if (StringUtil.isNullOrEmpty(conditionalPropertyName)
         || actualProperties == null || actualProperties.size() == 0) {
         // Always return false so the invalid spec is not considered
         return false;
      }

      // A leading '!' inverts the test on the property named after it. A Boolean counts as is, and
      // a String counts as true only if Boolean.valueOf accepts it ("true" in any case). Any other
      // non-null value counts as true, and a missing value counts as false, so "!prop" passes when
      // prop is absent.
      boolean negation = (conditionalPropertyName.charAt(0) == '!');
      Object value = actualProperties
         .get(removeNegationOperatorIfNeeded(conditionalPropertyName));
      boolean conditionPassed = false;

      if (value instanceof Boolean) {
         conditionPassed = ((Boolean) value).booleanValue();
      } else if (value instanceof String) {
         conditionPassed = Boolean.valueOf((String) value).booleanValue();
      } else if (value != null) {
         conditionPassed = true;
      }

      if (negation) {
         return !conditionPassed;
      }

      return conditionPassed;
   }

   /**
    * Checks if the actual property values of a resource object satisfy the
    * complex conditions in an IconLabelSpec.
    * 
    * @param conditions
    *           the array of complex conditions in an IconLabelSpec. Can be
    *           null.
    * @param actualProperties
    *           the map of actual properties - property name points to property
    *           value. Can be null.
    * @return true if the conditions parameter is null or if all complex
    *         conditions are satisfied for the resource object represented by the
    *         propertyValues map. false is returned if at least one of the
    *         complex conditions are not satisfied.
    */
   private static boolean propertiesSatisfyConditions(
      PropertyConstraint[] conditions, Map<String, Object> actualProperties) {
      boolean satisfy = true;
      if (conditions != null) {
         for (int idx = 0; idx < conditions.length; idx++) {
            satisfy = conditionSatisfied(conditions[idx], actualProperties);
            if (!satisfy) {
               break;
            }
         }
      }
      return satisfy;
   }

   /**
    * Checks if the actual property values of a resource object satisfy a
    * complex condition.
    * 
    * @param condition
    *           represents a complex condition where a specified property
    *           (condition.propertyName) must have value compared in a specified
    *           way (condition.comparator) to the specified value
    *           (condition.comparableValue).
    * @param actualProperties
    *           the map of actual properties - property name points to property
    *           value. Can be null.
    * @return false if the condition has no comparator or property name, or if
    *         the map of actual properties is null or empty. true is returned if
    *         the specified property value fulfills the specified requirement.
    */
   private static boolean conditionSatisfied(PropertyConstraint condition,
      Map<String, Object> actualProperties) {
      // Always return false so the invalid spec is not considered.
      if (condition.comparator == null
         || StringUtil.isNullOrEmpty(condition.propertyName)
         || actualProperties == null || actualProperties.size() == 0) {
         return false;
      }

      Object actualPropValue = actualProperties.get(condition.propertyName);
      Object compareToValue = condition.comparableValue;
      Comparator comp = condition.comparator;

      if (Comparator.EQUALS == comp) {
         if (compareValues(actualPropValue, compareToValue) == 0) {
            return true;
         }
      } else if (Comparator.SMALLER == comp) {
         if (compareValues(actualPropValue, compareToValue) < 0) {
            return true;
         }

      } else if (Comparator.GREATER == comp) {
         if (compareValues(actualPropValue, compareToValue) > 0) {
            return true;
         }
      } else if (Comparator.NOT_EQUALS == comp) {
         if (compareValues(actualPropValue, compareToValue) != 0) {
            return true;
         }
      } else if (Comparator.CONTAINS == comp) {
         // CONTAINS is a case-sensitive substring test and holds only when both values are
         // Strings. Comparators not listed here never match.
         if ((actualPropValue instanceof String)
            && (compareToValue instanceof String)) {
            String actualPropValueStr = (String) actualPropValue;
            String compareToValueStr = (String) compareToValue;
            if (actualPropValueStr.indexOf(compareToValueStr) >= 0) {
               return true;
            }
         }
      }
      return false;
   }

   private static int compareValues(Object actual, Object comparable) {
      int diff = 0;
      // The comparison is made on toString text ignoring case. For example, "ON" equals "on", and
      // "10" is smaller than "9". A null sorts before any non-null value, and two nulls are equal.
      if (actual instanceof Comparable && comparable instanceof Comparable
         && actual.getClass() == comparable.getClass()) {
         ((Comparable) actual).compareTo(comparable);
      }
      if (actual != null && comparable != null) {
         diff = actual.toString().compareToIgnoreCase(comparable.toString());
      } else if (actual == comparable) {
         diff = 0;
      } else {
         diff = ((actual == null) ? -1 : 1);
      }
      return diff;
   }

   /**
    * Retrieves the package id out of an ExtensionInfo object for an extension.
    * This is the package id of the plugin-package that has registered the
    * extension.
    * 
    * @param extensionInfo
    *           The ExtensionInfo object for which the extension's package id is
    *           to be retrieved.
    */
   private static String getPackageIdFromExtensionInfo(
      ExtensionInfo extensionInfo, ExtensionService extensionService)
      throws Exception {
      IdVersionPair pkgIdVerPair = extensionService.getPluginInfo(
         extensionInfo.getPluginRef()).getPackageRef();
      // A plugin without a package reference maps to "". This equals only a type whose declaring
      // extension also had no package reference.
      if (pkgIdVerPair == null) {
         return "";
      } else {
         return pkgIdVerPair.getId();
      }
   }

   /**
    * Extracts all object types from an extension XML with object type
    * information. The types are read from the types block, either as
    * String elements inside a single types element or as a sequence of
    * types elements.
    */
   private static List<String> getTypesFromObjectTypeInfoXml(
      String extensionObject) {
      List<String> extensionTypes = new ArrayList<String>();

      // Two layouts are accepted. If any <String> element is present, only the first <types> block
      // is read and each <String> inside it is a type, e.g.
      // "<types><String>A</String><String>B</String></types>" gives [A, B]. Otherwise the text
      // from the first <types> to the last </types> is scanned and each <types> element is one
      // type, e.g. "<types>A</types><types>B</types>" gives [A, B].
      boolean idRemoveEnabled = extensionObject.contains(BEG_STRING_TOKEN);

      int beginIdx = extensionObject.indexOf(BEG_TYPES_TOKEN);
      int endIdx = -1;
      if(idRemoveEnabled){//get first occurrence
         endIdx = extensionObject.indexOf(END_TYPES_TOKEN);
      }
      else{//get last occurrence
         endIdx= extensionObject.lastIndexOf(END_TYPES_TOKEN);
      }

      // Without both tokens the extension contributes no types.
      if (beginIdx == -1 || endIdx == -1) {
         return extensionTypes;
      }

      String typesBlock = null;
      if(idRemoveEnabled){
         typesBlock = extensionObject.substring(beginIdx + BEG_TYPES_TOKEN.length(), endIdx);
         extensionTypes = parseTypes(typesBlock, BEG_STRING_TOKEN, END_STRING_TOKEN);
      }
      else{
         typesBlock = extensionObject.substring(beginIdx, endIdx + END_TYPES_TOKEN.length());
         extensionTypes = parseTypes(typesBlock, BEG_TYPES_TOKEN, END_TYPES_TOKEN);
      }
      return extensionTypes;
   }

   private static List<String> parseTypes(String extensionObject, String beginToken, String endToken) {
      List<String> extensionTypes = new ArrayList<String>();
      // The tokens contain no regex metacharacters, so they match literally. The reluctant group
      // pairs each begin token with the nearest end token. Empty elements are skipped because at
      // least one character is required. Elements that span a line break are not matched, because
      // '.' does not match newlines.
      Pattern pattern = Pattern.compile(beginToken+"(.+?)"+endToken);
      Matcher matcher = pattern.matcher(extensionObject);
      while(matcher.find()){
         extensionTypes.add(matcher.group(1));
      }
      return extensionTypes;
   }

   private static String getBundleNameFromExtensionInfo(
      ExtensionInfo extensionInfo, ExtensionService extensionService)
      throws Exception {
      return extensionService.getPluginInfo(extensionInfo.getPluginRef())
         .getDefaultBundle();
   }

   private static void addSpecsToSpecByObjectTypeMaps(
      Map<String, List<IconLabelSpec>> iconSpecsByObjectType,
      Map<String, List<IconLabelSpec>> labelSpecsByObjectType,
      String objectType, IconLabelSpec[] objectSpecs) {
      for (IconLabelSpec objectSpec : objectSpecs) {
         // Null entries in a spec collection are ignored. A spec with both an iconId and a labelId
         // is added to both maps.
         if (objectSpec == null) {
            continue;
         }
         if (!StringUtil.isNullOrEmpty(objectSpec.iconId)) {
            List<IconLabelSpec> specs = iconSpecsByObjectType.get(objectType);
            if (specs == null) {
               specs = new ArrayList<IconLabelSpec>();
               iconSpecsByObjectType.put(objectType, specs);
            }
            specs.add(objectSpec);
         }
         if (!StringUtil.isNullOrEmpty(objectSpec.labelId)) {
            List<IconLabelSpec> specs = labelSpecsByObjectType
               .get(objectType);
            if (specs == null) {
               specs = new ArrayList<IconLabelSpec>();
               labelSpecsByObjectType.put(objectType, specs);
            }
            specs.add(objectSpec);
         }
      }
   }

   /**
    * Extracts property names from conditions and conditionalProperties of the
    * provided IconLabelSpec objects.
    */
   private static Set<String> extractPropertyNames(List<IconLabelSpec> specs) {
      Set<String> conditionalProperties = new HashSet<String>();
      // Both the conditionalProperties and the conditions of a spec are collected here.
      for (IconLabelSpec spec : specs) {
         if (spec.conditionalProperties != null) {
            for (String conditionalPropertyName : spec.conditionalProperties) {
               // "!x" and "x" both register x, since a change of x affects either condition.
               conditionalProperties
                  .add(removeNegationOperatorIfNeeded(conditionalPropertyName));
            }
         }
         if (spec.conditions != null) {
            for (PropertyConstraint condition : spec.conditions) {
               conditionalProperties.add(condition.propertyName);
            }
         }
      }
      return conditionalProperties;
   }

   private static String removeNegationOperatorIfNeeded(String condition) {
      if (StringUtil.isNullOrEmpty(condition)) {
         return condition;
      }
      if (condition.charAt(0) == '!') {
         return condition.substring(1);
      }
      return condition;
   }

   private static ObjectRepresentationSpec transformIconLabelIds(
      ObjectRepresentationSpec objectSpec, String pluginBundle) {
      if (objectSpec.specCollection == null) {
         _logger
            .error("Invalid null icon/label specCollection for objectType "
               + objectSpec.objectType + " in " + pluginBundle);
         return objectSpec;
      }

      // Specs are rewritten in place, so the parsed spec objects hold fully qualified ids from
      // here on.
      for (IconLabelSpec spec : objectSpec.specCollection) {
         spec.iconId = getFullyQualifiedResouceId(spec.iconId, pluginBundle, true);
         spec.labelId = getFullyQualifiedResouceId(spec.labelId, pluginBundle, false);
      }
      return objectSpec;
   }

   private static String getFullyQualifiedResouceId(String resourceId,
      String bundle, boolean isIcon) {
      if (StringUtil.isNullOrEmpty(resourceId)) {
         return resourceId;
      }

      // Only the text inside the first braces is kept; anything outside them is dropped. With
      // bundle "b": "{img}" becomes "b:img", or "b-img" for an icon in the H5 client. "{x:img}"
      // stays "x:img", or becomes "x-img" for an H5 icon. An id without braces is returned
      // unchanged.
      int beginIdx = resourceId.indexOf("{");
      int endIdx = resourceId.indexOf("}");

      if (beginIdx == -1 || endIdx == -1) {
         return resourceId;
      }

      String idContent = resourceId.substring(beginIdx + 1, endIdx);
      String[] arr = idContent.split(":");

      if (arr.length == 2) {
         if (_isH5Client && isIcon) {
            //replace colon with dash
            idContent = arr[0] + "-" + arr[1];
         }
      } else if (arr.length == 1 && bundle != null) {
         idContent = (bundle + (_isH5Client && isIcon ? "-" : ":") + idContent);
      } else {
         _logger.error("Invalid resource id expression: " + resourceId);
      }
      return idContent;
   }

   /**
    * Represents an immutable container class for all icon/label information.
    */
   private static class ImmutableDataContainer {
      private final Map<String, Set<String>> _iconPropertyNamesByObjectType;
      private final Map<String, Set<String>> _labelPropertyNamesByObjectType;
      private final Set<String> _allTypes;
      private final Map<String, List<IconLabelSpec>> _primaryIconSpecsByObjectType;
      private final Map<String, List<IconLabelSpec>> _secondaryIconSpecsByObjectType;
      private final Map<String, List<IconLabelSpec>> _primaryLabelSpecsByObjectType;
      private final Map<String, List<IconLabelSpec>> _secondaryLabelSpecsByObjectType;

      /**
       * Everything is built before the constructor returns and is exposed only through
       * unmodifiable views. A container handed out by a completed future is therefore fully built
       * and never changes.
       */
      ImmutableDataContainer(
         ExtensionService extensionService, 
         String iconlabelExtensionPoint,
         String objTypesExtensionPoint) throws Exception {
         final Map<String, String> pkgByObjectType = initializePackageIdByObjectTypeMap(
            extensionService, objTypesExtensionPoint);

         Map<String, List<IconLabelSpec>> primaryIconSpecsByObjectType = new HashMap<String, List<IconLabelSpec>>();
         Map<String, List<IconLabelSpec>> secondaryIconSpecsByObjectType = new HashMap<String, List<IconLabelSpec>>();
         Map<String, List<IconLabelSpec>> primaryLabelSpecsByObjectType = new HashMap<String, List<IconLabelSpec>>();
         Map<String, List<IconLabelSpec>> secondaryLabelSpecsByObjectType = new HashMap<String, List<IconLabelSpec>>();

         buildSpecsByObjectTypeMaps(extensionService, iconlabelExtensionPoint,
            pkgByObjectType, primaryIconSpecsByObjectType,
            secondaryIconSpecsByObjectType, primaryLabelSpecsByObjectType,
            secondaryLabelSpecsByObjectType);

         _primaryIconSpecsByObjectType = CollectionUtil
            .getUnmodifiableMapOfLists(primaryIconSpecsByObjectType);

         _secondaryIconSpecsByObjectType = CollectionUtil
            .getUnmodifiableMapOfLists(secondaryIconSpecsByObjectType);
         _primaryLabelSpecsByObjectType = CollectionUtil
            .getUnmodifiableMapOfLists(primaryLabelSpecsByObjectType);
         _secondaryLabelSpecsByObjectType = CollectionUtil
            .getUnmodifiableMapOfLists(secondaryLabelSpecsByObjectType);
         
         // Initialize the icon spec property names for each object type
         Map<String, Set<String>> primaryIconPropertyNamesByObjectType = buildPropertyNamesByObjectType(primaryIconSpecsByObjectType);
         Map<String, Set<String>> secondaryIconPropertyNamesByObjectType = buildPropertyNamesByObjectType(secondaryIconSpecsByObjectType);
         // Primary and secondary property names are merged, because a change in either can alter
         // the resolved icon or labels.
         List<Map<String, Set<String>>> iconPropertyNamesByObjectType = new ArrayList<Map<String, Set<String>>>(2);
         iconPropertyNamesByObjectType.add(primaryIconPropertyNamesByObjectType);
         iconPropertyNamesByObjectType.add(secondaryIconPropertyNamesByObjectType);
         _iconPropertyNamesByObjectType = CollectionUtil.getUnmodifiableMapOfSets(
                     CollectionUtil.mergeSets(iconPropertyNamesByObjectType));

         // Initialize the label spec property names for each object type
         Map<String, Set<String>> primaryLabelPropertyNamesByObjectType = buildPropertyNamesByObjectType(primaryLabelSpecsByObjectType);
         Map<String, Set<String>> secondaryLabelPropertyNamesByObjectType = buildPropertyNamesByObjectType(secondaryLabelSpecsByObjectType);
         List<Map<String, Set<String>>> labelPropertyNamesByObjectType = new ArrayList<Map<String, Set<String>>>(2);
         labelPropertyNamesByObjectType.add(primaryLabelPropertyNamesByObjectType);
         labelPropertyNamesByObjectType.add(secondaryLabelPropertyNamesByObjectType);
         _labelPropertyNamesByObjectType = CollectionUtil.getUnmodifiableMapOfSets(
                     CollectionUtil.mergeSets(labelPropertyNamesByObjectType));
         
         // Every type that has any icon or label spec, primary or secondary, is considered for
         // registration.
         Set<String> allTypes = new HashSet<String>();
         allTypes.addAll(primaryIconSpecsByObjectType.keySet());
         allTypes.addAll(secondaryIconSpecsByObjectType.keySet());
         allTypes.addAll(primaryLabelSpecsByObjectType.keySet());
         allTypes.addAll(secondaryLabelSpecsByObjectType.keySet());
         _allTypes = Collections.unmodifiableSet(allTypes);
      }
      
      private List<ResultItem> getResultItems(Map<Object, Map<String, Object>> sourceValuesMap,
                                            Object[] resources, PropertySpec[] specs) {
         List<ResultItem> retItems = new ArrayList<ResultItem>();
         for (Object resource : resources) {
            // Resources with no source values are matched against an empty map instead of being
            // skipped.
            Map<String, Object> objectProperties = sourceValuesMap.get(resource);
            if (objectProperties == null) {
               objectProperties = Collections.emptyMap();
            }
            ResultItem newItem = getResultItemWithRequestedProperties(resource, objectProperties, specs);

            if (newItem != null) {
               retItems.add(newItem);
            }
         }
         return retItems;

      }
         
      private ResultItem getResultItemWithRequestedProperties(
                  Object resource, Map<String, Object> retrievedProperties,PropertySpec[] specs) {
         ResultItem newItem = new ResultItem();
         newItem.resourceObject = resource;
         
         IconLabelSpec[] iconIdSpecs = getSpecsSatisfyingProperties(
                     _primaryIconSpecsByObjectType,
                     QueryUtil.getReferenceType(resource), retrievedProperties);
         IconLabelSpec[] optionIconIdSpecs = getSpecsSatisfyingProperties(
                     _secondaryIconSpecsByObjectType,
                     QueryUtil.getReferenceType(resource), retrievedProperties);

         IconLabelSpec[] labelIdSpecs = getSpecsSatisfyingProperties(
                     _primaryLabelSpecsByObjectType,
                     QueryUtil.getReferenceType(resource), retrievedProperties);
         IconLabelSpec[] optionLabelIdSpecs = getSpecsSatisfyingProperties(
                     _secondaryLabelSpecsByObjectType,
                     QueryUtil.getReferenceType(resource), retrievedProperties);

         boolean propertySet = false;
         List<PropertyValue> propertyValues = new ArrayList<PropertyValue>();
         
         
         for (PropertySpec s: specs) {
            if (s.propertyNames == null) {
               continue;
            }
            for (String prop : s.propertyNames) {
               PropertyValue propertyValue = new PropertyValue();
               propertyValue.propertyName = prop;
               propertyValue.resourceObject = resource;
               String value = null;
               // The first matching primary spec gives the icon. The secondary specs are consulted
               // only when no primary spec yields a non-empty id.
               if (prop.compareTo(IconsLabelsPropertyProviderAdapter.PRIMARY_ICONID_PROPERTY_NAME) == 0) {
                  value = getIconPropertyFromSpecs(iconIdSpecs);
                  if (StringUtil.isNullOrEmpty(value)) {
                     value = getIconPropertyFromSpecs(optionIconIdSpecs);
                  }
               } else if (prop.compareTo(IconsLabelsPropertyProviderAdapter.LABELIDS_PROPERTY_NAME) == 0) {
                  // Primary labels come first, then secondary labels, e.g. primary "a;b" and
                  // secondary "c" give "a;b;c". When neither side has a label, value stays null
                  // and the property is left out.
                  String value1 = getLabelsPropertyFromSpecs(labelIdSpecs);
                  String value2 = getLabelsPropertyFromSpecs(optionLabelIdSpecs);
                  if(StringUtil.isNullOrEmpty(value1) == false && StringUtil.isNullOrEmpty(value2) == false){
                     value = value1 + IconsLabelsPropertyProviderAdapter.DELIMITER + value2;
                  }else{
                     if(StringUtil.isNullOrEmpty(value1) == false){
                        value = value1;
                     }
                     if(StringUtil.isNullOrEmpty(value2) == false){
                        value = value2;
                     }
                  }
               }
               if (value != null) {
                  propertyValue.value = value;
                  propertyValues.add(propertyValue);
                  propertySet = true;
               }
            }
         }
         // A resource for which no requested property got a value produces no item and is missing
         // from the result set.
         if (propertySet == false) {
            return null;
         }
         
         newItem.properties = propertyValues.toArray(QueryUtil.EMPTY_PROPERTY_VALUE_ARRAY);
         return newItem;
      }

      private static Map<String, String> initializePackageIdByObjectTypeMap(
         ExtensionService extensionService, String objTypesExtensionPoint)
         throws Exception {

         ExtensionInfo[] objTypeExtensions = extensionService
            .getExtensionInfos(objTypesExtensionPoint);
         Map<String, String> pkgIdsByObjType = new HashMap<String, String>();
         for (ExtensionInfo ext : objTypeExtensions) {
            String pkgId = getPackageIdFromExtensionInfo(ext, extensionService);
            List<String> types = getTypesFromObjectTypeInfoXml(ext
               .getObjectXmlStr());
            for (String type : types) {
               if (!StringUtil.isNullOrEmpty(type)) {
                  // If two extensions declare the same type, the one read later owns it.
                  pkgIdsByObjType.put(type, pkgId);
               } else {
                  _logger.warn("Empty type in extension: " + ext.getId()
                     + ", in plugin-package: " + pkgId);
               }
            }
         }
         return pkgIdsByObjType;
      }

      private static void buildSpecsByObjectTypeMaps(
         ExtensionService extensionService, String iconlabelExtensionPoint,
         Map<String, String> pkgByObjectType,
         Map<String, List<IconLabelSpec>> primaryIconSpecsByObjectType,
         Map<String, List<IconLabelSpec>> secondaryIconSpecsByObjectType,
         Map<String, List<IconLabelSpec>> primaryLabelSpecsByObjectType,
         Map<String, List<IconLabelSpec>> secondaryLabelSpecsByObjectType)
         throws Exception {

         ExtensionInfo[] iconLabelSpecs = extensionService
            .getExtensionInfos(iconlabelExtensionPoint);
         // Each extension is parsed inside its own try, so a malformed extension is logged and
         // skipped without aborting the rest of the load.
         for (ExtensionInfo spec : iconLabelSpecs) {
            try {
               ObjectRepresentationSpec objectSpec = IconsLabelsPropertyParser
                  .createObjectFromXml(XMLUtil.parseXml(
                     spec.getObjectXmlStr()).getDocumentElement(),
                        ObjectRepresentationSpec.class);
               if (objectSpec == null) {
                  _logger.warn("The object is null for the extension: "
                     + spec.getId());
               } else {
                  objectSpec = transformIconLabelIds(objectSpec,
                     getBundleNameFromExtensionInfo(spec, extensionService));
                  
                  String pluginPkgId = getPackageIdFromExtensionInfo(spec, extensionService);
                  String objectType = objectSpec.objectType;
                  // A spec is primary only when it comes from the same plugin package that
                  // declared its object type through the object-types extension point. Specs for
                  // undeclared types, or from other packages, go to the secondary maps.
                  if (pluginPkgId.equals(pkgByObjectType.get(objectType))) {
                     addSpecsToSpecByObjectTypeMaps(
                        primaryIconSpecsByObjectType,
                        primaryLabelSpecsByObjectType, objectType,
                        objectSpec.specCollection);
                  } else {
                     addSpecsToSpecByObjectTypeMaps(
                        secondaryIconSpecsByObjectType,
                        secondaryLabelSpecsByObjectType, objectType,
                        objectSpec.specCollection);
                  }
               }
            } catch (Exception ex) {
               _logger.error(
                  "Error processing IconLabelSpec in extension "
                     + spec.getId(), ex);
            }
         }

      }
      
      
      private static Map<String, Set<String>> buildPropertyNamesByObjectType(
                  Map<String, List<IconLabelSpec>> iconSpecsByObjectType ) {
         Map<String, Set<String>> propertyNamesByObjectType = new HashMap<String, Set<String>>();
         for (Map.Entry<String, List<IconLabelSpec>> entry : iconSpecsByObjectType.entrySet()) {
            String objectType = entry.getKey();
            List<IconLabelSpec> specs = entry.getValue();
            Set<String> conditionalProperties = extractPropertyNames(specs);
            // Types whose specs name no properties get no entry, which makes isIconProperty and
            // isLabelProperty return false for them.
            if (conditionalProperties != null && !conditionalProperties.isEmpty()) {
               propertyNamesByObjectType.put(objectType, conditionalProperties);
            }
         }
         return propertyNamesByObjectType;
      }


   }
}

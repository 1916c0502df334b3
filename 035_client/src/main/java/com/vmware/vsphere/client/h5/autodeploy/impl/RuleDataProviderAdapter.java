/*
 * Serves Auto Deploy rule objects to the data query layer. Rule references come from either an
 * "autoDeployRules" relation on a server object or an identity constraint whose target resolves to
 * the rule type, and their property values come from the server's rule manager. For the relation,
 * filterObjects fetches the active rule set and the full rule list in parallel on the base class's
 * thread pool. It stores both in the request context map, so retrieveBaseProperties in the same
 * request can reuse them instead of calling the server again. Derived and related properties are
 * registered as RuleProperties objects through the init methods.
 */
package com.vmware.vsphere.client.h5.autodeploy.impl;

import com.google.common.collect.Sets;
import com.vmware.vim.binding.rbd.RuleData;
import com.vmware.vim.binding.rbd.RuleSet;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.Constraint;
import com.vmware.vise.data.query.ObjectIdentityConstraint;
import com.vmware.vise.data.query.ObjectReferenceService;
import com.vmware.vise.data.query.RelationalConstraint;
import com.vmware.vise.data.query.type;
import com.vmware.vise.data.query.util.QueryExecutor;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vsphere.client.h5.autodeploy.AutoDeployService;
import com.vmware.vsphere.client.h5.autodeploy.connection.impl.AutoDeployServiceFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A data provider adapter for Rule data objects.
 */
@type(RuleDataProviderAdapter.RULE_TYPE)
public class RuleDataProviderAdapter extends
      AdDataProviderAdapterBase {

   public static final String RULE_TYPE = "rbd1:Rule";

   /**
    * Zero-length result shared by getEmptyResult and every early return that finds no rules.
    */
   private final static ManagedObjectReference[] EMPTY_RESULT = new ManagedObjectReference[0];

   /**
    * Request context keys: filterObjects' parallel tasks write them, and both filterObjects and
    * retrieveBaseProperties read them.
    */
   private final static String RULE_MANAGER_RULE_DATA_KEY = "RuleManager.RuleData";
   private final static String RULE_MANAGER_ACTIVE_RULESET_KEY = "RuleManager.ActiveRuleSet";

   private static final Log _logger = LogFactory
         .getLog(RuleDataProviderAdapter.class);

   private final AutoDeployServiceFactory _autoDeployServiceFactory;
   private final QueryExecutor _queryExecutor;
   private final ObjectReferenceService _objectReferenceService;
   /**
    * Handed only to the PatternInfoList derived property.
    */
   private final Map<String, String> _knownSupportedAttributes;

   public RuleDataProviderAdapter(
         AutoDeployServiceFactory adServiceFactory,
         QueryExecutor queryExecutor,
         ObjectReferenceService objectReferenceService,
         Map<String, String> knownSupportedAttributes,
         ThreadPoolExecutor threadPoolExecutor) {
      // The same query executor is also kept here for the grantedPrivileges lookup, while the
      // thread pool is reached later through super._threadPoolExecutor.
      super(queryExecutor, threadPoolExecutor);

      _autoDeployServiceFactory = adServiceFactory;
      _queryExecutor = queryExecutor;
      _objectReferenceService = objectReferenceService;
      _knownSupportedAttributes = knownSupportedAttributes;
   }

   @Override
   protected Set<String> initBaseProperties() {
      // Each name here needs a matching branch in retrieveBaseProperties; a name without one is
      // logged as unknown and answered with an all-null array.
      return Sets.newHashSet("name", "ruleSpec", "isLocationLcmCluster",
            "ruleSet", "grantedPrivileges");
   }

   @Override
   protected Map<String, DerivedProperty> initDerivedProperties() {
      // Keys are the property names clients request for a rule, each mapped to the RuleProperties
      // object that supplies it.
      HashMap<String, DerivedProperty> result = new HashMap<String, DerivedProperty>();

      result.put("hostProfile", new RuleProperties.HostProfile());
      result.put("imageProfile", new RuleProperties.ImageProfile());
      result.put("location", new RuleProperties.Location());
      result.put("scriptBundle", new RuleProperties.ScriptBundle());
      result.put("patternList", new RuleProperties.PatternList());
      result.put("patternInfoList",
            new RuleProperties.PatternInfoList(_knownSupportedAttributes));
      result.put("activeOrder", new RuleProperties.ActiveOrder());
      result.put("isActive", new RuleProperties.IsActive());

      return result;
   }

   @Override
   protected Map<String, RelatedProperty> initRelatedProperties() {
      // These descriptors expose names and flags that belong to objects a rule points at, such as
      // its image profile or location.
      Map<String, RelatedProperty> result = new HashMap<String, RelatedProperty>();

      result.put("imageProfileName",
            RuleProperties.RULE_IMAGE_PROFILE_NAME_DESCRIPTOR);
      result.put("hostProfileName",
            RuleProperties.RULE_HOST_PROFILE_NAME_DESCRIPTOR);
      result.put("locationName", RuleProperties.RULE_LOCATION_NAME_DESCRIPTOR);
      result.put("isLocationConfigManagerCluster",
            RuleProperties.IS_CONFIG_MANAGER_CLUSTER_DESCRIPTOR);
      result.put("scriptBundleName",
            RuleProperties.RULE_SCRIPT_BUNDLE_NAME_DESCRIPTOR);

      return result;
   }

   @Override
   protected ManagedObjectReference[] getEmptyResult() {
      return EMPTY_RESULT;
   }

   /**
    * Resolves the "autoDeployRules" relation of a server object into the
    * references of its rules. The retrieved rule data and active ruleSet are
    * cached in the request context for later property retrieval.
    */
   @Override
   protected Object[] filterObjects(RelationalConstraint c,
         final Map<String, Object> requestContext) {
      // A constraint naming no target type is also handled here, not only one naming the rule
      // type.
      if (!shouldHandleConstraintForType(c)) {
         return EMPTY_RESULT;
      }

      // Only this one relation, and only when it is scoped to a single identified object, yields
      // rules; any other relation returns the empty result.
      if ("autoDeployRules".equals(c.relation)
            && c.constraintOnRelatedObject instanceof ObjectIdentityConstraint) {
         final ObjectIdentityConstraint oic = (ObjectIdentityConstraint) c.constraintOnRelatedObject;
         final ManagedObjectReference target = (ManagedObjectReference) oic.target;
         final AutoDeployService autoDeploy = _autoDeployServiceFactory
               .getService(target.getServerGuid());

         // Retrieve the active ruleSet and the full list of rules in parallel.
         List<Callable<Void>> apiRequests = new ArrayList<Callable<Void>>();
         // The first entry of the live rule set list is taken as the active rule set. A failure is
         // only logged and leaves the key unset, so retrieveBaseProperties then fetches it from
         // the server itself.
         apiRequests.add(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
               try {
                  RuleSet activeRuleSet = (RuleSet) autoDeploy
                        .getManagedObject(autoDeploy.getRuleManager()
                              .getLiveRuleSetList()[0]);
                  requestContext.put(RULE_MANAGER_ACTIVE_RULESET_KEY,
                        activeRuleSet);
               } catch (Exception ex) {
                  _logger.error("Failed to retrieve active ruleSet", ex);
               }
               return null;
            }
         });
         apiRequests.add(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
               try {
                  RuleData[] ruleDataItems = autoDeploy.getRuleManager()
                        .retrieveRuleObjects();
                  // A null answer is stored as an empty array so the key exists: filterObjects
                  // then returns no rules, and retrieveBaseProperties reuses the empty array
                  // instead of fetching again.
                  if (ruleDataItems == null) {
                     requestContext.put(RULE_MANAGER_RULE_DATA_KEY,
                           new RuleData[0]);
                  } else {
                     requestContext.put(RULE_MANAGER_RULE_DATA_KEY,
                           ruleDataItems);
                  }
               } catch (Exception ex) {
                  _logger.error("Failed to retrieve ruleData", ex);
               }
               return null;
            }
         });

         // Blocks until all tasks complete
         try {
            // invokeAll returns only after both tasks finish. Their own exceptions are caught
            // inside the tasks, so this catch covers failures of the pool call itself, such as
            // interruption.
            super._threadPoolExecutor.invokeAll(apiRequests);
         } catch (Exception ex) {
            _logger.error("Failed to retrieve properties in parallel.", ex);
            return EMPTY_RESULT;
         }

         RuleData[] ruleDataItems = (RuleData[]) requestContext
               .get(RULE_MANAGER_RULE_DATA_KEY);
         // The key is absent only when rule retrieval failed inside its task.
         if (ruleDataItems == null) {
            return EMPTY_RESULT;
         }

         // References keep the order of the returned rule data, e.g. three RuleData items yield a
         // three-element array of their rule references.
         ManagedObjectReference[] rules = new ManagedObjectReference[ruleDataItems.length];
         for (int i = 0; i < rules.length; i++) {
            rules[i] = ruleDataItems[i].rule;
         }

         return rules;
      }

      return EMPTY_RESULT;
   }

   @Override
   protected Object[] filterObjects(ObjectIdentityConstraint c,
         Map<String, Object> requestContext) {
      if (!shouldHandleConstraintForType(c)) {
         return EMPTY_RESULT;
      }

      ManagedObjectReference target = (ManagedObjectReference) c.target;
      // The object reference service decides the target's type; a reference of any other type
      // yields no rules.
      if (RULE_TYPE.equalsIgnoreCase(_objectReferenceService
            .getResourceObjectType(target))) {
         return new ManagedObjectReference[] { target };
      }

      return EMPTY_RESULT;
   }

   /**
    * The context map may hold the rule data and active ruleSet cached by
    * filterObjects; when they are absent they are retrieved from the server.
    */
   @Override
   protected Map<String, Object[]> retrieveBaseProperties(
         Set<String> basePropertyNames, Object[] sourceObjectRefs,
         Map<String, Object> requestContext) {
      // The assert only runs when assertions are enabled; otherwise a wrong array type fails at
      // the cast.
      assert (sourceObjectRefs instanceof ManagedObjectReference[]);
      ManagedObjectReference[] sourceObjects = (ManagedObjectReference[]) sourceObjectRefs;

      // Requires at least one reference, and the server of the first one is used for every
      // reference in the batch.
      String serverGuid = sourceObjects[0].getServerGuid();
      AutoDeployService autoDeploy = _autoDeployServiceFactory
            .getService(serverGuid);
      HashMap<String, Object[]> valuesByProperty = new HashMap<String, Object[]>();

      Map<ManagedObjectReference, RuleData> ruleDataIndexByRule = Collections
            .emptyMap();
      // Rule data is fetched only when name, ruleSpec or isLocationLcmCluster is requested;
      // otherwise the index stays an empty map.
      boolean isRuleDataPropertyRequested = isRuleDataPropertyRequested(basePropertyNames);
      if (isRuleDataPropertyRequested) {
         // A cached array is reused whenever the key is present, even if it is empty.
         RuleData[] ruleDataItems = requestContext
               .containsKey(RULE_MANAGER_RULE_DATA_KEY) ? (RuleData[]) requestContext
               .get(RULE_MANAGER_RULE_DATA_KEY) : autoDeploy.getRuleManager()
               .retrieveRuleObjects();
         ruleDataIndexByRule = groupDataItemsByRule(ruleDataItems);
      }

      for (String basePropertyName : basePropertyNames) {
         Object[] values = new Object[sourceObjects.length];
         // Privileges are read once from the server's root folder and copied to every rule. On
         // failure, the array stays all null but is still put in the result.
         if ("grantedPrivileges".equals(basePropertyName)) {
            try {
               Object grantedPrivileges = _queryExecutor
                     .getProperty(ManagedObjectUtil.getRootFolder(serverGuid),
                           "grantedPrivileges");
               for (int j = 0; j < sourceObjects.length; j++) {
                  values[j] = grantedPrivileges;
               }
            } catch (Exception e) {
               _logger.error("Could not retrieve privileges for VC root folder",
                     e);
            }
         } else if ("ruleSet".equals(basePropertyName)) {
            // The same cache-or-fetch choice as for rule data; one spec of the active rule set is
            // shared by every rule.
            RuleSet activeRuleSet = requestContext
                  .containsKey(RULE_MANAGER_ACTIVE_RULESET_KEY) ? (RuleSet) requestContext
                  .get(RULE_MANAGER_ACTIVE_RULESET_KEY) : (RuleSet) autoDeploy
                  .getManagedObject(autoDeploy.getRuleManager()
                        .getLiveRuleSetList()[0]);
            RuleSet.RuleSetSpec spec = activeRuleSet.getSpec();
            for (int j = 0; j < sourceObjects.length; j++) {
               values[j] = spec;
            }
         } else if ("name".equals(basePropertyName)) {
            for (int j = 0; j < sourceObjects.length; j++) {
               // Each requested reference has to appear in the rule data index, since the lookup
               // result is dereferenced directly.
               values[j] = ruleDataIndexByRule.get(sourceObjects[j])
                     .getMetadataObject().name;
            }
         } else if ("ruleSpec".equals(basePropertyName)) {
            for (int j = 0; j < sourceObjects.length; j++) {
               values[j] = ruleDataIndexByRule.get(sourceObjects[j])
                     .getSpecObject();
            }
         } else if ("isLocationLcmCluster".equals(basePropertyName)) {
            for (int j = 0; j < sourceObjects.length; j++) {
               // Boolean.TRUE.equals turns a null or false lcmCluster into false, so the value is
               // never null.
               values[j] = Boolean.TRUE.equals(ruleDataIndexByRule.get(
                     sourceObjects[j]).lcmCluster);
            }
         } else {
            // Unknown names still get an entry, holding one null per source object.
            _logger.warn("Unknown rule property: " + basePropertyName);
         }

         valuesByProperty.put(basePropertyName, values);
      }

      return valuesByProperty;
   }

   @Override
   protected Object sourceObjectToReference(Object sourceObject) {
      assert (sourceObject instanceof ManagedObjectReference);
      // Sources are already references, so they are returned unchanged.
      return sourceObject;
   }

   private static boolean shouldHandleConstraintForType(Constraint c) {
      return c.targetType == null
            || c.targetType.equalsIgnoreCase(RULE_TYPE);
   }

   private static Map<ManagedObjectReference, RuleData> groupDataItemsByRule(
         RuleData[] ruleDataItems) {
      Map<ManagedObjectReference, RuleData> ruleDataIndexByRule = new HashMap<ManagedObjectReference, RuleData>();

      // Keys rely on the reference's equals and hashCode; if two items share a rule, the later one
      // replaces the earlier.
      for (RuleData ruleDataItem : ruleDataItems) {
         ruleDataIndexByRule.put(ruleDataItem.getRule(), ruleDataItem);
      }

      return ruleDataIndexByRule;
   }

   private static boolean isRuleDataPropertyRequested(
         Set<String> basePropertyNames) {
      // Only these three properties read RuleData, whereas ruleSet and grantedPrivileges come from
      // other calls.
      return basePropertyNames.contains("name")
            || basePropertyNames.contains("ruleSpec")
            || basePropertyNames.contains("isLocationLcmCluster");
   }
}

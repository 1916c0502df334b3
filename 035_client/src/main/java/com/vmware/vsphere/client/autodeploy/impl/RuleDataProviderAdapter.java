/*
 * Exposes auto-deploy rules as a queryable data type. The base class asks it which properties
 * exist, which references match a constraint, and what each base property holds. Constraints
 * resolve to rule references in one of two ways. The "autoDeployRules" relation returns a server's
 * whole rule list, and an identity constraint checks a single reference's resource type. Anything
 * else gets the shared empty array. Base property values are fetched per server from the
 * AutoDeployService the factory returns, while derived and related properties are delegated to
 * RuleProperties helpers registered here.
 */
package com.vmware.vsphere.client.autodeploy.impl;

import com.google.common.collect.Sets;
import com.vmware.vim.binding.rbd.Rule;
import com.vmware.vim.binding.rbd.RuleSet;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.Constraint;
import com.vmware.vise.data.query.ObjectIdentityConstraint;
import com.vmware.vise.data.query.ObjectReferenceService;
import com.vmware.vise.data.query.RelationalConstraint;
import com.vmware.vise.data.query.type;
import com.vmware.vise.data.query.util.QueryExecutor;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vsphere.client.autodeploy.AutoDeployService;
import com.vmware.vsphere.client.autodeploy.connection.impl.AutoDeployServiceFactory;
import com.vmware.vsphere.client.h5.autodeploy.impl.RelatedProperty;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Registered under RULE_TYPE so queries for that type reach this adapter. The query executor is
 * kept here and also handed to the base class.
 */
@type(value = RuleDataProviderAdapter.RULE_TYPE)
public class RuleDataProviderAdapter extends AdDataProviderAdapterBase {

   public static final String RULE_TYPE = "rbd1:Rule";

   /**
    * One zero-length array returned for every non-match; being empty, it can be shared by all
    * callers.
    */
   private static final ManagedObjectReference[] EMPTY_RESULT = new ManagedObjectReference[0];

   private static final Log _logger = LogFactory
         .getLog(RuleDataProviderAdapter.class);

   private final AutoDeployServiceFactory _autoDeployServiceFactory;
   private final QueryExecutor _queryExecutor;
   private final ObjectReferenceService _objectReferenceService;
   /**
    * Passed into the PatternInfoList derived property; nothing else in this class reads it.
    */
   private final Map<String, String> _knownSupportedAttributes;

   public RuleDataProviderAdapter(AutoDeployServiceFactory adServiceFactory,
         QueryExecutor queryExecutor,
         ObjectReferenceService objectReferenceService,
         Map<String, String> knownSupportedAttributes) {
      super(queryExecutor);

      _autoDeployServiceFactory = adServiceFactory;
      _queryExecutor = queryExecutor;
      _objectReferenceService = objectReferenceService;
      _knownSupportedAttributes = knownSupportedAttributes;
   }

   @Override
   protected Set<String> initBaseProperties() {
      // Only these four names are resolved in retrieveBaseProperties; any other base name reaches
      // its warning branch.
      return Sets.newHashSet("name", "ruleSpec", "ruleSet", "grantedPrivileges");
   }

   @Override
   protected Map<String, DerivedProperty> initDerivedProperties() {
      Map<String, DerivedProperty> result = new HashMap<>();

      result.put("hostProfile", new RuleProperties.HostProfile());
      result.put("imageProfile", new RuleProperties.ImageProfile());
      result.put("location", new RuleProperties.Location());
      result.put("scriptBundle", new RuleProperties.ScriptBundle());
      result.put("patternList", new RuleProperties.PatternList());
      result.put("patternInfoList", new RuleProperties.PatternInfoList(_knownSupportedAttributes));
      result.put("activeOrder", new RuleProperties.ActiveOrder());
      result.put("isActive", new RuleProperties.IsActive());

      return result;
   }

   @Override
   protected Map<String, RelatedProperty> initRelatedProperties() {
      Map<String, RelatedProperty> result = new HashMap<>();

      result.put("imageProfileName", RuleProperties.RULE_IMAGE_PROFILE_NAME_DESCRIPTOR);
      result.put("hostProfileName", RuleProperties.RULE_HOST_PROFILE_NAME_DESCRIPTOR);
      result.put("locationName", RuleProperties.RULE_LOCATION_NAME_DESCRIPTOR);
      result.put("scriptBundleName", RuleProperties.RULE_SCRIPT_BUNDLE_NAME_DESCRIPTOR);

      return result;
   }

   @Override
   protected ManagedObjectReference[] getEmptyResult() {
      return EMPTY_RESULT;
   }

   @Override
   protected Object[] filterObjects(RelationalConstraint c) {
      // A null target type means the caller did not restrict the type, so such constraints are
      // still handled.
      if (!shouldHandleConstraintForType(c)) {
         return EMPTY_RESULT;
      }

      // Only a relation named autoDeployRules pointing at one identified object is understood. The
      // target's server GUID picks the service, and every rule from that server is returned
      // without further filtering.
      if ("autoDeployRules".equals(c.relation)
            && c.constraintOnRelatedObject instanceof ObjectIdentityConstraint) {
         ObjectIdentityConstraint oic = (ObjectIdentityConstraint) c.constraintOnRelatedObject;
         ManagedObjectReference target = (ManagedObjectReference) oic.target;
         AutoDeployService autoDeploy = _autoDeployServiceFactory.getService(target.getServerGuid());
         ManagedObjectReference[] rules = autoDeploy.getRuleManager().getRuleList();
         return rules;
      }

      return EMPTY_RESULT;
   }

   @Override
   protected Object[] filterObjects(ObjectIdentityConstraint c) {
      if (!shouldHandleConstraintForType(c)) {
         return EMPTY_RESULT;
      }

      ManagedObjectReference target = (ManagedObjectReference) c.target;
      // The reference comes back only when the reference service reports the rule type, compared
      // without case, so identity lookups for other types yield nothing.
      if (RULE_TYPE.equalsIgnoreCase(_objectReferenceService.getResourceObjectType(target))) {
         return new ManagedObjectReference[] {
            target
         };
      } else {
         return EMPTY_RESULT;
      }
   }

   @Override
   protected Map<String, Object[]> retrieveBaseProperties(
         Set<String> basePropertyNames, Object[] sourceObjectRefs) {
      // Expects a non-empty array whose entries all belong to one server: the first entry's GUID
      // selects the service used for every rule.
      assert sourceObjectRefs instanceof ManagedObjectReference[];
      ManagedObjectReference[] sourceObjects =
            (ManagedObjectReference[]) (ManagedObjectReference[]) sourceObjectRefs;
      String serverGuid = sourceObjects[0].getServerGuid();

      AutoDeployService autoDeploy = _autoDeployServiceFactory.getService(serverGuid);
      HashMap<String, Object[]> valuesByProperty = new HashMap<>();

      for (String basePropertyName : basePropertyNames) {
         Object[] values = new Object[sourceObjects.length];

         // grantedPrivileges is read once from the server's root folder and the same value is
         // copied into every slot. If the query throws, the error is logged and every slot stays
         // null.
         if ("grantedPrivileges".equals(basePropertyName)) {
            try {
               Object grantedPrivileges = _queryExecutor.getProperty(
                     ManagedObjectUtil.getRootFolder(serverGuid),
                     "grantedPrivileges");

               for (int j = 0; j < sourceObjects.length; j++) {
                  values[j] = grantedPrivileges;
               }
            } catch (Exception e) {
               _logger.error("Could not retrieve privileges for VC root folder", e);
            }
         } else if ("ruleSet".equals(basePropertyName)) {
            // The rule set spec is shared the same way: the first live rule set is fetched once
            // and its spec fills every slot, whichever rule the slot stands for.
            RuleSet activeRuleSet = (RuleSet) autoDeploy
                  .getManagedObject(autoDeploy.getRuleManager()
                        .getLiveRuleSetList()[0]);
            RuleSet.RuleSetSpec spec = activeRuleSet.getSpec();

            for (int j = 0; j < sourceObjects.length; j++) {
               values[j] = spec;
            }
         } else {
            // The remaining names need the rule object itself, fetched per reference. An
            // unrecognized name is logged once per rule and its slots stay null.
            for (int j = 0; j < sourceObjects.length; j++) {
               Rule rule = (Rule) autoDeploy.getManagedObject(sourceObjects[j]);
               if ("name".equals(basePropertyName)) {
                  values[j] = rule.getMetadata().name;
               } else if ("ruleSpec".equals(basePropertyName)) {
                  values[j] = rule.getSpec();
               } else {
                  _logger.warn("Unknown rule property: " + basePropertyName);
               }
            }
         }

         // Each values array lines up index for index with sourceObjectRefs.
         valuesByProperty.put(basePropertyName, values);
      }

      return valuesByProperty;
   }

   @Override
   protected Object sourceObjectToReference(Object sourceObject) {
      // Source objects already are references, so they are returned unchanged.
      assert sourceObject instanceof ManagedObjectReference;
      return sourceObject;
   }

   private static boolean shouldHandleConstraintForType(Constraint c) {
      return c.targetType == null || c.targetType.equalsIgnoreCase(RULE_TYPE);
   }
}

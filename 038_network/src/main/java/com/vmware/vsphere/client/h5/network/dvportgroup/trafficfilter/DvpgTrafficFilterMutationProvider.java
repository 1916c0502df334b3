/*
 * Applies traffic filter changes to distributed portgroups: resequencing and enabling rules,
 * cloning rules to other portgroups, and adding, editing or removing one rule. Each apply overload
 * fetches the portgroup's filter policy and config version, derives a new rule array through the
 * parser and builder helpers, and sends a portgroup ConfigSpec through the mutation service. The
 * shared createTrafficRulesConfigSpec chooses add or edit for the generic filter config. Removal
 * builds its own spec because it may need a remove operation. Missing configuration is reported as
 * a fault inside the OperationResult, not thrown.
 */
package com.vmware.vsphere.client.h5.network.dvportgroup.trafficfilter;

import com.vmware.cis.data.api.binding.QueryBindingService;
import com.vmware.vim.binding.vim.ConfigSpecOperation;
import com.vmware.vim.binding.vim.dvs.DistributedVirtualPort.FilterConfig;
import com.vmware.vim.binding.vim.dvs.DistributedVirtualPort.FilterPolicy;
import com.vmware.vim.binding.vim.dvs.DistributedVirtualPort.Setting;
import com.vmware.vim.binding.vim.dvs.DistributedVirtualPort.TrafficFilterConfig;
import com.vmware.vim.binding.vim.dvs.DistributedVirtualPort.TrafficFilterConfigSpec;
import com.vmware.vim.binding.vim.dvs.DistributedVirtualPortgroup.ConfigSpec;
import com.vmware.vim.binding.vim.dvs.TrafficRule;
import com.vmware.vim.binding.vim.dvs.TrafficRuleset;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.EntitySpecPair;
import com.vmware.vise.core.model.OperationResult;
import com.vmware.vise.data.mutation.MutationProvider;
import com.vmware.vise.data.mutation.MutationService;
import com.vmware.vise.util.ArrayUtil;
import com.vmware.vise.vim.commons.MixedUtil;
import com.vmware.vsphere.client.h5.network.dvportgroup.trafficfilter.impl.DvpgTrafficRuleBuilder;
import com.vmware.vsphere.client.h5.network.dvportgroup.trafficfilter.impl.DvpgTrafficRuleModelBuilder;
import com.vmware.vsphere.client.h5.network.util.NetworkStringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public class DvpgTrafficFilterMutationProvider implements MutationProvider {

   private final MutationService _mutationService;
   private final QueryBindingService _queryBindingService;

   public DvpgTrafficFilterMutationProvider(
         MutationService mutationService,
         QueryBindingService queryBindingService) {
      _mutationService = mutationService;
      _queryBindingService = queryBindingService;
   }

   /*
    * This is a combined mutation for editing rule, order adjustments of rule and enabling or
    * disabling the ruleset.
    */
   public OperationResult apply(ManagedObjectReference dvpgRef, DvpgEditTrafficFilterSpec spec) {
      OperationResult result = new OperationResult();
      result.entity = dvpgRef;

      DvpgTrafficFilterData trafficFilterData = _queryBindingService.
            prepare(DvpgTrafficFilterData.class).
            fetch(dvpgRef);

      // Rules stay null when there is no generic filter config or no ruleset, and
      // updateRulesSequence then receives null as the existing list.
      TrafficRule[] existingRules = null;
      TrafficFilterConfig existingFilterConfig = DvpgTrafficRuleModelBuilder.getGenericFilterConfig(
            trafficFilterData.filterPolicy);
      if (existingFilterConfig != null &&  existingFilterConfig.trafficRuleset != null) {
         existingRules = existingFilterConfig.trafficRuleset.rules;
      }

      DvpgEditRuleSequenceSpec[] modifiedRuleSpecs = spec.rules;

      // The enabled flag comes from the request rather than from the stored ruleset, so this path
      // can switch the ruleset on or off while applying the new order.
      ConfigSpec configSpec = createTrafficRulesConfigSpec(
            trafficFilterData,
            spec.isTrafficRulesetEnabled,
            DvpgTrafficFilterParser.updateRulesSequence(existingRules, modifiedRuleSpecs));

      return _mutationService.apply(dvpgRef, configSpec);
   }

   public OperationResult apply(ManagedObjectReference dvpgRef, DvpgCloneTrafficRulesSpec spec) {
      OperationResult result = new OperationResult();
      result.entity = dvpgRef;

      // The set removes duplicates, so a source that also appears in spec.portgroups is fetched
      // only once. The source is dropped later, so it is never reconfigured.
      Set<ManagedObjectReference> dvpgRefs = new HashSet<ManagedObjectReference>();
      dvpgRefs.add(dvpgRef);
      dvpgRefs.addAll(Arrays.asList(spec.portgroups));

      // Fetch traffic filter data for all required dvpgs
      Collection<DvpgTrafficFilterData> trafficFilterModels =
            _queryBindingService.
                  prepare(DvpgTrafficFilterData.class).
                  fetch(Arrays.asList(dvpgRefs.toArray(new ManagedObjectReference[dvpgRefs.size()])));

      // Add traffic filter data to a map, mapping each dvpg ref to its
      // traffic filter data
      Map<ManagedObjectReference, DvpgTrafficFilterData> dvpgRefToTrafficRuleModel =
            new HashMap<ManagedObjectReference, DvpgTrafficFilterData>();
      // Keyed by each result's provider reference, which lets the source be looked up with the
      // caller's dvpgRef.
      for (DvpgTrafficFilterData trafficFilterModel : trafficFilterModels) {
         dvpgRefToTrafficRuleModel.put((ManagedObjectReference) trafficFilterModel.provider,
               trafficFilterModel);
      }

      // Since dvpgs will share the same rules, extract the rules from the
      // source traffic filter data
      DvpgTrafficFilterData dvpgTrafficFilterModel = dvpgRefToTrafficRuleModel.get(dvpgRef);
      TrafficRule[] trafficRulesForCloning = null;
      boolean trafficRulesetEnabled = false;
      // If the query returned no data for the source, nothing is cloned and success is returned.
      if (dvpgTrafficFilterModel != null) {
         trafficRulesForCloning =
               DvpgTrafficFilterParser.getTrafficRules(dvpgTrafficFilterModel.filterPolicy);

         trafficRulesetEnabled = DvpgTrafficFilterParser.getIsTrafficRulesetEnabled(
               dvpgTrafficFilterModel.filterPolicy);
      }

      ArrayList<EntitySpecPair> enitySpecPairs =
            new ArrayList<EntitySpecPair>();
      if (trafficRulesForCloning != null) {
         // Keys are reset once on the shared array, and that same array then goes into every
         // target's spec.
         DvpgTrafficFilterParser.resetTrafficRulesKeys(trafficRulesForCloning);

         // Remove the source dvpg from the map, so that only the target dvpgs
         // get reconfigured
         dvpgRefToTrafficRuleModel.remove(dvpgRef);

         // Create an entity spec pair for all the targeted dvpgs
         // to apply the same traffic rules and the same enabled/disabled state of
         // the existing traffic rules
         for (Entry<ManagedObjectReference, DvpgTrafficFilterData> dvpgModel :
               dvpgRefToTrafficRuleModel.entrySet()) {

            EntitySpecPair entitySpecPair = new EntitySpecPair();
            entitySpecPair.entity = dvpgModel.getKey();
            // Each target keeps its own config version and filter policy; only the rules and the
            // enabled state come from the source.
            entitySpecPair.spec = createTrafficRulesConfigSpec(dvpgModel.getValue(),
                  trafficRulesetEnabled, trafficRulesForCloning);

            enitySpecPairs.add(entitySpecPair);
         }

         // Fire reconfigure tasks
         OperationResult[] operationResults = null;
         // When the source was the only portgroup, no targets remain and no mutation is issued.
         if (!enitySpecPairs.isEmpty()) {
            operationResults = _mutationService.applyMulti(
                  enitySpecPairs.toArray(new EntitySpecPair[enitySpecPairs.size()]));
         }

         // In case of error at any point, simply return the first error
         // encountered
         if (operationResults != null && operationResults.length > 0) {
            // applyMulti has already submitted every target, so an error here does not mean the
            // others were skipped. The first failing result in array order is reported. For
            // example, if targets two and three of three fail, target two's fault is returned.
            for (int i = 0; i < operationResults.length; i++) {
               if (operationResults[i].error != null) {
                  result.error = operationResults[i].error;
                  return result;
               }
            }
         }

         return result;
      } else {
         // If there are no rules to clone then we can simply return success automatically,
         // no need to do any mutation
         return result;
      }
   }

   public OperationResult apply(ManagedObjectReference dvpgRef, DvpgAddTrafficRuleSpec spec) {

      DvpgTrafficFilterData trafficFilterData = _queryBindingService.
            prepare(DvpgTrafficFilterData.class).
            fetch(dvpgRef);

      TrafficRule[] existingRules = null;
      // A null enabled value counts as disabled, so a ruleset that was never explicitly enabled
      // stays off after the add.
      boolean isTrafficRulesetEnabled = false;
      TrafficFilterConfig existingFilterConfig = DvpgTrafficRuleModelBuilder.getGenericFilterConfig(
            trafficFilterData.filterPolicy);

      if (existingFilterConfig != null && existingFilterConfig.trafficRuleset != null) {
         existingRules = existingFilterConfig.trafficRuleset.rules;
         isTrafficRulesetEnabled = existingFilterConfig.trafficRuleset.enabled != null &&
               existingFilterConfig.trafficRuleset.enabled;
      }

      // Picking the next available sequence number, just in case...
      if (spec.newRule != null) {
         // Overwrites any sequence the caller supplied with one computed from the existing rules.
         // The existing rules are null when no ruleset exists yet.
         spec.newRule.sequence = DvpgTrafficRuleBuilder.getNextAvailableSequenceNumber(existingRules);
      }

      TrafficRule newTrafficRule = DvpgTrafficRuleBuilder.createTrafficRule(spec.newRule);
      TrafficRule[] rules = DvpgTrafficFilterParser.addTrafficRuleToExistingRules(
            existingRules, newTrafficRule);

      // Unlike the combined edit path, the stored enabled state is kept here.
      ConfigSpec configSpec = createTrafficRulesConfigSpec(trafficFilterData, isTrafficRulesetEnabled, rules);
      return _mutationService.apply(dvpgRef, configSpec);
   }

   public OperationResult apply(ManagedObjectReference dvpgRef, DvpgEditTrafficRuleSpec spec) {
      OperationResult result = new OperationResult();
      result.entity = dvpgRef;

      // A missing edited rule is reported as a fault before any query runs.
      if (spec.editedRule == null) {
         result.error = MixedUtil.getMethodFault(
               new Exception(NetworkStringUtil.getString("trafficFilter.rulesList.noSpec")));
         return result;
      }

      DvpgTrafficFilterData trafficFilterData = _queryBindingService.
            prepare(DvpgTrafficFilterData.class).
            fetch(dvpgRef);

      TrafficFilterConfig existingFilterConfig = DvpgTrafficRuleModelBuilder.getGenericFilterConfig(
            trafficFilterData.filterPolicy);
      // Editing needs an existing generic filter config with a ruleset. Without one, the noConfig
      // fault is returned and no mutation runs.
      if (existingFilterConfig != null && existingFilterConfig.trafficRuleset != null) {
         boolean isTrafficRulesetEnabled = existingFilterConfig.trafficRuleset.enabled != null &&
               existingFilterConfig.trafficRuleset.enabled;

         TrafficRule editedTrafficRule =
               DvpgTrafficRuleBuilder.createTrafficRule(spec.editedRule);
         // The stored rules and the rebuilt rule go to the parser, and the stored enabled flag is
         // preserved.
         TrafficRule[] rules = DvpgTrafficFilterParser.editTrafficRuleInExistingRules(
               existingFilterConfig.trafficRuleset.rules, editedTrafficRule);

         ConfigSpec configSpec = createTrafficRulesConfigSpec(trafficFilterData,
               isTrafficRulesetEnabled, rules);

         return _mutationService.apply(dvpgRef, configSpec);
      } else {
         result.error = MixedUtil.getMethodFault(
               new Exception(NetworkStringUtil.getString("trafficFilter.rulesList.noConfig")));
         return result;
      }
   }

   public OperationResult apply(ManagedObjectReference dvpgRef, DvpgRemoveTrafficRuleSpec spec) {
      OperationResult result = new OperationResult();
      result.entity = dvpgRef;

      DvpgTrafficFilterData trafficFilterData = _queryBindingService.
            prepare(DvpgTrafficFilterData.class).
            fetch(dvpgRef);

      // Removal needs a filter policy with at least one filter config and a config version. If any
      // is missing, the noConfig fault is returned.
      if (trafficFilterData.filterPolicy == null
            || ArrayUtil.isNullOrEmpty(trafficFilterData.filterPolicy.filterConfig)
            || trafficFilterData.configVersion == null) {
         result.error = MixedUtil.getMethodFault(
               new Exception(NetworkStringUtil.getString("trafficFilter.rulesList.noConfig")));
         return result;
      }

      // The spec is built here rather than through createTrafficRulesConfigSpec, because that
      // helper chooses only add or edit, while removal may need remove.
      ConfigSpec configSpec = new ConfigSpec();
      configSpec.configVersion = trafficFilterData.configVersion;
      configSpec.defaultPortConfig = new Setting();

      FilterPolicy existingFilterPolicy = trafficFilterData.filterPolicy;

      TrafficFilterConfig existingFilterConfig = DvpgTrafficRuleModelBuilder.getGenericFilterConfig(trafficFilterData.filterPolicy);
      if (existingFilterConfig != null && existingFilterConfig.trafficRuleset != null) {
         boolean isFilterConfigNeeded = false;
         TrafficRuleset ruleSet = existingFilterConfig.trafficRuleset;
         // The fetched ruleset object is changed in place, then wrapped into the new filter config
         // spec.
         ruleSet.rules = DvpgTrafficFilterParser.removeTrafficRuleFromExistingRules(
               existingFilterConfig.trafficRuleset.rules, spec.key);

         // The config is kept (edit) while the ruleset is enabled or rules remain. For example,
         // deleting the last rule of a disabled ruleset sends remove, while deleting it from an
         // enabled ruleset sends edit with an empty list.
         isFilterConfigNeeded = (existingFilterConfig.trafficRuleset.enabled != null && existingFilterConfig.trafficRuleset.enabled)
               || !ArrayUtil.isNullOrEmpty(ruleSet.rules);

         String operationType = isFilterConfigNeeded
               ? ConfigSpecOperation.edit.name()
               : ConfigSpecOperation.remove.name();

         // Replace the generic filter config in the filter policy with an edit or remove spec

         TrafficFilterConfigSpec filterConfigSpec =
               DvpgTrafficFilterParser.createGenericFilterConfigSpec(
                     existingFilterConfig.key, operationType, ruleSet);
         // The edit or remove spec takes the generic config's original slot, and the whole fetched
         // policy, with its other filter configs, is sent.
         int filterConfigIndex = DvpgTrafficFilterParser.getGenericFilterConfigIndex(
               trafficFilterData.filterPolicy.filterConfig);

         existingFilterPolicy.filterConfig[filterConfigIndex] = filterConfigSpec;

         configSpec.defaultPortConfig.filterPolicy = existingFilterPolicy;
         return _mutationService.apply(dvpgRef, configSpec);

      } else {
         result.error = MixedUtil.getMethodFault(
               new Exception(NetworkStringUtil.getString("trafficFilter.rulesList.noConfig")));
         return result;
      }
   }

   /**
    * Builds a ConfigSpec whose default port config carries the filter policy, with the generic
    * filter config set to the given rules and enabled state. Returns null when the fetched data
    * has no config version. The fetched policy and ruleset objects are modified and reused, not
    * copied.
    */
   private ConfigSpec createTrafficRulesConfigSpec(
         DvpgTrafficFilterData trafficFilterData,
         boolean trafficRulesetEnabled,
         TrafficRule[] trafficRules) {

      if (trafficFilterData.configVersion == null) {
         return null;
      }

      String filterConfigKey = null;
      String filterConfigOperation = ConfigSpecOperation.add.name();
      int existingFilterConfigIndex = -1;

      // Create the ConfigSpec with shared traffic rule information.
      ConfigSpec configSpec = new ConfigSpec();
      // Sends back the config version read by the query, tying the change to the state that was
      // read.
      configSpec.configVersion = trafficFilterData.configVersion;
      configSpec.defaultPortConfig = new Setting();

      // Get the filter policy of the default port config. If it's null, create one
      // so we can add the filter config to it
      FilterPolicy existingFilterPolicy = trafficFilterData.filterPolicy;
      if (existingFilterPolicy == null) {
         existingFilterPolicy = new FilterPolicy();
      }

      // Create an empty filter config list if one does not already exist
      if (ArrayUtil.isNullOrEmpty(existingFilterPolicy.filterConfig)) {
         // After this step the config list is non-null, so the lookup and index helpers below
         // always receive an array.
         existingFilterPolicy.filterConfig = new TrafficFilterConfig[0];
      }

      // Get the existing generic filter config if one exists so we can extract
      // its key and determine what operation to use (add if it doesn't exist, edit
      // if it does).  Also track its index, so we can add it back to the filter
      // policy in the same order, if it exists
      TrafficFilterConfig existingFilterConfig = DvpgTrafficRuleModelBuilder.getGenericFilterConfig(
            existingFilterPolicy);
      if (existingFilterConfig != null) {
         existingFilterConfigIndex = DvpgTrafficFilterParser.getGenericFilterConfigIndex(
               existingFilterPolicy.filterConfig);
         filterConfigKey = existingFilterConfig.key;

         filterConfigOperation = ConfigSpecOperation.edit.name();
      }

      // Reusing the stored ruleset keeps its other fields; only enabled and rules are overwritten
      // below.
      TrafficRuleset ruleSet = null;
      if (existingFilterConfig != null && existingFilterConfig.trafficRuleset != null) {
         ruleSet = existingFilterConfig.trafficRuleset;
      } else {
         ruleSet = new TrafficRuleset();
      }
      ruleSet.enabled = trafficRulesetEnabled;
      ruleSet.rules = trafficRules;

      // Add the generic filter config to the filter policy
      TrafficFilterConfigSpec filterConfigSpec =
            DvpgTrafficFilterParser.createGenericFilterConfigSpec(
                  filterConfigKey, filterConfigOperation, ruleSet);

      // With no generic config found, the policy's config list becomes a one-element array holding
      // the new add spec. Otherwise the edit spec replaces the old config in its slot.
      if (existingFilterConfigIndex == -1) {
         existingFilterPolicy.filterConfig = new FilterConfig[] {filterConfigSpec};
      } else {
         existingFilterPolicy.filterConfig[existingFilterConfigIndex] = filterConfigSpec;
      }
      // Marks the filter policy as set on this portgroup instead of inherited.
      existingFilterPolicy.inherited = false;

      configSpec.defaultPortConfig.filterPolicy = existingFilterPolicy;

      return configSpec;
   }
}

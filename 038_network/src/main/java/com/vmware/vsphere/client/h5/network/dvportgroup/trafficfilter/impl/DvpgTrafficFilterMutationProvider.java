/*
 * Turns traffic-filter requests for a distributed port group into port group reconfiguration specs
 * and submits them through the mutation service. Each apply overload first fetches the port
 * group's current DvpgTrafficFilterData through the query binding service. It then derives a new
 * rule list with the parser and builder helpers, wraps it in a ConfigSpec that carries the fetched
 * configVersion, and applies it. Four overloads share createTrafficRulesConfigSpec, which either
 * edits the existing generic filter config or adds one. Removal builds its spec inline so that it
 * can choose a remove operation. The fetched filter policy objects are changed in place and sent
 * back as the new default port config.
 */
package com.vmware.vsphere.client.h5.network.dvportgroup.trafficfilter.impl;

import com.vmware.cis.data.api.binding.QueryBindingService;
import com.vmware.vim.binding.vim.ConfigSpecOperation;
import com.vmware.vim.binding.vim.dvs.DistributedVirtualPort;
import com.vmware.vim.binding.vim.dvs.DistributedVirtualPort.FilterPolicy;
import com.vmware.vim.binding.vim.dvs.DistributedVirtualPort.TrafficFilterConfig;
import com.vmware.vim.binding.vim.dvs.DistributedVirtualPort.TrafficFilterConfigSpec;
import com.vmware.vim.binding.vim.dvs.DistributedVirtualPortgroup.ConfigSpec;
import com.vmware.vim.binding.vim.dvs.TrafficRule;
import com.vmware.vim.binding.vim.dvs.TrafficRuleset;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.mutation.EntitySpecPair;
import com.vmware.vise.core.model.mutation.OperationResult;
import com.vmware.vise.data.mutation.MutationProvider;
import com.vmware.vise.data.mutation.MutationService;
import com.vmware.vise.vim.commons.MixedUtil;
import com.vmware.vsphere.client.h5.network.dvportgroup.trafficfilter.DvpgAddTrafficRuleSpec;
import com.vmware.vsphere.client.h5.network.dvportgroup.trafficfilter.DvpgCloneTrafficRulesSpec;
import com.vmware.vsphere.client.h5.network.dvportgroup.trafficfilter.DvpgEditRuleSequenceSpec;
import com.vmware.vsphere.client.h5.network.dvportgroup.trafficfilter.DvpgEditTrafficFilterSpec;
import com.vmware.vsphere.client.h5.network.dvportgroup.trafficfilter.DvpgEditTrafficRuleSpec;
import com.vmware.vsphere.client.h5.network.dvportgroup.trafficfilter.DvpgRemoveTrafficRuleSpec;
import com.vmware.vsphere.client.h5.network.dvportgroup.trafficfilter.DvpgTrafficFilterData;
import com.vmware.vsphere.client.h5.network.util.NetworkStringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Holds only the two injected services and keeps no state between calls, so the overloads can run
 * in any order. The type of the spec argument decides which overload runs.
 */
public class DvpgTrafficFilterMutationProvider implements MutationProvider {

   private final MutationService _mutationService;
   private final QueryBindingService _queryBindingService;

   public DvpgTrafficFilterMutationProvider(MutationService mutationService, QueryBindingService queryBindingService) {
      this._mutationService = mutationService;
      this._queryBindingService = queryBindingService;
   }

   /**
    * Rewrites the whole rule list: updateRulesSequence merges the existing rules with the
    * requested sequence specs. Existing rules stay null when there is no generic config or no
    * ruleset. The enabled flag comes from the spec, not from the current state. The result built
    * first is replaced by the mutation service's result.
    */
   @SuppressWarnings("unchecked") //for this._queryBindingService.prepare(DvpgTrafficFilterData.class).fetch(ref);
   public OperationResult apply(ManagedObjectReference dvpgRef, DvpgEditTrafficFilterSpec spec) {
      OperationResult result = new OperationResult();
      result.entity = dvpgRef;
      DvpgTrafficFilterData trafficFilterData = this._queryBindingService.prepare(DvpgTrafficFilterData.class)
            .fetch(dvpgRef);

      TrafficFilterConfig existingFilterConfig = DvpgTrafficRuleModelBuilder.getGenericFilterConfig(trafficFilterData.filterPolicy);
      TrafficRule[] existingRules = null;
      if (existingFilterConfig != null && existingFilterConfig.trafficRuleset != null) {
         existingRules = existingFilterConfig.trafficRuleset.rules;
      }

      DvpgEditRuleSequenceSpec[] modifiedRuleSpecs = spec.rules;

      ConfigSpec configSpec = createTrafficRulesConfigSpec(
            trafficFilterData,
            spec.isTrafficRulesetEnabled,
            DvpgTrafficFilterParser.updateRulesSequence(existingRules, modifiedRuleSpecs));

      result = this._mutationService.apply(dvpgRef, configSpec);
      return result;
   }

   /**
    * Copies the source port group's rules and enabled flag onto every port group in
    * spec.portgroups with one multi-entity mutation. The returned result carries at most one
    * error.
    */
   @SuppressWarnings("unchecked") //for this._queryBindingService.prepare(DvpgTrafficFilterData.class).fetch(refs);
   public OperationResult apply(ManagedObjectReference dvpgRef, DvpgCloneTrafficRulesSpec spec) {
      OperationResult result = new OperationResult();
      result.entity = dvpgRef;

      // Get traffic rules models from the data service.
      Set<ManagedObjectReference> dvpgRefs = new HashSet<ManagedObjectReference>();
      // A set is used so the source and each target are fetched only once, even if one is listed
      // twice or the source also appears among the targets.
      dvpgRefs.add(dvpgRef);
      dvpgRefs.addAll(Arrays.asList(spec.portgroups));
      Collection<DvpgTrafficFilterData> trafficFilterModels =
            this._queryBindingService.prepare(DvpgTrafficFilterData.class).fetch(
                  Arrays.asList(dvpgRefs.toArray(new ManagedObjectReference[dvpgRefs.size()])));

      Map<ManagedObjectReference, DvpgTrafficFilterData> dvpgRefToTrafficRuleModel =
            new HashMap<ManagedObjectReference, DvpgTrafficFilterData>();
      for (DvpgTrafficFilterData trafficFilterModel : trafficFilterModels) {
         // Models are keyed by their provider cast to a reference, so the lookups below by the
         // requested references find them.
         dvpgRefToTrafficRuleModel.put((ManagedObjectReference) trafficFilterModel.provider, trafficFilterModel);
      }

      // Get traffic rules to clone and target portgroups
      DvpgTrafficFilterData dvpgTrafficFilterModel = dvpgRefToTrafficRuleModel.get(dvpgRef);
      TrafficRule[] trafficRulesForCloning = null;
      boolean trafficRulesetEnabled = false;

      // If no model came back for the source, the rules stay null, nothing is cloned, and the
      // result is returned without an error.
      if (dvpgTrafficFilterModel != null) {
         trafficRulesForCloning = DvpgTrafficFilterParser.getTrafficRules(dvpgTrafficFilterModel.filterPolicy);
         trafficRulesetEnabled = DvpgTrafficFilterParser.getIsTrafficRulesetEnabled(dvpgTrafficFilterModel.filterPolicy);
      }

      // Proceed with cloning if cloned rules exist.
      ArrayList<EntitySpecPair> enitySpecPairs = new ArrayList<EntitySpecPair>();
      if (trafficRulesForCloning != null) {

         // The same rule array goes into every target spec, so its keys are reset once here,
         // before any spec is built.
         DvpgTrafficFilterParser.resetTrafficRulesKeys(trafficRulesForCloning);

         // The source is dropped so it is not reconfigured with its own rules. If it was the only
         // entry, the loop adds nothing and applyMulti is skipped.
         dvpgRefToTrafficRuleModel.remove(dvpgRef);

         // Create EntitySpecPairs for each modified portgroup.
         for (Entry<ManagedObjectReference, DvpgTrafficFilterData> dvpgModel : dvpgRefToTrafficRuleModel.entrySet()) {
            EntitySpecPair entitySpecPair = new EntitySpecPair();
            entitySpecPair.entity = dvpgModel.getKey();
            entitySpecPair.spec = createTrafficRulesConfigSpec(
                  dvpgModel.getValue(),
                  trafficRulesetEnabled,
                  trafficRulesForCloning);
            enitySpecPairs.add(entitySpecPair);
         }

         // Apply
         OperationResult[] operationResults = null;
         if (!enitySpecPairs.isEmpty()) {
            operationResults = this._mutationService.applyMulti(enitySpecPairs.toArray(
                  new EntitySpecPair[enitySpecPairs.size()]));
         }

         // Handle results
         if (operationResults != null && operationResults.length > 0) {
            for (OperationResult operationResult : operationResults) {
               if (operationResult.error != null) {
                  result.error = operationResult.error;
                  return result;
               }
            }
         }
      }

      return result;
   }

   /**
    * Appends one rule to the existing rules. The ruleset keeps its current enabled state; a null
    * flag or a missing ruleset counts as disabled.
    */
   @SuppressWarnings("unchecked") //for this._queryBindingService.prepare(DvpgTrafficFilterData.class).fetch(refs);
   public OperationResult apply(ManagedObjectReference dvpgRef, DvpgAddTrafficRuleSpec spec) {

      DvpgTrafficFilterData trafficFilterData = this._queryBindingService.prepare(DvpgTrafficFilterData.class)
            .fetch(dvpgRef);

      TrafficFilterConfig existingFilterConfig = DvpgTrafficRuleModelBuilder.getGenericFilterConfig(trafficFilterData.filterPolicy);
      TrafficRule[] existingRules = null;
      boolean isTrafficRulesetEnabled = false;
      if (existingFilterConfig != null && existingFilterConfig.trafficRuleset != null) {
         existingRules = existingFilterConfig.trafficRuleset.rules;
         isTrafficRulesetEnabled = existingFilterConfig.trafficRuleset.enabled != null
               && existingFilterConfig.trafficRuleset.enabled;
      }

      // The new rule always gets the next free sequence number after the existing rules.
      if (spec.newRule != null) {
         // This writes into the caller's spec object, so the assigned sequence is still set on it
         // after the call.
         spec.newRule.sequence = DvpgTrafficRuleBuilder.getNextAvailableSequenceNumber(existingRules);
      }
      TrafficRule newTrafficRule = DvpgTrafficRuleBuilder.createTrafficRule(spec.newRule);
      TrafficRule[] rules = DvpgTrafficFilterParser.addTrafficRuleToExistingRules(existingRules, newTrafficRule);

      ConfigSpec configSpec = createTrafficRulesConfigSpec(
            trafficFilterData,
            isTrafficRulesetEnabled,
            rules);

      OperationResult result = this._mutationService.apply(dvpgRef, configSpec);
      return result;
   }

   /**
    * Replaces one rule inside the existing ruleset with the edited rule. It returns an error
    * result without calling the mutation service when no edited rule was given or when there is no
    * generic filter config with a ruleset.
    */
   @SuppressWarnings("unchecked") //for this._queryBindingService.prepare(DvpgTrafficFilterData.class).fetch(refs);
   public OperationResult apply(ManagedObjectReference dvpgRef, DvpgEditTrafficRuleSpec spec) {
      OperationResult result = new OperationResult();
      result.entity = dvpgRef;
      if (spec.editedRule == null){
         result.error = MixedUtil.getMethodFault(new Exception(NetworkStringUtil.getString("trafficFilter.rulesList.noSpec")));
         return result;
      }
      DvpgTrafficFilterData trafficFilterData = this._queryBindingService.prepare(DvpgTrafficFilterData.class)
            .fetch(dvpgRef);

      TrafficFilterConfig existingFilterConfig = DvpgTrafficRuleModelBuilder.getGenericFilterConfig(trafficFilterData.filterPolicy);

      if (existingFilterConfig == null || existingFilterConfig.trafficRuleset == null){
         result.error = MixedUtil.getMethodFault(new Exception(NetworkStringUtil.getString("trafficFilter.rulesList.noConfig")));
         return result;
      }

      // The current enabled state is kept, with null treated as false, because this spec carries
      // only the rule.
      boolean isTrafficRulesetEnabled = existingFilterConfig.trafficRuleset.enabled != null
            && existingFilterConfig.trafficRuleset.enabled;
      TrafficRule editedTrafficRule = DvpgTrafficRuleBuilder.createTrafficRule(spec.editedRule);
      TrafficRule[] rules =
            DvpgTrafficFilterParser.editTrafficRuleInExistingRules(existingFilterConfig.trafficRuleset.rules, editedTrafficRule);
      ConfigSpec configSpec = createTrafficRulesConfigSpec(
            trafficFilterData,
            isTrafficRulesetEnabled,
            rules);
      result = this._mutationService.apply(dvpgRef, configSpec);
      return result;
   }

   /**
    * Removes the rule whose key is spec.key. Unlike the other overloads, it builds the ConfigSpec
    * itself and leaves filterPolicy.inherited as it was fetched.
    */
   @SuppressWarnings("unchecked") //for this._queryBindingService.prepare(DvpgTrafficFilterData.class).fetch(refs);
   public OperationResult apply(ManagedObjectReference dvpgRef, DvpgRemoveTrafficRuleSpec spec) {
      OperationResult result = new OperationResult();
      result.entity = dvpgRef;

      DvpgTrafficFilterData trafficFilterData = this._queryBindingService.prepare(DvpgTrafficFilterData.class)
            .fetch(dvpgRef);

      // Each of the three guards returns the same noConfig error before anything is sent: a
      // missing policy or empty config array, a missing configVersion, or no generic config with a
      // ruleset.
      if (trafficFilterData.filterPolicy == null || ArrayUtils.isEmpty(trafficFilterData.filterPolicy.filterConfig)) {
         result.error = MixedUtil.getMethodFault(
               new Exception(NetworkStringUtil.getString("trafficFilter.rulesList.noConfig")));
         return result;
      }

      if (trafficFilterData.configVersion == null) {
         result.error = MixedUtil.getMethodFault(
               new Exception(NetworkStringUtil.getString("trafficFilter.rulesList.noConfig")));
         return result;
      }

      ConfigSpec configSpec = new ConfigSpec();
      configSpec.configVersion = trafficFilterData.configVersion;
      configSpec.defaultPortConfig = new DistributedVirtualPort.Setting();

      FilterPolicy existingFilterPolicy = trafficFilterData.filterPolicy;
      TrafficFilterConfig existingFilterConfig = DvpgTrafficRuleModelBuilder.getGenericFilterConfig(trafficFilterData.filterPolicy);

      if (existingFilterConfig == null || existingFilterConfig.trafficRuleset == null){
         result.error = MixedUtil.getMethodFault(
               new Exception(NetworkStringUtil.getString("trafficFilter.rulesList.noConfig")));
         return result;
      }

      TrafficRuleset ruleSet = existingFilterConfig.trafficRuleset;
      // Changes the fetched ruleset object in place, so the spec built below sends this object
      // with the reduced rule list.
      ruleSet.rules = DvpgTrafficFilterParser.removeTrafficRuleFromExistingRules(existingFilterConfig.trafficRuleset.rules, spec.key);

      // && binds tighter than ||, so the config is kept as an edit when the ruleset is enabled or
      // rules remain. Example: removing the only rule of a disabled ruleset leaves zero rules, so
      // the generic config is removed. If the ruleset is enabled, it is instead edited with an
      // empty list.
      boolean isFilterConfigNeeded = existingFilterConfig.trafficRuleset.enabled != null && existingFilterConfig.trafficRuleset.enabled
            || !ArrayUtils.isEmpty(ruleSet.rules);
      String operationType = isFilterConfigNeeded ? ConfigSpecOperation.edit.name() : ConfigSpecOperation.remove.name();

      TrafficFilterConfigSpec filterConfigSpec =
            DvpgTrafficFilterParser.createGenericFilterConfigSpec(existingFilterConfig.key, operationType, ruleSet);

      // The spec takes the generic config's slot in the fetched array; the other entries of that
      // array are not touched.
      int filterConfigIndex = DvpgTrafficFilterParser.getGenericFilterConfigIndex(trafficFilterData.filterPolicy.filterConfig);
      existingFilterPolicy.filterConfig[filterConfigIndex] = filterConfigSpec;
      configSpec.defaultPortConfig.filterPolicy = existingFilterPolicy;

      result = this._mutationService.apply(dvpgRef, configSpec);
      return result;
   }

   /**
    * Builds the port group spec that sets the generic filter config to the given rules and enabled
    * flag. It returns null when the fetched data has no configVersion, and callers pass that value
    * straight to the mutation service.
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
      // -1 means no generic config was found. It is checked below to choose between filling an
      // existing slot and building a new array.
      int existingFilterConfigIndex = -1;

      ConfigSpec configSpec = new ConfigSpec();
      configSpec.configVersion = trafficFilterData.configVersion;
      configSpec.defaultPortConfig = new DistributedVirtualPort.Setting();

      // Get existing config
      FilterPolicy existingFilterPolicy = trafficFilterData.filterPolicy;
      // A port group with no policy gets a fresh one, so the steps below always have a policy
      // object to fill.
      if (existingFilterPolicy == null) {
         existingFilterPolicy = new FilterPolicy();
      }

      // A null array is replaced with an empty one, so the lookup below always gets an array.
      if (ArrayUtils.isEmpty(existingFilterPolicy.filterConfig)) {
         existingFilterPolicy.filterConfig = new TrafficFilterConfig[] {};
      }

      // Get the existing generic filter config if such exists.
      TrafficFilterConfig existingFilterConfig =
            DvpgTrafficRuleModelBuilder.getGenericFilterConfig(existingFilterPolicy);
      // When a generic config exists, its key and index are kept and the operation becomes edit.
      // Otherwise the key stays null and the operation stays add.
      if (existingFilterConfig != null) {
         existingFilterConfigIndex =
               DvpgTrafficFilterParser.getGenericFilterConfigIndex(existingFilterPolicy.filterConfig);
         filterConfigKey = existingFilterConfig.key;
         filterConfigOperation = ConfigSpecOperation.edit.name();
      }

      // Reuse the existing rule set or start a new one
      TrafficRuleset ruleSet;
      // Reusing the fetched ruleset object keeps any fields not set here; only enabled and rules
      // are overwritten.
      if (existingFilterConfig != null && existingFilterConfig.trafficRuleset != null) {
         ruleSet = existingFilterConfig.trafficRuleset;
      }
      else {
         ruleSet = new TrafficRuleset();
      }

      // Populate the configuration
      ruleSet.enabled = trafficRulesetEnabled;
      ruleSet.rules = trafficRules;

      TrafficFilterConfigSpec filterConfigSpec =
            DvpgTrafficFilterParser.createGenericFilterConfigSpec(filterConfigKey, filterConfigOperation, ruleSet);

      // With no generic config found, the policy's config array is replaced by a one-element array
      // holding the new spec. Otherwise the spec takes the old config's slot.
      if (existingFilterConfigIndex == -1) {
         existingFilterPolicy.filterConfig = new DistributedVirtualPort.FilterConfig[] {filterConfigSpec};
      }
      else {
         existingFilterPolicy.filterConfig[existingFilterConfigIndex] = filterConfigSpec;
      }
      // Setting inherited to false makes the port group use this policy instead of inheriting one.
      existingFilterPolicy.inherited = false;
      configSpec.defaultPortConfig.filterPolicy = existingFilterPolicy;

      return configSpec;
   }
}

/*
 * Applies port-level traffic filter changes on a distributed switch: replacing the whole ruleset,
 * or adding, editing or removing one rule. Each public apply overload resolves the switch from a
 * switch or portgroup reference. It reads the port's current ConfigInfo and starts an edit
 * ConfigSpec that carries the port's config version. It then finds the generic filter config in
 * the port's filter policy and rebuilds its ruleset through the Dvpg traffic filter helpers. The
 * result is wrapped in a TrafficFilterConfigSpec, put back into the policy and sent to the
 * mutation service against the switch.
 */
package com.vmware.vsphere.client.h5.network.dvs.ports;

import com.vmware.cis.data.api.PropertyPredicate;
import com.vmware.cis.data.api.PropertyPredicate.ComparisonOperator;
import com.vmware.cis.data.api.QueryService;
import com.vmware.cis.data.api.ResourceItem;
import com.vmware.cis.data.api.ResultSet;
import com.vmware.vim.binding.vim.ConfigSpecOperation;
import com.vmware.vim.binding.vim.DistributedVirtualSwitch;
import com.vmware.vim.binding.vim.dvs.DistributedVirtualPort.ConfigInfo;
import com.vmware.vim.binding.vim.dvs.DistributedVirtualPort.ConfigSpec;
import com.vmware.vim.binding.vim.dvs.DistributedVirtualPort.FilterConfig;
import com.vmware.vim.binding.vim.dvs.DistributedVirtualPort.FilterPolicy;
import com.vmware.vim.binding.vim.dvs.DistributedVirtualPort.Setting;
import com.vmware.vim.binding.vim.dvs.DistributedVirtualPort.TrafficFilterConfig;
import com.vmware.vim.binding.vim.dvs.DistributedVirtualPort.TrafficFilterConfigSpec;
import com.vmware.vim.binding.vim.dvs.DistributedVirtualPortgroup;
import com.vmware.vim.binding.vim.dvs.TrafficRule;
import com.vmware.vim.binding.vim.dvs.TrafficRuleset;
import com.vmware.vim.binding.vim.dvs.VmwareDistributedVirtualSwitch;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.mutation.OperationResult;
import com.vmware.vise.data.mutation.MutationProvider;
import com.vmware.vise.data.mutation.MutationService;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.util.QueryExecutor;
import com.vmware.vsphere.client.h5.network.dvportgroup.trafficfilter.impl.DvpgTrafficFilterParser;
import com.vmware.vsphere.client.h5.network.dvportgroup.trafficfilter.impl.DvpgTrafficRuleBuilder;
import com.vmware.vsphere.client.h5.network.dvportgroup.trafficfilter.impl.DvpgTrafficRuleModelBuilder;
import com.vmware.vsphere.client.h5.network.dvs.ports.model.DvsPortAddTrafficRuleSpec;
import com.vmware.vsphere.client.h5.network.dvs.ports.model.DvsPortEditTrafficFilterSpec;
import com.vmware.vsphere.client.h5.network.dvs.ports.model.DvsPortEditTrafficRuleSpec;
import com.vmware.vsphere.client.h5.network.dvs.ports.model.DvsPortRemoveTrafficRuleSpec;
import com.vmware.vsphere.client.h5.network.util.DvsPortsUtil;
import com.vmware.vsphere.client.h5.network.util.NetworkStringUtil;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * This class is used for mutation traffic rules policies on port level
 **/
public class DvsPortTrafficFilterMutationProvider implements MutationProvider {
   
   /**
    * Sends the finished port ConfigSpec to the switch reference; its OperationResult is what every
    * successful apply returns.
    */
   private final MutationService _mutationService;
   /**
    * Runs the port policies query built by DvsPortsUtil to read the port's current ConfigInfo.
    */
   private final QueryExecutor _queryExecutor;
   /**
    * Used only by getDvsRef to find the switch that owns a portgroup.
    */
   private final QueryService _queryService;
   
   /**
    * Portgroup property that holds the owning switch reference; getDvsRef selects only this one
    * column.
    */
   private static final String DVPG_DVS = "config.distributedVirtualSwitch";
   
   /**
    * Constructor
    * 
    * @param mutationService service for mutating policies parameters
    * @param queryExecutor service for retrieving current policies parameters
    */
   public DvsPortTrafficFilterMutationProvider(MutationService mutationService,
         QueryExecutor queryExecutor,
         QueryService queryService) {
      // queryService is not described in the constructor doc; it resolves portgroup references to
      // their switch.
      _mutationService = mutationService;
      _queryExecutor = queryExecutor;
      _queryService = queryService;
   }
   
   /**
    * Replaces the port's generic ruleset with the spec's rules in the spec's order, and sets
    * enabled and inherited from the spec's flags.
    */
   public OperationResult apply(ManagedObjectReference objRef, DvsPortEditTrafficFilterSpec spec)
         throws Exception {
      ManagedObjectReference dvsRef = getDvsRef(objRef);
      
      // This result is returned only on early failure; on success the mutation service's own
      // result is returned instead.
      OperationResult result = new OperationResult();
      result.entity = dvsRef;
      
      FilterPolicy existingFilterPolicy = null;
      // Null when the switch could not be resolved, the port key is empty or the query yields no
      // port data, so the version passed below is then null.
      ConfigInfo configInfo = getPortConfigInfo(dvsRef, spec.portKey);
      
      if (configInfo != null && configInfo.setting != null) {
         existingFilterPolicy = configInfo.setting.filterPolicy;
      }
      
      // Create spec
      ConfigSpec configSpec = initConfigSpec(spec.portKey, configInfo != null ? configInfo.configVersion : null);
      
      // A null spec means the port has no config version, so nothing is sent and the noConfig
      // message is reported.
      if (configSpec == null) {
         result.error = throwNoConfigException();
         return result;
      }
      
      // A port with no filter policy gets a fresh one, so the ruleset can still be created and
      // attached.
      if (existingFilterPolicy == null) {
         existingFilterPolicy = new FilterPolicy();
      }
      
      TrafficFilterConfig existingFilterConfig =
            DvpgTrafficRuleModelBuilder.getGenericFilterConfig(existingFilterPolicy);
      
      // An index of -1 means the policy holds no generic filter config; it selects the add
      // operation below and the array replacement further down.
      int existingConfigIndex = DvpgTrafficFilterParser
            .getGenericFilterConfigIndex(existingFilterPolicy.filterConfig);
      
      if (ArrayUtils.isEmpty(existingFilterPolicy.filterConfig)) {
         existingFilterPolicy.filterConfig = new TrafficFilterConfig[0];
      }
      
      // An existing ruleset is modified in place, keeping fields this method does not set.
      TrafficRuleset ruleSet = null;
      if (existingFilterConfig != null && existingFilterConfig.trafficRuleset != null) {
         ruleSet = existingFilterConfig.trafficRuleset;
      } else {
         // If there was no present filter config, create a new traffic ruleset.
         // This ruleset will be used to create a new filter config
         ruleSet = new TrafficRuleset();
      }
      
      // Apply isEnabled property
      ruleSet.enabled = spec.isTrafficRulesetEnabled;
      
      // Apply the new rules (and their new sequence)
      ruleSet.rules = DvpgTrafficFilterParser
            .updateRulesSequence(ruleSet.rules, spec.rules);
      
      // A new filter config has no key yet, so null is passed with the add operation.
      String specKey =  existingFilterConfig != null ? existingFilterConfig.key : null;
      String operation = existingConfigIndex == -1 ? 
            ConfigSpecOperation.add.name() : ConfigSpecOperation.edit.name();
      
      // create the new filter config spec
      TrafficFilterConfigSpec filterConfigSpec = DvpgTrafficFilterParser
            .createGenericFilterConfigSpec(specKey, operation, ruleSet);
      
      // Apply the inherited property
      filterConfigSpec.inherited = ! spec.isTrafficRulesetOverwritten;
      
      // With index -1 the array becomes a single element holding the new spec; otherwise only the
      // generic slot is overwritten and the other entries stay in place.
      if (existingConfigIndex == -1) {
         // The filter config does not exist, add it
         existingFilterPolicy.filterConfig = new FilterConfig[] {
               filterConfigSpec
         };
      } else {
         // The filter config exists, replace it with the new one
         existingFilterPolicy.filterConfig[existingConfigIndex] = filterConfigSpec;
      }
      
      // Example: isTrafficRulesetOverwritten true gives inherited false on both the filter config
      // spec and the policy. False gives inherited true on both.
      existingFilterPolicy.inherited = ! spec.isTrafficRulesetOverwritten;
      // The Setting built by initConfigSpec carries only this filterPolicy, so the port edit sends
      // just the filter policy.
      configSpec.setting.filterPolicy = existingFilterPolicy;
      return _mutationService.apply(dvsRef, configSpec);
   }
   
   /**
    * Appends one rule to the port's generic ruleset, creating the ruleset and its filter config
    * when the port has none.
    */
   public OperationResult apply(ManagedObjectReference objRef, DvsPortAddTrafficRuleSpec spec)
         throws Exception {
      ManagedObjectReference dvsRef = getDvsRef(objRef);
      
      OperationResult result = new OperationResult();
      result.entity = dvsRef;
      
      FilterPolicy existingFilterPolicy = null;
      ConfigInfo configInfo = getPortConfigInfo(dvsRef, spec.portKey);
      
      if (configInfo != null && configInfo.setting != null) {
         existingFilterPolicy = configInfo.setting.filterPolicy;
      }
      
      // Create spec
      ConfigSpec configSpec = initConfigSpec(spec.portKey, configInfo != null ? configInfo.configVersion : null);
      
      if (configSpec == null) {
         result.error = throwNoConfigException();
         return result;
      }
      
      if (existingFilterPolicy == null) {
         existingFilterPolicy = new FilterPolicy();
      }
      
      // Unlike the ruleset edit, the empty-array default is applied before the generic config
      // lookup below.
      if (ArrayUtils.isEmpty(existingFilterPolicy.filterConfig)) {
         existingFilterPolicy.filterConfig = new TrafficFilterConfig[0];
      }
      
      TrafficFilterConfig existingFilterConfig =
            DvpgTrafficRuleModelBuilder.getGenericFilterConfig(existingFilterPolicy);
      
      int existingConfigIndex = DvpgTrafficFilterParser
            .getGenericFilterConfigIndex(existingFilterPolicy.filterConfig);
      
      TrafficRuleset ruleSet = null;
      if (existingFilterConfig != null && existingFilterConfig.trafficRuleset != null) {
         ruleSet = existingFilterConfig.trafficRuleset;
      } else {
         // If there was no present filter config, create a new traffic ruleset.
         // This ruleset will be used to create a new filter config
         ruleSet = new TrafficRuleset();
         // A ruleset created here starts disabled, so adding a first rule does not switch
         // filtering on.
         ruleSet.enabled = false;
      }
      
      // apply the actual new rule
      if (spec.newRule != null) {
         // The sequence is computed from the rules currently in the ruleset and replaces whatever
         // sequence the client sent.
         spec.newRule.sequence =
            DvpgTrafficRuleBuilder.getNextAvailableSequenceNumber(ruleSet.rules);
      }
      
      // The client's rule model is turned into a TrafficRule before it is merged into the existing
      // rules.
      TrafficRule newTrafficRule = DvpgTrafficRuleBuilder.createTrafficRule(spec.newRule);
      ruleSet.rules = DvpgTrafficFilterParser
            .addTrafficRuleToExistingRules(ruleSet.rules,
                  newTrafficRule);
      
      String specKey = existingFilterConfig != null ? existingFilterConfig.key : null;
      String operation = existingConfigIndex == -1 ?
            ConfigSpecOperation.add.name() : ConfigSpecOperation.edit.name();
      
      // create the new filter config spec
      TrafficFilterConfigSpec filterConfigSpec = DvpgTrafficFilterParser
            .createGenericFilterConfigSpec(specKey, operation, ruleSet);
      
      // Same placement rule as the ruleset edit: a lone new element for index -1, else an in-place
      // swap of the generic slot.
      if (existingConfigIndex == -1) {
         // The filter config does not exist, add it
         existingFilterPolicy.filterConfig = new FilterConfig[] {
               filterConfigSpec
         };
      } else {
         // The filter config exists, replace it with the new one
         existingFilterPolicy.filterConfig[existingConfigIndex] = filterConfigSpec;
      }
      
      // Once a rule is added, the port's filter policy is no longer marked inherited.
      existingFilterPolicy.inherited = false;
      configSpec.setting.filterPolicy = existingFilterPolicy;
      return _mutationService.apply(dvsRef, configSpec);
   }
   
   /**
    * Replaces one existing rule in the port's generic ruleset; a missing ruleset is reported as an
    * error, not created.
    */
   public OperationResult apply(ManagedObjectReference objRef, DvsPortEditTrafficRuleSpec spec)
         throws Exception {
      ManagedObjectReference dvsRef = getDvsRef(objRef);
      
      OperationResult result = new OperationResult();
      result.entity = dvsRef;
      
      // With no edited rule there is nothing to apply, so it returns before any query is made.
      if (spec.editedRule == null) {
         result.error = throwNoConfigException();
         return result;
      }
      
      FilterPolicy existingFilterPolicy = null;
      ConfigInfo configInfo = getPortConfigInfo(dvsRef, spec.portKey);
      
      if (configInfo != null && configInfo.setting != null) {
         existingFilterPolicy = configInfo.setting.filterPolicy;
      }
      
      // Create spec
      ConfigSpec configSpec = initConfigSpec(spec.portKey, configInfo != null ? configInfo.configVersion : null);
      
      if (configSpec == null) {
         result.error = throwNoConfigException();
         return result;
      }
      
      // The policy may still be null here, since no empty FilterPolicy is substituted on this
      // path.
      TrafficFilterConfig existingFilterConfig =
            DvpgTrafficRuleModelBuilder.getGenericFilterConfig(existingFilterPolicy);
      
      // Editing needs an existing generic ruleset; unlike the add path, none is created here.
      if (existingFilterConfig == null || existingFilterConfig.trafficRuleset == null) {
         result.error = throwNoConfigException();
         return result;
      }
      
      // Apply the actual rule.
      TrafficRuleset ruleSet = existingFilterConfig.trafficRuleset;
      // The parser helper matches the edited rule against the current rules and returns the
      // updated array, which replaces the ruleset's rules.
      TrafficRule editedTrafficRule = DvpgTrafficRuleBuilder.createTrafficRule(spec.editedRule);
      ruleSet.rules = DvpgTrafficFilterParser
            .editTrafficRuleInExistingRules(
                  existingFilterConfig.trafficRuleset.rules,
                  editedTrafficRule);
      
      // create the new filter config spec
      TrafficFilterConfigSpec filterConfigSpec = DvpgTrafficFilterParser
            .createGenericFilterConfigSpec(existingFilterConfig.key, 
                  ConfigSpecOperation.edit.name(), ruleSet);
      
      // The new spec is written back into the policy slot found by the generic-config index. The
      // policy is then marked not inherited.
      if (existingFilterPolicy != null) {
         int filterConfigIndex = DvpgTrafficFilterParser
            .getGenericFilterConfigIndex(existingFilterPolicy.filterConfig);
         
         existingFilterPolicy.filterConfig[filterConfigIndex] = filterConfigSpec;
         existingFilterPolicy.inherited = false;
      }
      // When the policy was null, the Setting gets a null filterPolicy.
      configSpec.setting.filterPolicy = existingFilterPolicy;
      
      return _mutationService.apply(dvsRef, configSpec);
   }

   /**
    * Removes one rule by key from the port's generic ruleset. It also removes the whole filter
    * config when nothing left in it needs to be kept.
    */
   public OperationResult apply(ManagedObjectReference objRef, DvsPortRemoveTrafficRuleSpec spec)
         throws Exception {
      ManagedObjectReference dvsRef = getDvsRef(objRef);
      
      OperationResult result = new OperationResult();
      result.entity = dvsRef;
      
      // A missing rule key is reported with the noSpec message rather than noConfig, and no query
      // is run.
      if (spec.ruleKey == null) {
         result.error = new Exception(NetworkStringUtil.getString("trafficFilter.rulesList.noSpec"));
         return result;
      }
      
      FilterPolicy existingFilterPolicy = null;
      ConfigInfo configInfo = getPortConfigInfo(dvsRef, spec.portKey);
      
      if (configInfo != null && configInfo.setting != null) {
         existingFilterPolicy = configInfo.setting.filterPolicy;
      }
      
      // Create spec
      ConfigSpec configSpec = initConfigSpec(spec.portKey, configInfo != null ? configInfo.configVersion : null);
      
      if (configSpec == null) {
         result.error = throwNoConfigException();
         return result;
      }
      
      TrafficFilterConfig existingFilterConfig =
            DvpgTrafficRuleModelBuilder.getGenericFilterConfig(existingFilterPolicy);
      
      if (existingFilterConfig == null || existingFilterConfig.trafficRuleset == null) {
         result.error = throwNoConfigException();
         return result;
      }
      
      // Find and remove the rule.
      TrafficRuleset ruleSet = existingFilterConfig.trafficRuleset;
      // The parser helper returns the rules without the one matching spec.ruleKey; the result may
      // be empty.
      ruleSet.rules = DvpgTrafficFilterParser
            .removeTrafficRuleFromExistingRules(
                  existingFilterConfig.trafficRuleset.rules,
                  spec.ruleKey);
      
      // If this was the last existing rule and the enabled property is false, 
      // the config has to be removed. If the last remaining rule is removed, but
      // "enabled" is true, the config has to be preserved in order to persist "enabled".
      boolean isFilterConfigNeeded = existingFilterConfig.trafficRuleset.enabled
            || ! ArrayUtils.isEmpty(ruleSet.rules);
      
      // Example: enabled false with zero rules left gives remove. Enabled true with zero rules, or
      // any rules left, gives edit.
      String operationType = isFilterConfigNeeded ?
            ConfigSpecOperation.edit.name() : ConfigSpecOperation.remove.name();
      
      // Even for remove, the spec carries the existing key and the updated ruleset so the right
      // filter config is targeted.
      TrafficFilterConfigSpec filterConfigSpec = DvpgTrafficFilterParser
            .createGenericFilterConfigSpec(existingFilterConfig.key, 
                  operationType, ruleSet);
      
      // As in the rule edit, the spec goes into the generic slot and the policy is marked not
      // inherited.
      if (existingFilterPolicy != null) {
         int filterConfigIndex = DvpgTrafficFilterParser
            .getGenericFilterConfigIndex(existingFilterPolicy.filterConfig);
         
         existingFilterPolicy.filterConfig[filterConfigIndex] = filterConfigSpec;
         existingFilterPolicy.inherited = false;
      }
      configSpec.setting.filterPolicy = existingFilterPolicy;
      
      return _mutationService.apply(dvsRef, configSpec);
   }
   
   /**
    * Returns the owning switch for a portgroup reference, or the reference itself for either
    * switch type. A null reference, any other type, or a portgroup query with no rows gives null.
    * That null then makes getPortConfigInfo return null.
    */
   private ManagedObjectReference getDvsRef(ManagedObjectReference objRef) {
      if (objRef == null) {
         return null;
      }
      
      // Types are compared by simple class name, so the reference type must match exactly.
      if (objRef.getType().equals(DistributedVirtualPortgroup.class.getSimpleName())) {
         // Selects the portgroup's switch property, filtering on @modelKey equal to the given
         // reference.
         ResultSet dvsResultSet = _queryService
               .select(new String[] { DVPG_DVS })
               .from(DistributedVirtualPortgroup.class.getSimpleName())
               .where(new PropertyPredicate("@modelKey", 
                     ComparisonOperator.EQUAL, objRef))
               .fetch();
         
         if (dvsResultSet != null && dvsResultSet.getItems() != null
               && !dvsResultSet.getItems().isEmpty()) {
            // Only the first row's first value is read; it is the DVPG_DVS column, the one
            // property selected.
            ResourceItem dvsResultSetItems = dvsResultSet.getItems().get(0);
            return (ManagedObjectReference) dvsResultSetItems
               .getPropertyValues().get(0);
         }
      } else if (objRef.getType().equals(DistributedVirtualSwitch.class.getSimpleName())
            || objRef.getType().equals(VmwareDistributedVirtualSwitch.class.getSimpleName())) {
         return objRef;
      }
      
      return null;
   }
   
   /**
    * Returns the required dvs port policy.
    * @param dvsMor The dvs to which the port belongs.
    * @param portId The port to retrieve the policy for.
    * @return The request dvs port policy or null, if none could be found
    * @throws Exception
    */
   private ConfigInfo getPortConfigInfo(ManagedObjectReference dvsMor, String portId) throws Exception {
      // Skips the query when either input is missing. The caller then gets no config version and
      // reports noConfig.
      if (dvsMor == null || StringUtils.isEmpty(portId)) {
         return null;
      }
      
      com.vmware.vise.data.query.ResultSet portSettingResultSet = _queryExecutor.getData(
            DvsPortsUtil.buildDvsPortsPoliciesQuerySpec(dvsMor, portId));
      
      if (portSettingResultSet == null || portSettingResultSet.items == null) {
         return null;
      }
      
      // Returns the first property value of the first item that has properties, cast to
      // ConfigInfo. Null items and items without properties are skipped.
      for (ResultItem item : portSettingResultSet.items) {
         if (item != null && !ArrayUtils.isEmpty(item.properties)) {
            return (ConfigInfo) item.properties[0].value;
         }
      }
      
      return null;
   }
   
   /**
    * Builds an edit spec for the port carrying its current config version and an empty Setting for
    * the caller to fill. An empty or null version returns null; each apply turns that into the
    * noConfig error.
    */
   private ConfigSpec initConfigSpec(String portKey, String configVersion) {
      if (StringUtils.isEmpty(configVersion)) {
         return null;
      }
      
      ConfigSpec configSpec = new ConfigSpec();
      configSpec.key = portKey;
      // The port spec itself is always an edit; add, edit or remove of the filter config is
      // carried by the TrafficFilterConfigSpec inside the policy.
      configSpec.operation = ConfigSpecOperation.edit.name();
      configSpec.configVersion = configVersion;
      configSpec.setting = new Setting();
      
      return configSpec;
   }
   
   /**
    * Creates the exception with the localized noConfig message without throwing it. Callers store
    * it in result.error and return.
    */
   private Exception throwNoConfigException() {
      return new Exception(NetworkStringUtil.getString("trafficFilter.rulesList.noConfig"));
   }
}

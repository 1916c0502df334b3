package com.vmware.vsphere.client.folder;

import com.vmware.vim.binding.vim.HistoricalInterval;
import com.vmware.vim.binding.vim.InternalServiceInstanceContent;
import com.vmware.vim.binding.vim.PerformanceManager;
import com.vmware.vim.binding.vim.ResourcePlanningManager;
import com.vmware.vim.binding.vim.ServiceInstance;
import com.vmware.vim.binding.vim.ServiceInstanceContent;
import com.vmware.vim.binding.vim.option.FloatOption;
import com.vmware.vim.binding.vim.option.IntOption;
import com.vmware.vim.binding.vim.option.LongOption;
import com.vmware.vim.binding.vim.option.OptionDef;
import com.vmware.vim.binding.vim.option.OptionManager;
import com.vmware.vim.binding.vim.option.OptionType;
import com.vmware.vim.binding.vim.option.OptionValue;
import com.vmware.vim.binding.vim.option.StringOption;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.util.ArrayUtil;
import com.vmware.vise.util.StringUtil;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vise.vim.commons.VimSessionUtil;
import com.vmware.vise.vim.commons.vcservice.VcService;
import com.vmware.vise.vim.security.AuthorizationService;

import java.util.Map;

/**
 * Utility class providing access to vCenter Server setttings, performance
 * historical setting and estimations about database size and growth.
 */
public class VcServerSettingsManager {

   /**
    * Both privileges are always checked against the root folder reference given to the
    * constructor.
    */
   private static final String PRIVILEGE_SYSTEM_READ =
         "System.Read";
   private static final String PRIVILEGE_GLOBAL_EDIT =
         "Global.Settings";

   private AuthorizationService _authService;
   private ManagedObjectReference _vcRef;

   /**
    * Checks whether the given privilege is granted on the given object.
    */
   private static Boolean hasPrivilege(AuthorizationService authService,
         ManagedObjectReference ref, String privilege) throws Exception {

      // This checks exactly one object and one privilege per call, so each read or edit check is a
      // separate service request.
      Boolean hasPrivilege = authService.checkPrivileges(
              new ManagedObjectReference[] {ref}, new String[] {privilege});

      return hasPrivilege;
   }

   /**
    * The fallback definition carries only the key and a plain string type, with no label or
    * summary.
    */
   private static OptionDef createStringOptionDef(String key) {
      OptionDef optionDef = new OptionDef();
      optionDef.key = key;
      optionDef.optionType = new StringOption();
      return optionDef;
   }

   /**
    * Creates a new VcServerSettingsManager instance for specific vCenter Server
    * identified by the VC root folder Managed Object Reference.
    * @param vcRef
    * @param authService
    * @throws IllegalArgumentException
    */
   public VcServerSettingsManager(ManagedObjectReference vcRef,
         AuthorizationService authService) throws IllegalArgumentException {

      // The root folder check runs first, so a bad reference is reported even when the
      // authorization service is also null.
      if (!ManagedObjectUtil.isRootFolder(vcRef)) {
         throw new IllegalArgumentException(
               "The provided argument is not a valid root folder reference");
      }

      if (authService == null) {
         throw new IllegalArgumentException(
               "The provided argument is not a valid authorization service.");
      }

      _vcRef = vcRef;
      _authService = authService;
   }

   /**
    * Retrieves vCenter Server settings.
    * @return OptionValue
    * @throws Exception
    */
   public OptionValue[] getVcSettings() throws Exception {
      // Without read privilege this returns an empty array, never null, so callers can iterate the
      // result without a check.
      OptionValue[] settings = new OptionValue[0];
      if (hasReadPrivilege()) {
         OptionManager optionManager = getOptionManager();
         settings = optionManager.getSetting();
      }
      return settings;
   }

   /**
    * Retrieves the supported vCenter Server setting definitions.
    * @return OptionDef
    * @throws Exception
    */
   public OptionDef[] getVcSettingDefinitions() throws Exception {
      // Without read privilege this returns an empty array, which leaves every definition lookup
      // empty.
      OptionDef[] definitions = new OptionDef[0];
      if (hasReadPrivilege()) {
         OptionManager optionManager = getOptionManager();
         definitions = optionManager.getSupportedOption();
      }
      return definitions;
   }

   /**
    * Retrieves the setting data and relevant metadata for a specific vCenter
    * Server setting. Records whether it is editable based on the current state
    * of user's privileges.
    *
    * @param key
    * @return ServerSettingData
    * @throws Exception
    */
   public ServerSettingData getVcSettingData(String key) throws Exception {
      // The two lookups each fetch from the server and check read privilege separately. That costs
      // two round trips and two privilege checks.
      ServerSettingData result = new ServerSettingData();

      result.optionValue = findVcSetting(key);
      result.optionDef = findVcSettingDefinition(key);

      // A missing setting comes back as an OptionValue with a null key and null value, not as
      // null. This test catches that case. The definition may still be null when the method
      // returns.
      if (isNullOrEmpty(result.optionValue)) {
         return result; // vc option not found
      }

      // If its not a known option type, show it with a string editor.
      Boolean hasPrivilege = hasEditPrivilege();
      // Only the no-edit path can turn a missing definition into a string one. With edit privilege
      // a missing definition stays null. The readonly flag is set on the definition object
      // returned by the option manager.
      if (!hasPrivilege) {
         // If we do not have edit privileges, create the missing option
         if (result.optionDef == null) {
            result.optionDef = createStringOptionDef(key);
         }
         // Set readonly to true because we do not have edit privileges!
         result.optionDef.optionType.valueIsReadonly = true;
      }
      return result;
   }

   /**
    * Returns vCenter Server setting value matching the supplied key.
    * @param key
    * @return OptionValue
    * @throws Exception
    */
   public OptionValue findVcSetting(String key) throws Exception {
      // A miss returns a fresh empty OptionValue rather than null. The key must be non-null
      // whenever any setting is returned.
      OptionValue optionValue = new OptionValue();

      OptionValue[] settings = getVcSettings();
      for (OptionValue option : settings) {
         if (key.equals(option.key)) {
            optionValue = option;
            break;
         }
      }
      return optionValue;
   }

   /**
    * Returns vCenter Server setting definition matching the supplied key.
    * @param key
    * @return OptionDef
    * @throws Exception
    */
   public OptionDef findVcSettingDefinition(String key) throws Exception {
      OptionDef[] definitions = getVcSettingDefinitions();
      return findVcSettingDefinitionByKey(definitions, key);
   }

   /**
    * Creates a metadata builder that can be used to create metdata for
    * Web Client metadata and data service.
    * @return
    * @throws Exception
    */
   public VcServerSettingsMetadataBuilder createMetadataBuilder()
         throws Exception {
      // The builder captures the definitions and the edit flag at creation time. Later privilege
      // changes do not affect it.
      OptionDef[] definitions = getVcSettingDefinitions();
      Boolean allowEdit = hasEditPrivilege();
      VcServerSettingsMetadataBuilder metadataBuilder =
            new VcServerSettingsMetadataBuilder(definitions, allowEdit);

      return metadataBuilder;
   }

   /**
    * Creates a setting data builder that can be used to create data compatable
    * with vCenter Server settings metadata.
    * @return
    * @throws Exception
    */
   public VcServerSettingsDataBuilder createDataBuilder() throws Exception {
      OptionValue[] settings = getVcSettings();
      VcServerSettingsDataBuilder dataBuilder =
            new VcServerSettingsDataBuilder(settings);

      return dataBuilder;
   }

   // ////////////////////////////////////////////////////////////////////////
   // Historical data
   // ////////////////////////////////////////////////////////////////////////

   /**
    * Retrieves historical interval settings.
    * @return HistoricalInterval
    * @throws Exception
    */
   public HistoricalInterval[] getHistoricalIntervals() throws Exception {
      // Without read privilege this returns an empty array, never null.
      HistoricalInterval[] historicalInterval = new HistoricalInterval[0];

      if (hasReadPrivilege()) {
         PerformanceManager perfManager = getPerformanceManager();
         historicalInterval = perfManager.getHistoricalInterval();
      }

      return historicalInterval;
   }

   /**
    * Calculates the estimated dastabase size.
    * @param dbSizeParam
    * @return Long
    * @throws Exception
    */
   public Long getEstimatedDastabaseSize(
         ResourcePlanningManager.DatabaseSizeParam dbSizeParam)
         throws Exception {

      // Without read privilege this returns 0, which callers cannot tell apart from a real
      // estimate of zero.
      if (!hasReadPrivilege()) {
         return 0L;
      }

      // Get the current historical intervals
      if (dbSizeParam.perfStatsDesc == null
            || dbSizeParam.perfStatsDesc.intervals == null) {

         // This mutates the caller's dbSizeParam. If only the intervals were null, the whole
         // description is still replaced with a new one.
         dbSizeParam.perfStatsDesc =
               new ResourcePlanningManager.PerfStatsDescription();
         dbSizeParam.perfStatsDesc.intervals = getHistoricalIntervals();
      }

      ResourcePlanningManager rpManager = getResourcePlanningManager();
      ResourcePlanningManager.DatabaseSizeEstimate estimatedDbSize =
            rpManager.estimateDatabaseSize(dbSizeParam);

      return estimatedDbSize.size;
   }

   /**
    * Updates vCenter Server settings for the vCenter Server systems mapped to
    * the current vCenter Server settings manager.
    * @param changeSet
    * @throws Exception
    */
   public void updateVcSettings(Map<String, Object> changeSet)
         throws Exception {

      // A null or empty change set returns before any server call.
      if (changeSet == null || changeSet.isEmpty()) {
         // Nothing to update
         return;
      }

      // The array size matches the entry count, and the loop fills each slot exactly once.
      OptionValue[] settings = new OptionValue[changeSet.size()];
      int settingIndex = 0;

      // Definitions are fetched once for all entries. Without read privilege none are found, and
      // every value is sent unconverted.
      OptionDef[] vcSettingDefinitions = getVcSettingDefinitions();

      OptionDef definition = null;
      for (Map.Entry<String, Object> setting : changeSet.entrySet()) {

         OptionValue option = new OptionValue();
         option.key = setting.getKey();

         definition = findVcSettingDefinitionByKey(vcSettingDefinitions,
               setting.getKey());

         // Numbers are narrowed or widened to the declared option type. For example, Double 30.0
         // for an IntOption becomes Integer 30. Non-numbers and keys without a definition pass
         // through unchanged.
         option.value = transformSettingValueIfNumber(setting.getValue(),
               definition);

         settings[settingIndex] = option;
         settingIndex++;
      }

      // Update VC settings option manager
      OptionManager optionManager = getOptionManager();
      // All changes go to the server in a single updateValues call.
      optionManager.updateValues(settings);
   }

   /**
    * Updates historical settings for the vCenter Server systems mapped to the
    * current vCenter Server settings manager.
    * @param historicalIntervals
    * @throws Exception
    */
   public void updateHistoricalIntervals(
         HistoricalInterval[] historicalIntervals) throws Exception {
      if (ArrayUtil.isNullOrEmpty(historicalIntervals)) {
         return;
      }

      PerformanceManager perfManager = getPerformanceManager();
      // One server call is made per interval. If one call fails, the intervals before it stay
      // applied.
      for (HistoricalInterval hi : historicalIntervals) {
         perfManager.updateHistoricalInterval(hi);
      }
   }

   // ////////////////////////////////////////////////////////////////////////
   // Utility methods
   // ////////////////////////////////////////////////////////////////////////

   private OptionManager getOptionManager() throws Exception {

      // Each call resolves the manager again from the root folder's server GUID, so nothing is
      // cached between calls.
      String serverGuid = _vcRef.getServerGuid();
      VcService vcService = VimSessionUtil.getService(serverGuid);

      ServiceInstanceContent content = vcService
            .getServiceInstanceContent();

      OptionManager optionManager = (OptionManager) ManagedObjectUtil
            .getManagedObject(content.setting);

      return optionManager;
   }

   private PerformanceManager getPerformanceManager() throws Exception {

      String serverGuid = _vcRef.getServerGuid();
      VcService vcService = VimSessionUtil.getService(serverGuid);

      ServiceInstanceContent content = vcService
            .getServiceInstanceContent();

      PerformanceManager perfManager = (PerformanceManager) ManagedObjectUtil
            .getManagedObject(content.perfManager);

      return perfManager;
   }

   private ResourcePlanningManager getResourcePlanningManager()
         throws Exception {

      String serverGuid = _vcRef.getServerGuid();
      VcService vcService = VimSessionUtil.getService(serverGuid);

      // The resource planning manager is reached through the internal content, not through
      // ServiceInstanceContent.
      ServiceInstance serviceInstance = vcService.getServiceInstance();

      InternalServiceInstanceContent internalContent = serviceInstance
            .retrieveInternalContent();

      ResourcePlanningManager resourcePlanningManager =
            (ResourcePlanningManager) ManagedObjectUtil
                  .getManagedObject(internalContent.resourcePlanningManager);

      return resourcePlanningManager;
   }

   /**
    * "Empty" means both the key is null or empty and the value is null. A set key or a set value
    * is enough to count as present.
    */
   private Boolean isNullOrEmpty(OptionValue optionValue) {
      Boolean isNullOrEmpty = optionValue == null
            || (StringUtil.isNullOrEmpty(optionValue.key) && optionValue.value == null);

      return isNullOrEmpty;
   }

   private Boolean hasReadPrivilege() throws Exception {
      Boolean hasPrivilege = hasPrivilege(_authService, _vcRef,
            PRIVILEGE_SYSTEM_READ);

      return hasPrivilege;
   }

   private Boolean hasEditPrivilege() throws Exception {
      Boolean hasPrivilege = hasPrivilege(_authService, _vcRef,
            PRIVILEGE_GLOBAL_EDIT);

      return hasPrivilege;
   }

   /**
    * Conversion follows Number semantics. intValue truncates, so 2.7 becomes 2, and overflow
    * wraps, so 3000000000L becomes -1294967296. floatValue may lose precision.
    */
   private static Object transformSettingValueIfNumber(Object value,
         OptionDef optionDef) {
      Object newValue = value;
      if (optionDef != null && newValue instanceof Number) {
         OptionType typeDef = optionDef.getOptionType();

         if (typeDef instanceof IntOption) {
            newValue = ((Number) value).intValue();
         } else if (typeDef instanceof LongOption) {
            newValue = ((Number) value).longValue();
         } else if (typeDef instanceof FloatOption) {
            newValue = ((Number) value).floatValue();
         }
      }
      return newValue;
   }

   /**
    * A null key yields null. Null entries are skipped and the first match wins. The definitions
    * array itself must be non-null.
    */
   private static OptionDef findVcSettingDefinitionByKey(
         OptionDef[] definitions, String key) {
      if (key == null) {
         return null;
      }

      OptionDef optionDef = null;
      for (OptionDef def : definitions) {
         if (def == null) {
            continue;
         }
         if (key.equals(def.key)) {
            optionDef = def;
            break;
         }
      }
      return optionDef;
   }
}

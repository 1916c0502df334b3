/*
 * Serves and updates iSCSI advanced settings for a host, both for a whole adapter and for one
 * discovery target, through property-provider and mutation hooks. Getters read an InternetScsiHba
 * or a target and turn each settable digest, IP and standard option into a DynamicObject row whose
 * tag holds the option key and value type. The matching @info getters emit TypeNodeDescriptors in
 * the same order and under the same tests, so each descriptor lines up with its row. Mutations
 * take a map of setting maps, each with a $tag, a value and an inherited flag, split digest and IP
 * entries from standard ones, and send them through StorageSystem update calls. The typed apply
 * overloads first convert an AdvancedOptionChangeSpec array into that map form.
 */
package com.vmware.vsphere.client.storage.adapters.impl;

import com.vmware.vim.binding.vim.host.HostBusAdapter;
import com.vmware.vim.binding.vim.host.InternetScsiHba;
import com.vmware.vim.binding.vim.host.InternetScsiHba.DigestCapabilities;
import com.vmware.vim.binding.vim.host.InternetScsiHba.DigestProperties;
import com.vmware.vim.binding.vim.host.InternetScsiHba.IPProperties;
import com.vmware.vim.binding.vim.host.InternetScsiHba.ParamValue;
import com.vmware.vim.binding.vim.host.InternetScsiHba.SendTarget;
import com.vmware.vim.binding.vim.host.InternetScsiHba.StaticTarget;
import com.vmware.vim.binding.vim.host.StorageDeviceInfo;
import com.vmware.vim.binding.vim.host.StorageSystem;
import com.vmware.vim.binding.vim.option.BoolOption;
import com.vmware.vim.binding.vim.option.IntOption;
import com.vmware.vim.binding.vim.option.LongOption;
import com.vmware.vim.binding.vim.option.OptionDef;
import com.vmware.vim.binding.vim.option.OptionType;
import com.vmware.vim.binding.vim.option.StringOption;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.mutation.OperationResult;
import com.vmware.vise.data.annotation.ModelMetadata;
import com.vmware.vise.data.common.DynamicObject;
import com.vmware.vise.data.common.NameValuePair;
import com.vmware.vise.data.common.PathParam;
import com.vmware.vise.data.mutation.MutationMapping;
import com.vmware.vise.data.mutation.MutationProvider;
import com.vmware.vise.data.query.internal.PropertyProviderBean;
import com.vmware.vise.metadata.PropertyNodeDescriptor;
import com.vmware.vise.metadata.TypeNodeDescriptor;
import com.vmware.vise.vim.commons.MixedUtil;
import com.vmware.vsphere.client.storage.StorageDataService;
import com.vmware.vsphere.client.storage.adapters.AdvancedOptionChangeSpec;
import com.vmware.vsphere.client.storage.adapters.AdvancedOptionTagObject;
import com.vmware.vsphere.client.storage.adapters.InternetScsiTargetsAdvancedSettingsRetrievalSpec;
import com.vmware.vsphere.client.storage.adapters.LocalizedInternetScsiTargetsAdvancedSettingsRetrievalSpec;
import com.vmware.vsphere.client.storage.i18n.I18nUtil;
import com.vmware.vsphere.client.storage.util.internal.TypeNodeDescriptorCreationHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Provides the advanced settings properties for iSCSI HBA's.
 */
public class InternetScsiHbaAdvancedSettingsProvider implements
      PropertyProviderBean, MutationProvider {

   /**
    * Tag keys for options that do not come from the supportedAdvancedOptions list; they are read
    * from digest or IP properties and written back through dedicated StorageSystem calls rather
    * than as ParamValues.
    */
   private static final String HEADER_DIGEST_TAG = "headerDigestTag";

   private static final String DATA_DIGEST_TAG = "dataDigestTag";

   private static final String ARP_TAG = "arpTag";

   /**
    * isSpecialOption accepts this key, so such an entry never goes out as a ParamValue; no getter
    * here emits a row with it.
    */
   private static final String JUMBO_FRAMES_TAG = "jumboFramesTag";

   private static final String MTU_TAG = "mtuTag";

   /**
    * Bounds given to the integer descriptor of the MTU row; the shown MTU value comes straight
    * from ipProperties.mtu and is not checked against them here.
    */
   private static final int MTU_MIN = 1280;

   private static final int MTU_MAX = 16000;

   /**
    * Source of every host storage system and adapter lookup made by the getters and mutations.
    */
   private StorageDataService _storageDataService;

   /**
    * Used only when the adapter lookup in applyInternetScsiAdvancedSettings throws.
    */
   private static Log _logger = LogFactory
         .getLog(InternetScsiHbaAdvancedSettingsProvider.class);

   public InternetScsiHbaAdvancedSettingsProvider(
         StorageDataService storageDataService) {
      _storageDataService = storageDataService;
   }

   /**
    * Builds the rows for one adapter in a fixed order: header and data digest, ARP redirect and
    * MTU, then one row per supported advanced option. Each inclusion test and this order must stay
    * in step with getInternetScsiAdvancedSettingsInfo, which emits one descriptor per row.
    */
   @ModelMetadata(type = "HostSystem", property = "{adapterKey*}.internetScsiAdvancedSettings")
   public DynamicObject[] getInternetScsiAdvancedSettings(
         ManagedObjectReference hostRef,
         @PathParam("adapterKey") String adapterKey)
         throws Exception {
      StorageSystem hostStorageSystem = _storageDataService
            .getHostStorageSystem(hostRef);
      // A missing storage system, device info or adapter each yields an empty array rather than an
      // error.
      if (hostStorageSystem == null) {
         return new DynamicObject[0];
      }
      StorageDeviceInfo storageDeviceInfo = hostStorageSystem
            .getStorageDeviceInfo();
      if (storageDeviceInfo == null) {
         return new DynamicObject[0];
      }
      // The cast requires the key to name an iSCSI adapter; any other adapter type makes it throw
      // ClassCastException out of this getter.
      InternetScsiHba hba = (InternetScsiHba) _storageDataService
            .getHostBusAdapterByKey(hostRef, adapterKey, storageDeviceInfo);
      if (hba == null) {
         return new DynamicObject[0];
      }
      ArrayList<DynamicObject> resultList = new ArrayList<DynamicObject>();

      if (hba.digestCapabilities != null) {
         fillDigestOptions(resultList, hba.digestCapabilities,
               hba.digestProperties);
      }
      // fillIpOptions reads hba.ipProperties as well, so an adapter reporting IP capabilities is
      // expected to carry IP properties.
      if (hba.ipCapabilities != null) {
         fillIpOptions(resultList, hba);
      }
      // Standard rows appear only when both the definitions and the current values exist; a
      // definition with no matching current value still yields a row, with a null value.
      if (hba.supportedAdvancedOptions != null && hba.advancedOptions != null) {
         for (int i = 0; i < hba.supportedAdvancedOptions.length; i++) {
            OptionDef supportedOption = hba.supportedAdvancedOptions[i];
            resultList.add(createDynamicObjectForStandardOption(
                  supportedOption, hba.advancedOptions));
         }
      }
      DynamicObject[] resultArray = new DynamicObject[resultList.size()];
      return resultList.toArray(resultArray);
   }

   /**
    * Describes the rows of getInternetScsiAdvancedSettings, using the same tests in the same order
    * so the n-th descriptor fits the n-th row.
    */
   @ModelMetadata(type = "HostSystem", property = "{adapterKey*}.internetScsiAdvancedSettings.@info")
   public TypeNodeDescriptor getInternetScsiAdvancedSettingsInfo(
         ManagedObjectReference hostRef,
         @PathParam("adapterKey") String adapterKey)
         throws Exception {
      // Unlike the value getter, the adapter lookup here is given no StorageDeviceInfo.
      InternetScsiHba hba = (InternetScsiHba) _storageDataService
            .getHostBusAdapterByKey(hostRef, adapterKey, null);
      if (hba == null) {
         return TypeNodeDescriptor
               .createArrayDescriptor(new TypeNodeDescriptor[0]);
      }
      // One node array is shared by every descriptor built below.
      PropertyNodeDescriptor[] nodes = TypeNodeDescriptorCreationHelper
            .fillPropertyNodeDescriptorArray();
      ArrayList<TypeNodeDescriptor> resultList = new ArrayList<TypeNodeDescriptor>();

      if (hba.digestCapabilities != null) {
         describeDigestOptions(resultList, hba.digestCapabilities,
               hba.digestProperties, hba.isSoftwareBased, false, nodes);
      }
      if (hba.ipCapabilities != null) {
         describeIpOptions(resultList, hba, nodes);
      }
      if (hba.supportedAdvancedOptions != null && hba.advancedOptions != null) {
         for (int i = 0; i < hba.supportedAdvancedOptions.length; i++) {
            OptionDef option = hba.supportedAdvancedOptions[i];
            // Adapter-level rows are not marked inheritable, so false is passed for each option.
            resultList.add(TypeNodeDescriptorCreationHelper
                  .getOptionTypeAndCreateDescriptor(option.optionType, false,
                        nodes));
         }
      }
      TypeNodeDescriptor[] resultArray = new TypeNodeDescriptor[resultList
            .size()];
      resultArray = resultList.toArray(resultArray);
      return TypeNodeDescriptor.createArrayDescriptor(resultArray);
   }

   /**
    * Converts the array of AdvancedOptionChangeSpecs into a datadriven friendly
    * format.
    */
   private Map<String, Object> convertChangeSetToDataDrivenChangeSet(
         AdvancedOptionChangeSpec[] changeSet) {
      // Each spec becomes one entry keyed by its position, so specs A and B become keys "0" and
      // "1"; the keys only have to be distinct because the apply methods iterate values().
      Map<String, Object> result = new HashMap<String, Object>();
      if (changeSet == null || changeSet.length == 0) {
         return result;
      }
      int i = 0;
      for (AdvancedOptionChangeSpec changeSpec : changeSet) {
         Map<String, Object> settingMap = new HashMap<String, Object>();
         AdvancedOptionTagObject tag = new AdvancedOptionTagObject();
         tag.optionKey = changeSpec.value.key;
         // Setting dummy string as the optionValueType
         // because there is no need of the value type for the mutation.
         tag.optionValueType = "";
         // With an empty value type, the Integer-to-Long widening in the apply methods never fires
         // for entries built here.
         Object value = changeSpec.value.value;
         // Digest values are wrapped in a NameValuePair because both apply paths cast digest
         // entries to NameValuePair and read its value field.
         if (HEADER_DIGEST_TAG.equals(changeSpec.value.key)
               || DATA_DIGEST_TAG.equals(changeSpec.value.key)) {
            value = new NameValuePair("", value);
         }

         settingMap.put("$tag", tag);
         settingMap.put("value", value);
         // inherited is copied as given, null included; applyTargetAdvancedSettings treats null as
         // unknown and takes the flag from the target.
         settingMap.put("inherited", changeSpec.inherited);
         result.put(i + "", settingMap);
         i++;
      }
      return result;
   }

   /**
    * Typed entry point for adapter-level changes; it converts the spec's change set and delegates,
    * so it follows every rule of applyInternetScsiAdvancedSettings.
    */
   public OperationResult apply(ManagedObjectReference hostRef,
         ApplyInternetScsiAdvancedSettingsSpec spec) {
      return this.applyInternetScsiAdvancedSettings(hostRef,
            convertChangeSetToDataDrivenChangeSet(spec.changeSet),
            spec.adapterKey);
   }

   /**
    * Applies adapter-level changes. The result always names the host; failures are reported in
    * result.error rather than thrown, and an empty change set or an unresolved adapter returns
    * with no host update made.
    */
   @MutationMapping(type = "HostSystem", property = "{adapterKey*}.internetScsiAdvancedSettings")
   @SuppressWarnings("unchecked")
   public OperationResult applyInternetScsiAdvancedSettings(
         ManagedObjectReference hostRef, Map<String, Object> changeSet,
         @PathParam("adapterKey") String adapterKey) {
      OperationResult result = new OperationResult();
      result.entity = hostRef;
      if (changeSet.size() <= 0) {
         return result;
      }
      InternetScsiHba hba = null;
      try {
         hba = (InternetScsiHba) _storageDataService.getHostBusAdapterByKey(
               hostRef, adapterKey, null);
      } catch (Exception ex) {
         // A lookup failure is logged with the adapter key and turned into a method fault on the
         // result.
         String message = I18nUtil.getLocalizedString(
               "error.invalidAdapter", new String[] { adapterKey });
         _logger.error(message, ex);
         result.error = MixedUtil.getMethodFault(ex);
         return result;
      }
      if (hba == null) {
         return result;
      }
      try {
         ArrayList<ParamValue> advancedOptions = new ArrayList<ParamValue>();
         HashMap<String, Object> specialOptions = new HashMap<String, Object>();
         // Each value must be a setting map holding an AdvancedOptionTagObject under $tag; keys
         // accepted by isSpecialOption are set aside, the rest become ParamValues with no
         // inherited flag.
         for (Object setting : changeSet.values()) {
            Map<String, Object> settingMap = (Map<String, Object>) setting;
            AdvancedOptionTagObject tag = (AdvancedOptionTagObject) settingMap
                  .get("$tag");
            Object value = settingMap.get("value");
            if (isSpecialOption(tag.optionKey)) {
               specialOptions.put(tag.optionKey, value);
            } else {
               // vSphere UI receives LongOption values as Integer.
               // That's why we must ensure that advanced option value is is
               // updated with its corresponding type LongOption.
               if (value instanceof Integer
                     && tag.optionValueType.equals(LongOption.class
                           .getSimpleName())) {
                  // For example, an Integer 1500 tagged LongOption is sent as the Long 1500.
                  advancedOptions.add(new ParamValue(tag.optionKey, Long
                        .valueOf(((Integer) value).longValue()), null));
               } else {
                  advancedOptions.add(new ParamValue(tag.optionKey, value, null));
               }
            }
         }
         // The storage system is fetched lazily and shared by both blocks, so it is requested at
         // most once and not at all when nothing needs sending.
         StorageSystem storageSystem = null;
         if (specialOptions.size() > 0) {
            if (storageSystem == null) {
               storageSystem = _storageDataService
                     .getHostStorageSystem(hostRef);
            }
            // Digest and IP changes go out before standard options; if the later update throws,
            // the earlier ones have already been issued and only the fault is reported.
            updateSpecialOptions(storageSystem, hba, specialOptions);
         }

         if (advancedOptions.size() > 0) {
            if (storageSystem == null) {
               storageSystem = _storageDataService
                     .getHostStorageSystem(hostRef);
            }
            ParamValue[] advancedOptionsArray = new ParamValue[advancedOptions
                  .size()];
            advancedOptionsArray = advancedOptions
                  .toArray(advancedOptionsArray);
            // No target set is passed here, unlike applyTargetAdvancedSettings, so the options are
            // addressed to the adapter named by hba.device.
            storageSystem.updateInternetScsiAdvancedOptions(hba.device, null,
                  advancedOptionsArray);
         }
      } catch (Exception e) {
         result.error = MixedUtil.getMethodFault(e);
      }
      return result;
   }

   /**
    * Target rows with no adapter context; the target's own supportedAdvancedOptions are used as
    * given.
    */
   @ModelMetadata(type = "HostSystem", property = "internetScsiTargetAdvancedSettings")
   public DynamicObject[] getInternetScsiTargetAdvancedSettings(
         ManagedObjectReference hostRef,
         InternetScsiTargetsAdvancedSettingsRetrievalSpec spec)
         throws Exception {
      return retrieveInternetScsiTargetAdvancedSettings(hostRef, spec);
   }

   /**
    * Same rows, but a localized spec's adapter key makes the retrieval replace the target's option
    * definitions with the adapter's.
    */
   @ModelMetadata(type = "HostSystem", property = "localizedInternetScsiTargetAdvancedSettings")
   public DynamicObject[] getLocalizedInternetScsiTargetAdvancedSettings(
         ManagedObjectReference hostRef,
         LocalizedInternetScsiTargetsAdvancedSettingsRetrievalSpec spec)
         throws Exception {
      return retrieveInternetScsiTargetAdvancedSettings(hostRef, spec);
   }

   /**
    * Describes the rows of the target getters. Only the first send target is used, or the first
    * static target when no send target exists; with neither, an empty descriptor array is
    * returned.
    */
   @ModelMetadata(type = "HostSystem", property = "internetScsiTargetAdvancedSettings.@info")
   public TypeNodeDescriptor getInternetScsiTargetAdvancedSettingsInfo(
         ManagedObjectReference hostRef,
         InternetScsiTargetsAdvancedSettingsRetrievalSpec spec)
         throws Exception {
      SendTarget sendTarget = null;
      StaticTarget staticTarget = null;
      if (spec.targetSet.sendTargets != null
            && spec.targetSet.sendTargets[0] != null) {
         sendTarget = spec.targetSet.sendTargets[0];
      } else if (spec.targetSet.staticTargets != null
            && spec.targetSet.staticTargets[0] != null) {
         staticTarget = spec.targetSet.staticTargets[0];
      } else {
         return TypeNodeDescriptor
               .createArrayDescriptor(new TypeNodeDescriptor[0]);
      }

      PropertyNodeDescriptor[] nodes = TypeNodeDescriptorCreationHelper
            .fillPropertyNodeDescriptorArray();
      ArrayList<TypeNodeDescriptor> resultList = new ArrayList<TypeNodeDescriptor>();

      if (sendTarget != null) {
         if (spec.digestCapabilities != null) {
            // true marks the digest descriptors as inheritable and switches the settable test to
            // the target-level capability flags, matching fillTargetDigestOptions.
            describeDigestOptions(resultList, spec.digestCapabilities,
                  sendTarget.digestProperties, spec.isSoftwareIScsi, true,
                  nodes);
         }
         if (sendTarget.supportedAdvancedOptions != null
               && sendTarget.advancedOptions != null) {
            for (int i = 0; i < sendTarget.supportedAdvancedOptions.length; i++) {
               OptionDef optionDef = sendTarget.supportedAdvancedOptions[i];
               // A definition is inheritable exactly when its current value has a non-null
               // isInherited, the same test createDynamicObjectForStandardOption uses to add an
               // inherited property.
               ParamValue option = getOption(sendTarget.advancedOptions,
                     optionDef.key);
               resultList.add(TypeNodeDescriptorCreationHelper
                     .getOptionTypeAndCreateDescriptor(optionDef.optionType,
                           option != null && option.isInherited != null, nodes));
            }
         }
         TypeNodeDescriptor[] resultArray = new TypeNodeDescriptor[resultList
               .size()];
         resultArray = resultList.toArray(resultArray);
         return TypeNodeDescriptor.createArrayDescriptor(resultArray);
      } else if (staticTarget != null) {
         if (spec.digestCapabilities != null) {
            describeDigestOptions(resultList, spec.digestCapabilities,
                  staticTarget.digestProperties, spec.isSoftwareIScsi, true,
                  nodes);
         }
         if (staticTarget.supportedAdvancedOptions != null
               && staticTarget.advancedOptions != null) {
            for (int i = 0; i < staticTarget.supportedAdvancedOptions.length; i++) {
               OptionDef optionDef = staticTarget.supportedAdvancedOptions[i];
               ParamValue option = getOption(staticTarget.advancedOptions,
                     optionDef.key);
               resultList.add(TypeNodeDescriptorCreationHelper
                     .getOptionTypeAndCreateDescriptor(optionDef.optionType,
                           option != null && option.isInherited != null, nodes));
            }
         }
         TypeNodeDescriptor[] resultArray = new TypeNodeDescriptor[resultList
               .size()];
         resultArray = resultList.toArray(resultArray);
         return TypeNodeDescriptor.createArrayDescriptor(resultArray);
      }
      return TypeNodeDescriptor.createArrayDescriptor(new TypeNodeDescriptor[0]);
   }

   /**
    * Typed entry point for target changes; it converts the change set and delegates with the
    * spec's device and target set.
    */
   public OperationResult apply(ManagedObjectReference hostRef,
         ApplyTargetAdvancedSettingsSpec spec) {
      return this.applyTargetAdvancedSettings(hostRef, spec.spec,
            convertChangeSetToDataDrivenChangeSet(spec.changeSet));
   }

   /**
    * Applies changes to one target: the first send target, else the first static target. Digest
    * entries are written into that target's DigestProperties and sent in one digest update; other
    * entries become ParamValues with an explicit inherited flag. Failures are reported in
    * result.error.
    */
   @SuppressWarnings("unchecked")
   @MutationMapping(type = "HostSystem", property = "internetScsiTargetAdvancedSettings")
   public OperationResult applyTargetAdvancedSettings(
         ManagedObjectReference hostRef,
         InternetScsiTargetsAdvancedSettingsRetrievalSpec spec,
         Map<String, Object> changeSet) {
      OperationResult result = new OperationResult();
      result.entity = hostRef;
      if (changeSet.size() <= 0) {
         return result;
      }
      SendTarget sendTarget = null;
      StaticTarget staticTarget = null;
      if (spec.targetSet.sendTargets != null
            && spec.targetSet.sendTargets[0] != null) {
         sendTarget = spec.targetSet.sendTargets[0];
      } else if (spec.targetSet.staticTargets != null
            && spec.targetSet.staticTargets[0] != null) {
         staticTarget = spec.targetSet.staticTargets[0];
      } else {
         return result;
      }
      try {
         ArrayList<ParamValue> advancedOptions = new ArrayList<ParamValue>();
         DigestProperties digestProps = null;
         for (Object setting : changeSet.values()) {
            Map<String, Object> settingMap = (Map<String, Object>) setting;
            AdvancedOptionTagObject tag = (AdvancedOptionTagObject) settingMap
                  .get("$tag");
            String key = tag.optionKey;
            Object value = settingMap.get("value");
            // inherited must be a Boolean or null; the typed apply path passes each spec's flag
            // through unchanged.
            Boolean inherited = (Boolean) settingMap.get("inherited");

            // Header and data digest share one DigestProperties object taken from the target, so
            // both edits go out in a single update and fields not in the change set keep the
            // target's current values.
            if (key.equals(HEADER_DIGEST_TAG) || key.equals(DATA_DIGEST_TAG)) {
               if (digestProps == null) {
                  if (sendTarget != null) {
                     digestProps = sendTarget.digestProperties;
                  } else if (staticTarget != null) {
                     digestProps = staticTarget.digestProperties;
                  }
               }
               if (key.equals(HEADER_DIGEST_TAG)) {
                  NameValuePair valuePair = (NameValuePair) value;
                  // A null pair leaves the digest type as it is and a null inherited leaves the
                  // flag as it is, so either half can be changed alone.
                  if (valuePair != null) {
                     digestProps.headerDigestType = (String) valuePair.value;
                  }
                  if (inherited != null) {
                     digestProps.headerDigestInherited = inherited
                           .booleanValue();
                  }
               }
               if (key.equals(DATA_DIGEST_TAG)) {
                  NameValuePair valuePair = (NameValuePair) value;
                  if (valuePair != null) {
                     digestProps.dataDigestType = (String) valuePair.value;
                  }
                  if (inherited != null) {
                     digestProps.dataDigestInherited = inherited
                           .booleanValue();
                  }
               }
            } else {
               // the target may contain the same parameter, so we check if
               // inherited property and it's value is set, otherwise we
               // have to check if the parameter is set in the target and if
               // so we should set the inherited its parameter value and set
               // the parameters value.
               // in case of both the inherited property and value are set
               // we do not try to search the parameter in the target because
               // it is not necessary
               if (inherited == null || value == null) {
                  // Only the chosen target's current options are searched and the first matching
                  // key wins; for example, inherited given as true with a null value takes the
                  // target's value and keeps true.
                  if (sendTarget != null) {
                     for (ParamValue advancedOption : sendTarget.advancedOptions) {
                        if (key.equals(advancedOption.key)) {
                           if (inherited == null) {
                              inherited = advancedOption.isInherited;
                           }
                           if (value == null) {
                              value = advancedOption.value;
                           }
                           break;
                        }
                     }
                  } else if (staticTarget != null) {
                     for (ParamValue advancedOption : staticTarget.advancedOptions) {
                        if (key.equals(advancedOption.key)) {
                           if (inherited == null) {
                              inherited = advancedOption.isInherited;
                           }
                           if (value == null) {
                              value = advancedOption.value;
                           }
                           break;
                        }
                     }
                  }
               }
               // vSphere UI receives LongOption values as Integer.
               // That's why we must ensure that advanced option value is is
               // updated with its corresponding type LongOption.
               if (value instanceof Integer
                     && tag.optionValueType.equals(LongOption.class
                           .getSimpleName())) {
                  // The Integer is unboxed and widened, so 8 tagged LongOption is sent as 8L; an
                  // inherited flag still missing after the lookup above is sent as false.
                  advancedOptions.add(new ParamValue(tag.optionKey, Long
                        .valueOf((Integer) value), inherited != null ? inherited
                        .booleanValue() : false));
               } else {
                  advancedOptions.add(new ParamValue(tag.optionKey, value,
                        inherited != null ? inherited.booleanValue() : false));
               }
            }
         }
         // The digest properties are sent before the advanced options, both against the device and
         // target set from the spec, with the storage system fetched at most once.
         StorageSystem storageSystem = null;
         if (digestProps != null) {
            if (storageSystem == null) {
               storageSystem = _storageDataService
                     .getHostStorageSystem(hostRef);
            }
            storageSystem.updateInternetScsiDigestProperties(spec.device,
                  spec.targetSet, digestProps);
         }

         if (advancedOptions.size() > 0) {
            if (storageSystem == null) {
               storageSystem = _storageDataService
                     .getHostStorageSystem(hostRef);
            }
            ParamValue[] advancedOptionsArray = new ParamValue[advancedOptions
                  .size()];
            advancedOptionsArray = advancedOptions
                  .toArray(advancedOptionsArray);
            storageSystem.updateInternetScsiAdvancedOptions(spec.device,
                  spec.targetSet, advancedOptionsArray);
         }
      } catch (Exception e) {
         result.error = MixedUtil.getMethodFault(e);
      }
      return result;
   }

   /**
    * Adds adapter-level header and data digest rows; each needs its capability flag set to true
    * and a current digest type. The rows have no inherited property, and each value is the pair
    * from getDigestLabel, so the client shows the localized text and sends back the key.
    */
   private static ArrayList<DynamicObject> fillDigestOptions(
         ArrayList<DynamicObject> resultList, DigestCapabilities caps,
         DigestProperties props) {
      if (caps.headerDigestSettable != null && caps.headerDigestSettable
            && props.headerDigestType != null) {
         String label = I18nUtil
               .getLocalizedString("iScsiAdvancedSettings.headerDigest");
         resultList.add(createDynamicObjectForSpecialOption(HEADER_DIGEST_TAG,
               label, getDigestLabel(props.headerDigestType), null,
               new StringOption()));
      }
      if (caps.dataDigestSettable != null && caps.dataDigestSettable
            && props.dataDigestType != null) {
         String label = I18nUtil
               .getLocalizedString("iScsiAdvancedSettings.dataDigest");
         resultList.add(createDynamicObjectForSpecialOption(DATA_DIGEST_TAG,
               label, getDigestLabel(props.dataDigestType), null,
               new StringOption()));
      }
      return resultList;
   }

   /**
    * Target-level version: it checks the target capability flags and passes the target's inherited
    * flags, so each row gains an inherited property.
    */
   private static ArrayList<DynamicObject> fillTargetDigestOptions(
         ArrayList<DynamicObject> resultList, DigestCapabilities caps,
         DigestProperties props) {
      if (caps.targetHeaderDigestSettable != null
            && caps.targetHeaderDigestSettable && props.headerDigestType != null) {
         String label = I18nUtil
               .getLocalizedString("iScsiAdvancedSettings.headerDigest");
         resultList.add(createDynamicObjectForSpecialOption(
               HEADER_DIGEST_TAG,
               label,
               getDigestLabel(props.headerDigestType),
               props.headerDigestInherited,
               new StringOption()));
      }

      if (caps.targetDataDigestSettable != null
            && caps.targetDataDigestSettable && props.dataDigestType != null) {
         String label = I18nUtil
               .getLocalizedString("iScsiAdvancedSettings.dataDigest");
         resultList.add(createDynamicObjectForSpecialOption(
               DATA_DIGEST_TAG,
               label,
               getDigestLabel(props.dataDigestType),
               props.dataDigestInherited,
               new StringOption()));
      }
      return resultList;
   }

   /**
    * Adds ARP redirect and MTU rows when the capability says settable and the current property is
    * known. The MTU row also requires jumboFramesEnabled to be non-null, though only mtu is shown
    * as its value.
    */
   private static ArrayList<DynamicObject> fillIpOptions(
         ArrayList<DynamicObject> resultList, InternetScsiHba hba) {
      if (hba.ipCapabilities.arpRedirectSettable != null
            && hba.ipCapabilities.arpRedirectSettable
            && hba.ipProperties.arpRedirectEnabled != null) {
         String label = I18nUtil.getLocalizedString("iScsiAdvancedSettings"
               + ".arpRedirect");
         resultList
               .add(createDynamicObjectForSpecialOption(
                     ARP_TAG,
                     label,
                     Boolean.valueOf(hba.ipProperties.arpRedirectEnabled
                           .booleanValue()),
                     null,
                     new BoolOption()));
      }
      if (hba.ipCapabilities.mtuSettable != null
            && hba.ipCapabilities.mtuSettable
            && hba.ipProperties.jumboFramesEnabled != null
            && hba.ipProperties.mtu != null) {
         String mtuLabel = I18nUtil.getLocalizedString(
               "iScsiAdvancedSettings.mtu");
         resultList.add(createDynamicObjectForSpecialOption(MTU_TAG, mtuLabel,
               hba.ipProperties.mtu, null, new IntOption()));
      }

      return resultList;
   }

   /**
    * Builds a row whose tag holds the given key and the option type's class name; the description
    * is the label placed into a localized adapter-option template. With inherited null the row has
    * option, description and value; otherwise inherited is placed before value.
    */
   private static DynamicObject createDynamicObjectForSpecialOption(
         String tag, String label, Object value, Boolean inherited,
         OptionType optionType) {
      DynamicObject dynObj = new DynamicObject();

      dynObj.tag = createTagObject(tag, optionType);
      String description = buildAdapterInfoDescription(label);
      if (inherited == null) {
         dynObj.properties = new NameValuePair[] {
               new NameValuePair("option", label),
               new NameValuePair("description", description),
               new NameValuePair("value", value) };
      } else {
         dynObj.properties = new NameValuePair[] {
               new NameValuePair("option", label),
               new NameValuePair("description", description),
               new NameValuePair("inherited", inherited.booleanValue()),
               new NameValuePair("value", value) };
      }
      return dynObj;
   }

   private static DynamicObject createDynamicObjectForStandardOption(
         OptionDef optionDef, ParamValue[] options) {

      // The value is looked up by the definition's key. The tag uses the definition's key.
      ParamValue optionValue = getOption(options, optionDef.key);
      DynamicObject dynObj = new DynamicObject();

      dynObj.tag = createTagObject(optionDef.key, optionDef.optionType);
      // With no current value, or one without an inherited flag, the row omits inherited and its
      // value may be null; otherwise inherited is placed before value.
      if (optionValue == null || optionValue.isInherited == null) {
         dynObj.properties = new NameValuePair[] {
               new NameValuePair("option", optionDef.label),
               new NameValuePair("description", optionDef.summary),
               new NameValuePair("value",
                     optionValue != null ? optionValue.value : null) };
      } else {
         dynObj.properties = new NameValuePair[] {
               new NameValuePair("option", optionDef.label),
               new NameValuePair("description", optionDef.summary),
               new NameValuePair("inherited",
                     optionValue.isInherited.booleanValue()),
               new NameValuePair("value", optionValue.value) };
      }
      return dynObj;
   }

   /**
    * optionValueType is the simple class name of the OptionType instance, so a LongOption
    * definition yields "LongOption", the string the apply methods compare against before widening
    * an Integer.
    */
   private static AdvancedOptionTagObject createTagObject(String key,
         OptionType type) {
      AdvancedOptionTagObject tag = new AdvancedOptionTagObject();
      tag.optionKey = key;
      tag.optionValueType = type.getClass().getSimpleName();
      return tag;
   }

   /**
    * Linear scan returning the first option whose key equals the given key, or null when none
    * matches; the array itself must be non-null.
    */
   private static ParamValue getOption(ParamValue[] options, String key) {
      ParamValue pv = null;
      for (ParamValue option : options) {
         if (option.key.equals(key)) {
            pv = option;
            break;
         }
      }
      return pv;
   }

   /**
    * The option label is the only argument to the localized template.
    */
   private static String buildAdapterInfoDescription(String option) {
      return I18nUtil.getLocalizedString("iScsiAdvancedSettings.adapterOption",
            new String[] { option });
   }

   /**
    * Returns a pair whose name is the localized text for the digest value and whose value is the
    * same string when it is one of the four known settings, otherwise an empty key. For example,
    * digestRequired gives the localized text paired with "digestRequired"; the apply paths read
    * that value back as the new digest type.
    */
   private static NameValuePair getDigestLabel(String digestValue) {
      String value = I18nUtil.getLocalizedString("iScsiAdvancedSettings."
            + digestValue);
      String key = "";
      if (digestValue.equals("digestProhibited")) {
         key = "digestProhibited";
      } else if (digestValue.equals("digestDiscouraged")) {
         key = "digestDiscouraged";
      } else if (digestValue.equals("digestPreferred")) {
         key = "digestPreferred";
      } else if (digestValue.equals("digestRequired")) {
         key = "digestRequired";
      }
      return new NameValuePair(value, key);
   }

   /**
    * Both digest entries get the same choice descriptor, built from whether the adapter is
    * software-based and whether the row is inheritable.
    */
   private static ArrayList<TypeNodeDescriptor> describeDigestOptions(
         ArrayList<TypeNodeDescriptor> resultList, DigestCapabilities caps,
         DigestProperties props, boolean softwareIScsi, boolean inheritable,
         PropertyNodeDescriptor[] nodes) {
      // The same conditions as fillDigestOptions at adapter level and fillTargetDigestOptions at
      // target level (inheritable), so descriptors stay aligned with values.
      Boolean headerSettable = inheritable ? caps.targetHeaderDigestSettable
            : caps.headerDigestSettable;
      Boolean dataSettable = inheritable ? caps.targetDataDigestSettable
            : caps.dataDigestSettable;
      if (headerSettable != null && headerSettable
            && props.headerDigestType != null) {
         resultList
               .add(TypeNodeDescriptorCreationHelper
                     .createTypeNodeDescriptorForDigestChoiceOption(
                           softwareIScsi, inheritable, nodes));
      }
      if (dataSettable != null && dataSettable
            && props.dataDigestType != null) {
         resultList
               .add(TypeNodeDescriptorCreationHelper
                     .createTypeNodeDescriptorForDigestChoiceOption(
                           softwareIScsi, inheritable, nodes));
      }
      return resultList;
   }

   /**
    * Mirrors the tests in fillIpOptions: a boolean descriptor for ARP redirect and an integer
    * descriptor bounded by MTU_MIN and MTU_MAX for MTU.
    */
   private static ArrayList<TypeNodeDescriptor> describeIpOptions(
         ArrayList<TypeNodeDescriptor> resultList, InternetScsiHba hba,
         PropertyNodeDescriptor[] nodes) {
      if (hba.ipCapabilities.arpRedirectSettable != null
            && hba.ipCapabilities.arpRedirectSettable
            && hba.ipProperties.arpRedirectEnabled != null) {
         resultList
               .add(TypeNodeDescriptorCreationHelper
                     .createTypeNodeDescriptorForBoolean(nodes));
      }
      if (hba.ipCapabilities.mtuSettable != null
            && hba.ipCapabilities.mtuSettable
            && hba.ipProperties.jumboFramesEnabled != null
            && hba.ipProperties.mtu != null) {
         resultList
               .add(TypeNodeDescriptorCreationHelper
                     .createTypeNodeDescriptorForInt(MTU_MIN, MTU_MAX, nodes));
      }
      return resultList;
   }

   /**
    * Returns true for exactly the five tag constants; any other key is treated as a standard
    * advanced option.
    */
   private static boolean isSpecialOption(String tag) {
      if (tag.equals(HEADER_DIGEST_TAG)) {
         return true;
      } else if (tag.equals(DATA_DIGEST_TAG)) {
         return true;
      } else if (tag.equals(ARP_TAG)) {
         return true;
      } else if (tag.equals(JUMBO_FRAMES_TAG)) {
         return true;
      } else if (tag.equals(MTU_TAG)) {
         return true;
      }
      return false;
   }

   /**
    * Sends adapter-level digest and IP changes. Digest changes are written into the adapter's own
    * digestProperties object, IP changes into a fresh spec from createIpPropertiesSpec, and each
    * group is sent only if one of its keys is present; a jumbo frames entry matches no branch and
    * sends nothing.
    */
   private static void updateSpecialOptions(StorageSystem storageSystem,
         InternetScsiHba hba, HashMap<String, Object> map) throws Exception {
      DigestProperties digestProps = null;
      IPProperties ipProps = null;
      if (map.containsKey(HEADER_DIGEST_TAG)) {
         NameValuePair newValue = (NameValuePair) map.get(HEADER_DIGEST_TAG);
         if (digestProps == null) {
            digestProps = hba.digestProperties;
         }
         // Digest entries must be NameValuePairs whose value is the digest type string, as built
         // by getDigestLabel or convertChangeSetToDataDrivenChangeSet.
         digestProps.headerDigestType = (String) newValue.value;
      }
      if (map.containsKey(DATA_DIGEST_TAG)) {
         NameValuePair newValue = (NameValuePair) map.get(DATA_DIGEST_TAG);
         if (digestProps == null) {
            digestProps = hba.digestProperties;
         }
         digestProps.dataDigestType = (String) newValue.value;
      }
      if (map.containsKey(ARP_TAG)) {

         if (ipProps == null) {
            ipProps = createIpPropertiesSpec(hba.ipProperties);
         }
         // The casts require the client to send a Boolean for ARP redirect and an Integer for MTU.
         ipProps.arpRedirectEnabled = (Boolean) map.get(ARP_TAG);
      }
      if (map.containsKey(MTU_TAG)) {
         if (ipProps == null) {
            ipProps = createIpPropertiesSpec(hba.ipProperties);
         }
         ipProps.mtu = (Integer) map.get(MTU_TAG);
      }
      if (digestProps != null) {
         storageSystem.updateInternetScsiDigestProperties(hba.device, null,
               digestProps);
      }
      if (ipProps != null) {
         storageSystem.updateInternetScsiIPProperties(hba.device, ipProps);
      }
   }

   /**
    * Starts an empty IPProperties carrying only the current DHCP flag, so the IP update holds that
    * flag plus whichever of ARP redirect and MTU were changed.
    */
   private static IPProperties createIpPropertiesSpec(IPProperties ipProps) {
      IPProperties result = new IPProperties();
      result.dhcpConfigurationEnabled = ipProps.dhcpConfigurationEnabled;
      return result;
   }

   /**
    * Shared by both target getters. It picks the first send target, else the first static target,
    * else returns an empty array; rows follow the order target digest, then supported options.
    */
   private DynamicObject[] retrieveInternetScsiTargetAdvancedSettings(
         ManagedObjectReference hostRef,
         InternetScsiTargetsAdvancedSettingsRetrievalSpec spec)
         throws Exception {
      SendTarget sendTarget = null;
      StaticTarget staticTarget = null;
      String addapterKey = null;
      if (spec instanceof LocalizedInternetScsiTargetsAdvancedSettingsRetrievalSpec) {
         addapterKey = ((LocalizedInternetScsiTargetsAdvancedSettingsRetrievalSpec) spec).addapterKey;
      }
      if (spec.targetSet.sendTargets != null
            && spec.targetSet.sendTargets[0] != null) {
         sendTarget = spec.targetSet.sendTargets[0];
         // This writes the adapter's definitions into the target object from the spec; the result
         // is null when the adapter is not iSCSI, and then no standard rows are built.
         if (addapterKey != null) {
            sendTarget.supportedAdvancedOptions = getSupportedAdvancedOptions(
                  hostRef, addapterKey);
         }
      } else if (spec.targetSet.staticTargets != null
            && spec.targetSet.staticTargets[0] != null) {
         staticTarget = spec.targetSet.staticTargets[0];
         if (addapterKey != null) {
            staticTarget.supportedAdvancedOptions = getSupportedAdvancedOptions(
                  hostRef, addapterKey);
         }
      } else {
         return new DynamicObject[0];
      }
      ArrayList<DynamicObject> resultList = new ArrayList<DynamicObject>();

      if (sendTarget != null) {
         if (spec.digestCapabilities != null) {
            fillTargetDigestOptions(resultList, spec.digestCapabilities,
                  sendTarget.digestProperties);
         }
         // As at adapter level, a definition without a matching current value still yields a row
         // with a null value.
         if (sendTarget.supportedAdvancedOptions != null
               && sendTarget.advancedOptions != null) {
            for (int i = 0; i < sendTarget.supportedAdvancedOptions.length; i++) {
               OptionDef supportedOption = sendTarget.supportedAdvancedOptions[i];
               resultList.add(createDynamicObjectForStandardOption(
                     supportedOption, sendTarget.advancedOptions));
            }
         }
         DynamicObject[] resultArray = new DynamicObject[resultList.size()];
         return resultList.toArray(resultArray);
      } else if (staticTarget != null) {
         if (spec.digestCapabilities != null) {
            fillTargetDigestOptions(resultList, spec.digestCapabilities,
                  staticTarget.digestProperties);
         }
         if (staticTarget.supportedAdvancedOptions != null
               && staticTarget.advancedOptions != null) {
            for (int i = 0; i < staticTarget.supportedAdvancedOptions.length; i++) {
               OptionDef supportedOption = staticTarget.supportedAdvancedOptions[i];
               resultList.add(createDynamicObjectForStandardOption(
                     supportedOption, staticTarget.advancedOptions));
            }
         }
         DynamicObject[] resultArray = new DynamicObject[resultList.size()];
         return resultList.toArray(resultArray);
      }
      return null;
   }

   /**
    * Resolves the adapter through the host's current device info and returns its supported option
    * definitions, or null when the key does not resolve to an InternetScsiHba.
    */
   private OptionDef[] getSupportedAdvancedOptions(
         ManagedObjectReference hostRef, String adapterKey) throws Exception {
      OptionDef[] result = null;
      StorageSystem hostStorageSystem = _storageDataService
            .getHostStorageSystem(hostRef);
      StorageDeviceInfo sdi = hostStorageSystem.getStorageDeviceInfo();
      HostBusAdapter hostBusAdapter = _storageDataService
            .getHostBusAdapterByKey(hostRef, adapterKey, sdi);
      if (hostBusAdapter instanceof InternetScsiHba) {
         result = ((InternetScsiHba)hostBusAdapter).getSupportedAdvancedOptions();
      }
      return result;
   }
}

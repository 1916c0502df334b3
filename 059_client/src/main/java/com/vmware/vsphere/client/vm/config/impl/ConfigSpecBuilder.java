package com.vmware.vsphere.client.vm.config.impl;

import com.vmware.vim.binding.vim.option.OptionValue;
import com.vmware.vim.binding.vim.vm.ConfigInfo;
import com.vmware.vim.binding.vim.vm.ConfigSpec;
import com.vmware.vim.binding.vim.vm.ReplicationConfigSpec;
import com.vmware.vim.binding.vmodl.DynamicData;
import com.vmware.vim.binding.vmodl.optional;
import com.vmware.vise.util.i18n.ResourceUtil;
import com.vmware.vsphere.client.vm.VmConfigSpec;
import com.vmware.vsphere.client.vm.util.Util;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A builder for creating and manipulating {@link ConfigSpec VM virtual machine
 * configuration specifications} based on
 * {@link ConfigInfo virtual machine configurations}.
 */
public class ConfigSpecBuilder {
   private static final Log _logger = LogFactory.getLog(ConfigSpecBuilder.class);

   /**
    * Creates {@link ConfigSpec instance} using the data from {@link ConfigInfo}.
    *
    * The call to this method is fairly expensive - using built-in Java reflection.
    *
    * <p>
    * Note: Some properties from the {@link ConfigInfo} will not be copied because
    * they cannot be mapped to properties on the {@link ConfigSpec}
    * </p>
    *
    * @param config
    *           the configuration from which the configuration specification is
    *           created
    * @return a configuration specification
    * @throws
    *            Exception
    *            when unable to create the configuration specification.
    */
   public static ConfigSpec createSpec(ConfigInfo config) throws Exception {
      _logger.debug("createSpec from ConfigInfo");

      ConfigSpec spec = new ConfigSpec();
      // getDeclaredFields returns only fields declared on each class itself, so inherited fields
      // are never copied.
      Field[] fldsInfo = ConfigInfo.class.getDeclaredFields();
      Field[] fldsSpec = ConfigSpec.class.getDeclaredFields();
      for (Field infoField : fldsInfo) {
         int modifiers = infoField.getModifiers();
         if (!Modifier.isPublic(modifiers)) {
            continue;
         }
         Object value = infoField.get(config);
         // A null source value leaves the spec field at its default rather than writing null.
         if (value == null) {
            _logger.debug("...Skipping null value field " + infoField.getName());
            continue;
         }

         Boolean bFound = false;
         // A field is copied only when the spec has one with the same name and exactly the same
         // declared type; a subtype or a primitive/boxed counterpart does not match.
         for (Field specField : fldsSpec) {
            if (infoField.getName() == specField.getName()) {
               if (infoField.getType() == specField.getType()) {
                  specField.set(spec, value);
                  bFound = true;
                  break;
               }
               _logger.debug("...Skipping bad type field " + infoField.getName());
            }
         }

         if (!bFound) {
            _logger.debug("...Skipping unmatched field " + infoField.getName());
         }
      }

      // Special handling for some hardware fields
      if (config.hardware != null) {
         // CPU values are rebuilt so auto cores-per-socket and auto cores-per-NUMA-node become 0
         // instead of being copied raw.
         CpuSpec cpuSpec = CpuSpecBuilder.buildSpec(config);
         spec.numCPUs = cpuSpec.numCpu;
         spec.numCoresPerSocket = cpuSpec.numCoresPerSocket;
         spec.simultaneousThreads = cpuSpec.simultaneousThreads;
         spec.virtualNuma = cpuSpec.virtualNuma;

         // Widened to long to fit the spec field.
         spec.memoryMB = (long)config.hardware.memoryMB;
         spec.virtualICH7MPresent = config.hardware.virtualICH7MPresent;
         spec.virtualSMCPresent = config.hardware.virtualSMCPresent;
      }

      // Explicitly copy over default power operations since the
      // ones in ConfigInfo point to powerOpInfo in ConfigSpec
      spec.powerOpInfo = config.defaultPowerOps;

      return spec;
   }

   /**
    * Builds a full, non-diff spec from the desired config, then takes device, CPU mask, NPIV,
    * profile and crypto changes straight from the wrapper.
    */
   public static ConfigSpec createSpec(VmConfigSpec vmSpec) throws Exception {
      ConfigSpec spec = createSpec(vmSpec.config);
      spec.deviceChange = vmSpec.deviceChange;
      spec.cpuFeatureMask = vmSpec.cpuFeatureMask;
      spec.npivWorldWideNameOp = vmSpec.npivWwnOp;
      spec.vmProfile = vmSpec.profile;
      spec.crypto = vmSpec.cryptoSpec;
      return spec;
   }

   /**
    * Builds a reconfigure spec for a VM.
    * @throws Exception
    */
   public static ConfigSpec buildSpec(VmConfigSpec vmConfigSpec) throws Exception {
      _logger.debug("buildSpec");

      ConfigInfo originalConfig = vmConfigSpec.originalConfig;
      ConfigInfo desiredConfig = vmConfigSpec.config;
      // With no original to compare against, the full desired config is sent together with the
      // wrapper's device, CPU mask, NPIV, profile and crypto changes.
      if (originalConfig == null) {
         ConfigSpec result = createSpec(vmConfigSpec);
         result.vmProfile = vmConfigSpec.profile;
         return result;
      }

      // Starts from a full copy of the original; makeDiff then overwrites changed fields and nulls
      // unchanged optional ones, leaving only the delta.
      ConfigSpec outSpec = createSpec(originalConfig);
      makeDiff(outSpec, desiredConfig);

      // Remove vcpuConfig as we use CpuSpecBuilder to build the diff here
      outSpec.vcpuConfig = null;

      // Overwrites the CPU values createSpec copied; null fields here mean no change.
      CpuSpec cpuSpec = CpuSpecBuilder.buildSpec(originalConfig, desiredConfig);
      outSpec.numCPUs = cpuSpec.numCpu;
      outSpec.numCoresPerSocket = cpuSpec.numCoresPerSocket;
      outSpec.simultaneousThreads = cpuSpec.simultaneousThreads;
      outSpec.virtualNuma = cpuSpec.virtualNuma;

      // Memory is sent only when it changed; null leaves it out of the reconfigure.
      if (originalConfig.hardware.memoryMB != desiredConfig.hardware.memoryMB) {
         outSpec.memoryMB = new Long(desiredConfig.hardware.memoryMB);
      } else {
         outSpec.memoryMB = null;
      }

      // Sent only when the desired value is set and differs; otherwise null leaves it out.
      if ((desiredConfig.hardware.virtualICH7MPresent != null)
          && (desiredConfig.hardware.virtualICH7MPresent != originalConfig.hardware.virtualICH7MPresent)) {
         outSpec.virtualICH7MPresent = desiredConfig.hardware.virtualICH7MPresent;
      } else {
         outSpec.virtualICH7MPresent = null;
      }

      if ((desiredConfig.hardware.virtualSMCPresent != null)
          && (desiredConfig.hardware.virtualSMCPresent != originalConfig.hardware.virtualSMCPresent)) {
         outSpec.virtualSMCPresent = desiredConfig.hardware.virtualSMCPresent;
      } else {
         outSpec.virtualSMCPresent = null;
      }

      // These come from the wrapper, not from the diff.
      outSpec.npivWorldWideNameOp = vmConfigSpec.npivWwnOp;
      outSpec.deviceChange = vmConfigSpec.deviceChange;
      outSpec.cpuFeatureMask = vmConfigSpec.cpuFeatureMask;

      // When removal is requested, the wrapper's vAppConfig is not applied.
      if (vmConfigSpec.vAppConfigRemoved) {
         outSpec.vAppConfigRemoved = true;
      } else {
         outSpec.vAppConfig = vmConfigSpec.vAppConfig;
      }

      outSpec.vmProfile = vmConfigSpec.profile;
      return outSpec;
   }

   /**
    * Iterates through the public instance fields of oldObj comparing them
    * to the public instance fields of newObj. When a field of oldObj differs
    * from the corresponding field of newObj, it is set to the value of newObj.
    *
    * Fields that are data objects are compared recursively; other fields
    * are compared by value.
    *
    * If a field of oldObj is @optional and its value is equal to the
    * corresponding field of newObj, the field value of oldObj will be set to null.
    *
    * @param oldObj
    * @param newObj
    *
    * @return true when oldObj and newObj are equal. False, otherwise.
    * @throws Exception when an unrecognized field is encountered.
    */
   private static boolean makeDiff(Object oldObj, Object newObj) throws Exception {
      assert(oldObj != null);
      assert(newObj != null);

      Class<?> type = oldObj.getClass();
      boolean areObjectsEqual = true;
      // Optional flags come from the getters of oldObj's class; every field that reaches the check
      // below must have a matching getter or the whole build fails.
      Map<String, Boolean> mapOptionalProps = getOptionalFields(type);
      Map<String, Field> mapNewObjPropsByName = new HashMap<String, Field>();

      // Fields of newObj are indexed by name because oldObj and newObj may be different classes,
      // e.g. ConfigSpec against ConfigInfo.
      Field[] fiedlds = newObj.getClass().getDeclaredFields();
      for (Field fld : fiedlds) {
         int modifiers = fld.getModifiers();
         if (Modifier.isStatic(modifiers) || !Modifier.isPublic(modifiers)) {
            continue;
         }
         String propName = fld.getName();
         if (propName == "defaultPowerOps") {
            // ConfigSpec declares powerOpInfo and ConfigInfo declares
            // defaultPowerOps, but they should represent the same thing
            propName = "powerOpInfo";
         }
         mapNewObjPropsByName.put(propName, fld);
      }

      // Fields of oldObj with no same-named field in newObj are left as they are.
      fiedlds = type.getDeclaredFields();
      for (Field oldField : fiedlds) {
         int modifiers = oldField.getModifiers();
         if (Modifier.isStatic(modifiers) || !Modifier.isPublic(modifiers)) {
            continue;
         }

         String propName = oldField.getName();
         Field newField = mapNewObjPropsByName.get(propName);
         if (newField == null) {
            continue;
         }

         Object oldProp = oldField.get(oldObj);
         Object newProp = newField.get(newObj);

         // changeVersion is always taken from the new object, whether or not it differs.
         if (propName == "changeVersion") {
            oldField.set(oldObj, newProp);
            continue;
         }

         if (propName == "cpuFeatureMask" || propName == "vAppConfig" || propName == "bootOrder"
             || propName == "vcpuConfig" || propName == "lastInstallInfo") {
            // don't make any diff and keep the value if set
            continue;
         }

         if (propName == "scheduledHardwareUpgradeInfo") {
            // Always cleared from the resulting spec
            oldField.set(oldObj, null);
            continue;
         }

         // The special names above are handled first, so only the remaining fields need a getter;
         // one without a getter aborts the build with a localized error.
         Boolean isOptional = mapOptionalProps.get(propName);
         if (isOptional == null) {
            // unrecognized field
            String errorMsg =
               ResourceUtil.getString(Util.VM_SERVICE_STRINGS, "error.unrecognizedVmProperty", new String[] {propName},
                  ConfigSpecBuilder.class.getClassLoader());
            _logger.error(errorMsg);
            throw new Exception(errorMsg);
         }

         // Both null: nothing to send, and the field stays null.
         if (oldProp == null && newProp == null) {
            continue;
         }

         // When only one side is set, the new value is taken as is; a null new value clears the
         // field.
         Class<?> propType = oldProp != null ? oldProp.getClass() : newProp.getClass();
         if (oldProp == null || newProp == null) {
            oldField.set(oldObj, newProp);
            areObjectsEqual = false;
            continue;
         }

         // Nested objects are diffed in place, so oldProp ends up holding only its changed fields.
         if (DynamicData.class.isAssignableFrom(propType)) {
            // compare nested data objects recursively
            if (!makeDiff(oldProp, newProp)) {
               // A non-optional nested object is kept even when identical.
               areObjectsEqual = false;
            } else if (isOptional) {
               // The objects are identical. We do not need this diff so remove it
               oldField.set(oldObj, null);
            }

            continue;
         }

         // compare it as regular, non DynamicData type
         if (!compare(oldProp, newProp)) {
            oldField.set(oldObj, newProp);
            areObjectsEqual = false;
         } else if (isOptional) {
            // If they are equal and the field is optional, remove it from oldObj
            oldField.set(oldObj, null);
         }
      }

      // True only when no field differed; the caller uses this to drop identical optional nested
      // objects.
      return areObjectsEqual;
   }

   /**
    * Uses reflection on the given class to find all getters of the
    * properties defined by this class.
    * A getter method is recognized as method with a getXXX or isXXX (when XXX is
    * of a boolean type). The following conditions should be met:
    * <li>The method should be declared public</li>
    * <li>The method should not be static</li>
    * <li>The method should return value</li>
    * <li>The method should not require arguments</li>
    *
    * The method returns a Map instance that contains information
    * about the recognized property names and whether they are
    * annotated by the @optional annotation
    *
    * @param type class of the object whose properties will be inspected
    * @return Map instance that containes the property names that have getters defined
    */
   private static Map<String, Boolean> getOptionalFields(Class<?> type) {
      assert type != null;
      Map<String, Boolean> mapOptionalProps = new HashMap<String, Boolean>();
      if (type == null) {
         return mapOptionalProps;
      }

      // Only methods declared on the class itself count; inherited getters are not mapped.
      Method[] methods = type.getDeclaredMethods();
      for (Method method : methods) {
         int modifiers = method.getModifiers();
         if (Modifier.isStatic(modifiers) || !Modifier.isPublic(modifiers)) {
            continue;
         }

         String methodName = method.getName();
         Class<?> returnType = method.getReturnType();
         boolean hasReturnValue = !void.class.equals(returnType);
         boolean returnsBool = boolean.class.equals(returnType) || Boolean.class.equals(returnType);
         boolean hasParams = method.getParameterTypes().length != 0;
         boolean hasPrefixGet = methodName.startsWith("get");
         boolean hasPrefixIs = methodName.startsWith("is");
         // Accepts getX with any return type, or isX only when it returns boolean or Boolean; &&
         // binds tighter than ||, so the boolean check applies to isX alone.
         if (!(hasPrefixGet || hasPrefixIs && returnsBool) || !hasReturnValue || hasParams) {
            continue;
         }

         Annotation ann = method.getAnnotation(optional.class);
         Boolean isOptional = ann != null;
         String propName;
         if (hasPrefixGet) {
            // The property name is the getter name minus its prefix, first letter lower-cased,
            // e.g. getMemoryMB gives memoryMB; Locale.ENGLISH keeps this independent of the
            // default locale.
            propName = methodName.substring(3, 4).toLowerCase(Locale.ENGLISH) + methodName.substring(4);
         } else {
            propName = methodName.substring(2, 3).toLowerCase(Locale.ENGLISH) + methodName.substring(3);
         }

         mapOptionalProps.put(propName, isOptional);
      }
      return mapOptionalProps;
   }

   /**
    * @return true when the two objects are equal and false otherwise.
    */
   private static boolean compare(Object first, Object second) {
      // Same reference, including both null, counts as equal.
      if (first == second) {
         return true;
      }
      if (first == null || second == null) {
         return false;
      }
      Class<?> type = first.getClass();
      assert type == second.getClass();

      // Primitive arrays are compared element by element by value.
      if (type.isArray()) {
         if (type == int[].class) {
            return Arrays.equals((int[]) first, (int[]) second);
         }
         if (type == long[].class) {
            return Arrays.equals((long[]) first, (long[]) second);
         }
         if (type == boolean[].class) {
            return Arrays.equals((boolean[]) first, (boolean[]) second);
         }
         if (type == short[].class) {
            return Arrays.equals((short[]) first, (short[]) second);
         }
         if (type == byte[].class) {
            return Arrays.equals((byte[]) first, (byte[]) second);
         }
         if (type == char[].class) {
            return Arrays.equals((char[]) first, (char[]) second);
         }
         if (type == double[].class) {
            return Arrays.equals((double[]) first, (double[]) second);
         }
         if (type == float[].class) {
            return Arrays.equals((float[]) first, (float[]) second);
         }

         // Only the two known data-object array types are compared; any other data-object array
         // counts as different and is always sent in the diff.
         if (DynamicData[].class.isAssignableFrom(type)) {
            if (type == OptionValue[].class) {
               return compareOptionValueArrays((OptionValue[]) first, (OptionValue[]) second);
            }
            if (type == ReplicationConfigSpec.DiskSettings[].class) {
               boolean result = compareReplicationConfigSpec_DiskSettingsArrays(
                  (ReplicationConfigSpec.DiskSettings[]) first, (ReplicationConfigSpec.DiskSettings[]) second);
               return result ;
            }
            return false;
         }
         // Other object arrays compare their elements with equals.
         return Arrays.equals((Object[]) first, (Object[]) second);
      }
      return first.equals(second);
   }

   /**
    * Compares disk settings element by element using key and disk replication id.
    */
   private static boolean compareReplicationConfigSpec_DiskSettingsArrays(
      ReplicationConfigSpec.DiskSettings[] first,  ReplicationConfigSpec.DiskSettings[] second) {

      if (first == second) {
         return true;
      }

      if (first == null && second != null || first != null && second == null) {
         return false;
      }

      if (first.length != second.length) {
         return false;
      }

      for (int i = 0; i < first.length; i++) {
         // Compared by position, so the same entries in another order count as changed.
         if (first[i].key != second[i].key
               || !Objects.equals(first[i].diskReplicationId, second[i].diskReplicationId)) {
            return false;
         }
      }
      return true;
   }

   private static boolean compareOptionValueArrays(OptionValue[] first, OptionValue[] second) {
      if (first == second) {
         return true;
      }

      if (first == null && second != null || first != null && second == null) {
         return false;
      }

      if (first.length != second.length) {
         return false;
      }

      // Only key and value are compared, position by position; reordered options count as changed.
      for (int i = 0; i < first.length; i++) {
         if (!Objects.equals(first[i].key, second[i].key)
               || !Objects.equals(first[i].value, second[i].value)) {
            return false;
         }
      }
      return true;
   }
}

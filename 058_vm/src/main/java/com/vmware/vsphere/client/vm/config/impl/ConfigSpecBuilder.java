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
 * Builds a vim ConfigSpec from a ConfigInfo by matching public field names through reflection;
 * buildSpec reduces it to the changes.
 */
public class ConfigSpecBuilder {

   private static final Log _logger = LogFactory.getLog(ConfigSpecBuilder.class);

   /**
    * Copies every public non-null ConfigInfo field that has a ConfigSpec field of the same name
    * and exactly the same type.
    */
   public static ConfigSpec createSpec(ConfigInfo config) throws Exception {
      _logger.debug("createSpec from ConfigInfo");
      ConfigSpec spec = new ConfigSpec();

      Field[] fldsInfo = ConfigInfo.class.getDeclaredFields();
      Field[] fldsSpec = ConfigSpec.class.getDeclaredFields();

      for (Field infoField : fldsInfo) {
         if (Modifier.isPublic(infoField.getModifiers())) {
            Object value = infoField.get(config);
            if (value != null) {
               Boolean bFound = false;
               for (Field specField : fldsSpec) {
                  if (infoField.getName() == specField.getName()) {
                     // Types must be identical, so a field whose declared type differs in
                     // ConfigSpec is left unset.
                     if (infoField.getType() == specField.getType()) {
                        specField.set(spec, value);
                        bFound = true;
                        break;
                     } else {
                        _logger.debug("...Skipping bad type field " + infoField.getName());
                     }
                  }
               }
               if (!bFound) {
                  _logger.debug("...Skipping unmatched field " + infoField.getName());
               }
            } else {
               _logger.debug("...Skipping null value field " + infoField.getName());
            }
         }
      }

      // Hardware values sit under ConfigInfo.hardware but at the top of ConfigSpec under other
      // names, so the reflective copy misses them. Null hardware leaves them unset.
      if (config.hardware != null) {
         spec.numCPUs = config.hardware.numCPU;
         spec.numCoresPerSocket = config.hardware.numCoresPerSocket;
         // Widened to long to fill the Long field, e.g. 4096 becomes 4096L.
         spec.memoryMB = (long) config.hardware.memoryMB;
         spec.virtualICH7MPresent = config.hardware.virtualICH7MPresent;
         spec.virtualSMCPresent = config.hardware.virtualSMCPresent;
      }

      // Copy power operations
      spec.powerOpInfo = config.defaultPowerOps;

      return spec;
   }

   /**
    * Full spec, not a diff: device changes, CPU mask, WWN op, profile and crypto come from
    * VmConfigSpec, not from config.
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
    * With no original config the whole desired config is sent with the wrapper's device, CPU mask,
    * NPIV, profile and crypto changes. Otherwise the spec holds only what changed.
    */
   public static ConfigSpec buildSpec(VmConfigSpec vmConfigSpec) throws Exception {
      _logger.debug("buildSpec");
      ConfigInfo originalConfig = vmConfigSpec.originalConfig;
      ConfigInfo desiredConfig = vmConfigSpec.config;

      if (originalConfig == null) {
         ConfigSpec result = createSpec(vmConfigSpec);
         result.vmProfile = vmConfigSpec.profile;
         return result;
      }

      // Starts from a full copy of the original; makeDiff then clears equal optional fields and
      // puts in the desired values where they differ.
      ConfigSpec outSpec = createSpec(originalConfig);

      // Diff original config
      makeDiff(outSpec, desiredConfig);

      // Set CPU and memory fields
      if (originalConfig.hardware.numCPU != desiredConfig.hardware.numCPU) {
         // These fields exist only on ConfigSpec, so makeDiff never reaches them. createSpec
         // filled them from the original, so each must be reset to null when unchanged, or it
         // would be sent anyway.
         outSpec.numCPUs = new Integer(desiredConfig.hardware.numCPU);
      } else {
         outSpec.numCPUs = null;
      }

      Integer origCoresPerSocket = originalConfig.hardware.numCoresPerSocket;
      Integer desiredCoresPerSocket = desiredConfig.hardware.numCoresPerSocket;
      // Sent only when the desired value is set and differs from the original; otherwise nothing is sent.
      if (desiredCoresPerSocket != null && !desiredCoresPerSocket.equals(origCoresPerSocket)) {
         outSpec.numCoresPerSocket = desiredCoresPerSocket;
      } else {
         outSpec.numCoresPerSocket = null;
      }

      if (originalConfig.hardware.memoryMB != desiredConfig.hardware.memoryMB) {
         // E.g. original 4096, desired 8192 gives 8192L; equal values give null.
         outSpec.memoryMB = new Long(desiredConfig.hardware.memoryMB);
      } else {
         outSpec.memoryMB = null;
      }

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

      // The WWN operation is always passed on without comparing
      outSpec.npivWorldWideNameOp = vmConfigSpec.npivWwnOp;

      // Device edits are not part of the config diff and are passed on as given.
      outSpec.deviceChange = vmConfigSpec.deviceChange;

      // makeDiff skips cpuFeatureMask, so it is set only here.
      outSpec.cpuFeatureMask = vmConfigSpec.cpuFeatureMask;

      // Specify vApp configuration
      if (vmConfigSpec.vAppConfigRemoved) {
         // Only one of removal or a new vApp config goes into the spec.
         outSpec.vAppConfigRemoved = true;
      } else {
         outSpec.vAppConfig = vmConfigSpec.vAppConfig;
      }

      outSpec.vmProfile = vmConfigSpec.profile;

      return outSpec;
   }

   /**
    * Returns true if objects are the same/deeply equal. Returns false if
    * different. Equal optional properties of oldObj are cleared and differing
    * ones are replaced with the values from newObj.
    *
    * @param oldObj
    * @param newObj
    * @return true if the objects are equal
    * @throws Exception
    *
    */
   private static boolean makeDiff(Object oldObj, Object newObj) throws Exception {
      assert (oldObj != null);
      assert (newObj != null);

      Class<?> type = oldObj.getClass();

      boolean areObjectsEqual = true;
      // Optional flags come from the getters of the old object's class; a matched field with no
      // getter is rejected below.
      Map<String, Boolean> mapOptionalProps = getOptionalFields(type);

      Map<String, Field> mapNewObjPropsByName = new HashMap<String, Field>();
      Field[] fiedlds = newObj.getClass().getDeclaredFields();
      for (Field fld : fiedlds) {
         int modifiers = fld.getModifiers();
         // Only public instance fields count as data properties.
         if (Modifier.isStatic(modifiers) || (!Modifier.isPublic(modifiers))) {
            continue;
         }
         String propName = fld.getName();
         if (propName == "defaultPowerOps") {
            // ConfigInfo.defaultPowerOps corresponds to ConfigSpec.powerOpInfo
            propName = "powerOpInfo";
         }
         mapNewObjPropsByName.put(propName, fld);
      }

      // Only fields declared directly on the class are diffed; inherited fields are ignored.
      fiedlds = type.getDeclaredFields();
      for (Field oldField : fiedlds) {
         int modifiers = oldField.getModifiers();
         if (Modifier.isStatic(modifiers) || (!Modifier.isPublic(modifiers))) {
            continue;
         }
         String propName = oldField.getName();

         Field newField = mapNewObjPropsByName.get(propName);
         if (newField == null) {
            continue;
         }

         Object oldProp = oldField.get(oldObj);
         Object newProp = newField.get(newObj);

         // Special handling for known fields
         if (propName == "changeVersion") {
            // Propagate up
            oldField.set(oldObj, newProp);
            // Unlike other fields, changeVersion is never cleared, even when unchanged.
            continue;
         }

         //skip certain fields
         if (propName == "cpuFeatureMask" || propName == "vAppConfig") {
            // Handled later in buildSpec
            continue;
         }

         // No getter means the property is unknown here; the whole build stops with a localized
         // error.
         Boolean isOptional = mapOptionalProps.get(propName);
         if (isOptional == null) {

            String errorMsg = ResourceUtil.getString(
               Util.VM_SERVICE_STRINGS,
               "error.unrecognizedVmProperty",
               new String[] { propName },
               ConfigSpecBuilder.class.getClassLoader());
            _logger.error(errorMsg);
            throw new Exception(errorMsg);
         }

         // Get actual type from any object that is not null
         Class<?> propType;
         // The runtime class of whichever value is set decides between a nested diff and a flat
         // compare. If both are null there is nothing to send.
         if (oldProp != null) {
            propType = oldProp.getClass();
         } else if (newProp != null) {
            propType = newProp.getClass();
         } else {
            continue;
         }

         // One side null counts as a change: the new value is copied, and a null new value clears
         // the field.
         if (oldProp == null || newProp == null) {
            // Both must be non-null to comparable, otherwise replace
            oldField.set(oldObj, newProp);
            areObjectsEqual = false;
            continue;
         }

         // Nested data objects are diffed in place, so only their changed sub-fields remain. An
         // equal one is dropped only if optional; a required one is kept whole.
         if (DynamicData.class.isAssignableFrom(propType)) {
            // Recurse
            if (makeDiff(oldProp, newProp)) {
               // Objects are equal
               if (isOptional) {
                  // Clear equal optional objects
                  oldField.set(oldObj, null);
               }
            } else {
               // Objects are different
               areObjectsEqual = false;
            }
         } else {
            // Equal required fields keep their value, since the spec must carry them.
            if (compare(oldProp, newProp)) {
               // Objects are equal
               if (isOptional) {
                  // Clear equal optional objects
                  oldField.set(oldObj, null);
               }
            } else {
               // Objects are different, replace them
               oldField.set(oldObj, newProp);
               areObjectsEqual = false;
            }
         }
      }
      return areObjectsEqual;
   }

   /**
    * Returns a map of property names to whether their getter methods are
    * annotated as optional, for a given class or interface
    *
    * @param type
    *           Java class or interface to discover fields for
    * @return Map of property names to their optional flag
    */
   private static Map<String, Boolean> getOptionalFields(Class<?> type) {
      // Keys are property names taken from getters. Only methods declared on this class count, so
      // inherited ones such as getClass are skipped.
      assert (type != null);
      Map<String, Boolean> mapOptionalProps = new HashMap<String, Boolean>();
      if (type == null) {
         return mapOptionalProps;
      }

      Method[] methods = type.getDeclaredMethods();
      for (Method method : methods) {
         String methodName;

         int modifiers = method.getModifiers();
         if (Modifier.isStatic(modifiers) || !Modifier.isPublic(modifiers)) {
            continue;
         }

         methodName = method.getName();

         Class<?> returnType = method.getReturnType();
         boolean hasReturnValue = !(void.class.equals(returnType));
         boolean returnsBool = boolean.class.equals(returnType)
               || Boolean.class.equals(returnType);
         boolean hasParams = method.getParameterTypes().length != 0;

         boolean hasPrefixGet = methodName.startsWith("get");
         boolean hasPrefixIs = methodName.startsWith("is");
         // An "is" prefix counts only for boolean results; a "get" prefix counts for any non-void
         // result with no parameters.
         if ((hasPrefixGet || (hasPrefixIs && returnsBool))
               && hasReturnValue && !hasParams) {
            // This is a getter method
            // Check if it is annotated as optional
            Annotation ann = method.getAnnotation(optional.class);
            Boolean isOptional = (ann != null);
            String propName;
            if (hasPrefixGet) {
               // E.g. getNumCPU gives numCPU, and isTemplate gives template.
               propName = methodName.substring(3, 4).toLowerCase(Locale.ENGLISH)
                     + methodName.substring(4);
            } else {
               propName = methodName.substring(2, 3).toLowerCase(Locale.ENGLISH)
                     + methodName.substring(3);
            }
            mapOptionalProps.put(propName, isOptional);
         }
      }
      return mapOptionalProps;
   }

   /**
    * Primitive arrays are compared by content. Arrays of data objects are compared only for two
    * known types, in order; all others count as different and are replaced.
    */
   private static boolean compare(Object a, Object b) {
      // Optimize identity comparison
      if (a == b) {
         return true;
      }

      if (a == null || b == null) {
         // If both are null they'de be equal, but
         // we've covered that case above.
         // If one is null they are different.
         return false;
      }

      Class<?> type = a.getClass();
      // Callers pass values of the same field, so both share one runtime class.
      assert (type == b.getClass());

      if (type.isArray()) {
         if (type == int[].class) {
            return Arrays.equals((int[]) a, (int[]) b);
         } else if (type == long[].class) {
            return Arrays.equals((long[]) a, (long[]) b);
         } else if (type == boolean[].class) {
            return Arrays.equals((boolean[]) a, (boolean[]) b);
         } else if (type == short[].class) {
            return Arrays.equals((short[]) a, (short[]) b);
         } else if (type == byte[].class) {
            return Arrays.equals((byte[]) a, (byte[]) b);
         } else if (type == char[].class) {
            return Arrays.equals((char[]) a, (char[]) b);
         } else if (type == double[].class) {
            return Arrays.equals((double[]) a, (double[]) b);
         } else if (type == float[].class) {
            return Arrays.equals((float[]) a, (float[]) b);
         } else {
            if (DynamicData[].class.isAssignableFrom(type)) {
               // Arrays of data objects cannot be compared with
               // Arrays::equals. Unknown array types are reported
               // as non-equal, which forces the data to be propagated.

               if (type == OptionValue[].class) {
                  // Top level: VmConfigInfo::extraConfig
                  // True only if the order is the same
                  return compareOptionValueArrays((OptionValue[]) a, (OptionValue[]) b);
               } else if (type == ReplicationConfigSpec.DiskSettings[].class) {
                  // Sub-object: ConfigInfo.replicationConfig.diskSettings
                  // True only if the order is the same
                  return compareReplicationConfigSpec_DiskSettingsArrays((ReplicationConfigSpec.DiskSettings[]) a,
                        (ReplicationConfigSpec.DiskSettings[]) b);
               }
               return false;
            } else {
               // Other object arrays are compared element by element
               // using equals()
               return Arrays.equals((Object[]) a, (Object[]) b);
            }
         }
      } else {
         // Non-arrays use equals, so boxed numbers and strings compare by value.
         return a.equals(b);
      }
   }

   /**
    * Compares if two arrays of
    * ReplicationConfigSpec.DiskSettings[]/DiskSettings are same
    *
    * @param a
    *           Array 1 to compare to
    * @param b
    *           Array 2 to compare to
    * @return True if two arrays are the same (element by element) for same
    *         ordering
    */
   private static boolean compareReplicationConfigSpec_DiskSettingsArrays(ReplicationConfigSpec.DiskSettings[] a,
         ReplicationConfigSpec.DiskSettings[] b) {

      // Optimize identity comparison
      if (a == b) {
         return true;
      }
      if ((a == null && b != null) || (a != null && b == null)) {
         return false;
      }
      if (a.length != b.length) {
         return false;
      }

      // Order matters: the same disks in a different order count as changed, and the whole array
      // is sent.
      for (int i = 0; i < a.length; i++) {
         if ((a[i].key != b[i].key)
               || !Objects.equals(a[i].diskReplicationId, b[i].diskReplicationId)) {
            return false;
         }
      }

      return true;
   }

   /**
    * Compares if two arrays of OptionValue[] are same
    *
    * @param a
    *           Array 1 to compare to
    * @param b
    *           Array 2 to compare to
    * @return True if two arrays are the same (element by element) for same
    *         ordering
    */
   private static boolean compareOptionValueArrays(OptionValue[] a, OptionValue[] b) {
      // Optimize identity comparison
      if (a == b) {
         return true;
      }
      if ((a == null && b != null) || (a != null && b == null)) {
         return false;
      }
      if (a.length != b.length) {
         return false;
      }

      // Order matters: the same keys in a different order count as changed, and the whole
      // extraConfig array is sent.
      for (int i = 0; i < a.length; i++) {
         if (!Objects.equals(a[i].key, b[i].key)
               || !Objects.equals(a[i].value, b[i].value)) {
            return false;
         }
      }
      return true;
   }
}

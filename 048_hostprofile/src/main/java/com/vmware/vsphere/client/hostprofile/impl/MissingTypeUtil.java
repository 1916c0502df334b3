/*
 * Records and restores the Java type of policy parameter values whose metadata declares them as
 * "anyType". extractMissingTypeData looks at the active option of a policy and records, for each
 * such parameter, the policy id, option key, parameter key and the value's class name, or
 * ArrayOfString for a String[]. restoreMissingTypes later walks an ApplyProfile's policies, finds
 * parameters that match recorded entries by case-insensitive ids, and turns values back into long
 * where the record says long or Long. Values of other types are left as they are. Validity checks
 * are delegated to ProcessUtil.
 */
package com.vmware.vsphere.client.hostprofile.impl;

import com.vmware.vim.binding.vim.profile.ApplyProfile;
import com.vmware.vim.binding.vim.profile.ParameterMetadata;
import com.vmware.vim.binding.vim.profile.Policy;
import com.vmware.vim.binding.vim.profile.PolicyMetadata;
import com.vmware.vim.binding.vim.profile.PolicyOptionMetadata;
import com.vmware.vim.binding.vmodl.KeyAnyValue;
import com.vmware.vsphere.client.hostprofile.data.MissingTypeData;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MissingTypeUtil {
   private static final String ARRAY_OF_STRING_TYPE = "ArrayOfString";
   private static final String ANY_TYPE_TYPE = "anyType";
   private static final Log _logger = LogFactory.getLog(MissingTypeUtil.class);

   public static List<MissingTypeData> extractMissingTypeData(PolicyMetadata meta,
         Policy policy) {

      List<MissingTypeData> result = new ArrayList<>();

      // Returns an empty list when the metadata has no usable possible option or the policy has no
      // usable option parameters.
      if (!ProcessUtil.hasValidPossibleOption(meta) || !ProcessUtil.hasValidOptionParam(policy)) {
         return result;
      }

      PolicyOptionMetadata activePolicyMeta = ProcessUtil.getActivePolicyOptionMeta(policy, meta);

      List<ParameterMetadata> missingTypeMeta = extractMissingTypeParams(activePolicyMeta);

      // Each anyType metadata entry collects every policy parameter whose key matches it ignoring
      // case, so one metadata entry can yield several parameters.
      List<KeyAnyValue> missingTypePolicyParams =
         extractParamsMatchingMeta(missingTypeMeta, policy);

      for(KeyAnyValue param: missingTypePolicyParams) {

         MissingTypeData mtd = new MissingTypeData();
         mtd.policyId = policy.id;
         mtd.policyOptionId = activePolicyMeta.id.key;
         mtd.paramId = param.getKey();
         mtd.valueType = getPolicyParamValueType(param);
         result.add(mtd);
      }

      return result;
   }

   public static void restoreMissingTypes(Object profileObj,
         MissingTypeData[] missingTypeData) {

      if (!(profileObj instanceof ApplyProfile)) {
         return;
      }

      ApplyProfile result = (ApplyProfile) profileObj;
      if (result == null || result.policy == null || missingTypeData == null) {
         return;
      }

      // Every record is checked against every policy; within a policy only the first matching
      // parameter is converted.
      for (MissingTypeData mtd : missingTypeData) {
         for (Policy policy : result.policy) {

            KeyAnyValue param = getMatchingParam(mtd, policy);
            if (param != null) {
               param.setValue(convertValue(param.getValue(), mtd.valueType));
            }
         }
      }
   }

   private static List<KeyAnyValue> extractParamsMatchingMeta(List<ParameterMetadata> paramsMeta,
         Policy policy) {

      assert paramsMeta != null;
      assert ProcessUtil.hasValidOptionParam(policy);

      List<KeyAnyValue> result = new ArrayList<KeyAnyValue>();
      for (ParameterMetadata paramMeta : paramsMeta) {

         if (!ProcessUtil.isValidParam(paramMeta)) {
            continue;
         }

         for (KeyAnyValue param : policy.policyOption.parameter) {

            if (ProcessUtil.isValidKeyAnyValue(param) && hasEqualKey(paramMeta, param.getKey())) {

               result.add(param);
            }
         }
      }

      return result;
   }

   private static List<ParameterMetadata> extractMissingTypeParams(PolicyOptionMetadata pom) {

      List<ParameterMetadata> result = new ArrayList<>();
      for (ParameterMetadata parMeta : pom.parameter) {

         if (ProcessUtil.isValidParam(parMeta) && isMissingTypeParam(parMeta)) {
            result.add(parMeta);
         }
      }
      return result;
   }

   private static String getPolicyParamValueType(KeyAnyValue param) {

      assert ProcessUtil.isValidKeyAnyValue(param);

      Class<?> clazz = param.getValue().getClass();

      Object value = param.getValue();
      // A String[] would otherwise be recorded by its canonical name "java.lang.String[]"; for
      // example, a Long value is recorded as "java.lang.Long".
      if (value instanceof String[]) {
         return ARRAY_OF_STRING_TYPE;
      }
      return clazz.getCanonicalName();
   }

   private static boolean isMissingTypeParam(ParameterMetadata paramMeta) {

      assert ProcessUtil.isValidParam(paramMeta);

      // The comparison ignores case, so "AnyType" also counts as missing type.
      return ANY_TYPE_TYPE.equalsIgnoreCase(paramMeta.type.toString());
   }

   private static boolean hasEqualKey(ParameterMetadata paramMeta, String key) {

      if (ProcessUtil.isValidKeyParam(paramMeta) && key != null) {

         return paramMeta.id.key.equalsIgnoreCase(key);
      }

      return false;
   }

   /**
    * Converts the value back to a long if that was its recorded type; any
    * other value is returned unchanged.
    */
   private static Object convertValue(Object value, String valueType) {

      // A null value or a record without a type yields null, so the parameter's value becomes
      // null.
      if (value == null || valueType == null) {
         return null;
      }

      // For example, the type "java.lang.Long" with the value "42" becomes 42L; if parsing fails,
      // the error is logged and the original value is kept.
      if (isLong(valueType)) {
         try {
            return Long.parseLong(value.toString());
         } catch (Exception exc) {
            _logger.error("Long.parseLong failed for " + value, exc);
            return value;
         }
      }
      return value;
   }

   private static boolean isLong(String valueType) {

      assert valueType != null;

      // Matches "long" or "java.lang.Long", ignoring case.
      return long.class.getCanonicalName().equalsIgnoreCase(valueType)
            || Long.class.getCanonicalName().equalsIgnoreCase(valueType);
   }

   private static KeyAnyValue getMatchingParam(MissingTypeData mtd, Policy policy) {

      if (!ProcessUtil.hasValidOptionId(policy)) {
         return null;
      }

      // The policy id and option id must both equal the record's ids, ignoring case, before any
      // parameter is looked at.
      if (!policy.id.equalsIgnoreCase(mtd.policyId)
            || !policy.policyOption.id.equalsIgnoreCase(mtd.policyOptionId)) {
         return null;
      }

      for (KeyAnyValue param : policy.policyOption.parameter) {

         if (ProcessUtil.isValidKeyAnyValue(param)
            && param.getKey().equalsIgnoreCase(mtd.paramId)) {
            return param;
         }
      }

      return null;
   }
}

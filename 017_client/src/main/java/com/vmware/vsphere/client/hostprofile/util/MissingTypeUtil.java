/*
 * Records the runtime Java type of policy parameters whose metadata declares the generic
 * "anyType", so that type can be restored later. extractMissingTypeData reads the policy's active
 * option, picks parameters whose metadata type is anyType, and emits one MissingTypeData per
 * matching policy parameter with policy id, option key, parameter key and value type.
 * restoreMissingTypes takes those records and an ApplyProfile, finds each parameter again by ids
 * compared ignoring case, and converts its value; only long types are actually parsed back.
 */
package com.vmware.vsphere.client.hostprofile.util;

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

   public static List<MissingTypeData> extractMissingTypeData(
         PolicyMetadata meta, Policy policy) {
      List<MissingTypeData> result = new ArrayList<MissingTypeData>();

      // Without valid option metadata or option parameters the result is an empty list, never
      // null.
      if (!ProcessUtil.hasValidPossibleOption(meta)
            || !ProcessUtil.hasValidOptionParam(policy)) {
         return result;
      }

      PolicyOptionMetadata activePolicyMeta =
            ProcessUtil.getActivePolicyOptionMeta(policy, meta);

      List<ParameterMetadata> missingTypeMeta =
            extractMissingTypeParams(activePolicyMeta);

      List<KeyAnyValue> missingTypePolicyParams =
            extractParamsMatchingMeta(missingTypeMeta, policy);

      for (KeyAnyValue param : missingTypePolicyParams) {
         MissingTypeData mtd = new MissingTypeData();
         mtd.policyId = policy.id;
         mtd.policyOptionId = activePolicyMeta.id.key;
         mtd.paramId = param.getKey();
         // The value's class is recorded, so a Long value yields "java.lang.Long", which
         // convertValue later parses back from text.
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

      if (result == null || result.policy == null
            || missingTypeData == null) {
         return;
      }

      // Every record is tried against every policy, so a record matching several policies converts
      // each of them.
      for (MissingTypeData mtd : missingTypeData) {
         for (Policy policy : result.policy) {
            KeyAnyValue param = getMatchingParam(mtd, policy);

            if (param != null) {
               // A record with a null valueType, or a parameter with a null value, makes
               // convertValue return null, and that null is written back as the value.
               param.setValue(convertValue(param.getValue(), mtd.valueType));
            }
         }
      }
   }

   /**
    * Extracts the parameters that match the specified parameter metadata
    *
    * @param paramsMeta the parameter metadata
    * @param policy the policy
    * @return a list of parameters
    */
   private static List<KeyAnyValue> extractParamsMatchingMeta(
         List<ParameterMetadata> paramsMeta, Policy policy) {
      // These asserts only run when assertions are enabled; extractMissingTypeData has already
      // checked the policy before calling.
      assert paramsMeta != null;
      assert ProcessUtil.hasValidOptionParam(policy);

      List<KeyAnyValue> result = new ArrayList<KeyAnyValue>();

      for (ParameterMetadata paramMeta : paramsMeta) {
         if (!ProcessUtil.isValidParam(paramMeta)) {
            continue;
         }

         // Results follow metadata order, then policy parameter order; a parameter is added once
         // per metadata entry whose key matches it ignoring case.
         for (KeyAnyValue param : policy.policyOption.parameter) {
            if (ProcessUtil.isValidKeyAnyValue(param)) {
               if (hasEqualKey(paramMeta, param.getKey())) {
                  result.add(param);
               }
            }
         }
      }

      return result;
   }

   private static List<ParameterMetadata> extractMissingTypeParams(
         PolicyOptionMetadata pom) {
      List<ParameterMetadata> result = new ArrayList<ParameterMetadata>();

      for (ParameterMetadata parMeta : pom.parameter) {
         if (ProcessUtil.isValidParam(parMeta)) {
            if (isMissingTypeParam(parMeta)) {
               result.add(parMeta);
            }
         }
      }

      return result;
   }

   private static String getPolicyParamValueType(KeyAnyValue param) {
      assert ProcessUtil.isValidKeyAnyValue(param);

      Class<?> clazz = param.getValue().getClass();

      Object value = param.getValue();

      // String arrays get the fixed name ArrayOfString rather than their canonical
      // "java.lang.String[]".
      if (value instanceof String[]) {
         return MissingTypeUtil.ARRAY_OF_STRING_TYPE;
      }

      return clazz.getCanonicalName();
   }

   private static boolean isMissingTypeParam(ParameterMetadata paramMeta) {
      assert ProcessUtil.isValidParam(paramMeta);

      // Matching ignores case, so "AnyType" or "ANYTYPE" also count.
      return ANY_TYPE_TYPE.equalsIgnoreCase(paramMeta.type.toString());
   }

   private static boolean hasEqualKey(ParameterMetadata paramMeta,
         String key) {
      if (!ProcessUtil.isValidKeyParam(paramMeta) || key == null) {
         return false;
      }

      return paramMeta.id.key.equalsIgnoreCase(key);
   }

   private static Object convertValue(Object value, String valueType) {
      if (value == null || valueType == null) {
         return null;
      }

      // Example: value "42" with valueType "java.lang.Long" becomes the Long 42; if parsing fails
      // the error is logged and the original value is kept, and other types pass through
      // unchanged.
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

      // Accepts both the primitive name and the wrapper's canonical name, ignoring case.
      return "long".equalsIgnoreCase(valueType)
            || "java.lang.Long".equalsIgnoreCase(valueType);
   }

   private static KeyAnyValue getMatchingParam(MissingTypeData mtd,
         Policy policy) {
      if (!ProcessUtil.hasValidOptionId(policy)) {
         return null;
      }

      // Policy id and active option id must both match the record ignoring case; the first
      // parameter whose key then matches is returned.
      if (!policy.id.equalsIgnoreCase(mtd.policyId)
            || !policy.policyOption.id
                  .equalsIgnoreCase(mtd.policyOptionId)) {
         return null;
      }

      for (KeyAnyValue param : policy.policyOption.parameter) {
         if (ProcessUtil.isValidKeyAnyValue(param)) {
            if (param.getKey().equalsIgnoreCase(mtd.paramId)) {
               return param;
            }
         }
      }

      return null;
   }
}

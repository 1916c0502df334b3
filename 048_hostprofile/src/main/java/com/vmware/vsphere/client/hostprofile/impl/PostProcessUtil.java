package com.vmware.vsphere.client.hostprofile.impl;

import com.vmware.vim.binding.impl.vmodl.KeyAnyValueImpl;
import com.vmware.vim.binding.vim.profile.ParameterMetadata;
import com.vmware.vim.binding.vim.profile.Policy;
import com.vmware.vim.binding.vim.profile.PolicyMetadata;
import com.vmware.vim.binding.vim.profile.host.HostApplyProfile;
import com.vmware.vim.binding.vmodl.KeyAnyValue;
import com.vmware.vsphere.client.hostprofile.util.ProcessUtil;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Helper utilities for ProfilePostProcessor.
 *
 */
public final class PostProcessUtil {

   private static final Log _logger = LogFactory.getLog(PostProcessUtil.class);

   private PostProcessUtil() {
   }

   /**
    * Convert policy parameter values of Double, Integer or String type to Long type. On a failed
    * conversion the value is set to 0 and an IllegalArgumentException is thrown.
    *
    * @param policy the policy to process.
    * @param pm the metadata for the parameters of the active policy option in the policy to process.
    */
   public static void convertLongValues(final Policy policy, final ParameterMetadata pm) {
      for (KeyAnyValue kav : policy.policyOption.parameter) {
         // Keys match case-insensitively, and every matching entry is converted, not only the
         // first.
         if (kav.getKey().equalsIgnoreCase(pm.id.key)) {
            try {
               Long newValue = convertObjectToLong(kav.getValue());
               kav.setValue(newValue);
            } catch (Exception exc) {
               // The value is reset to 0 before throwing, so the entry holds a Long even after a
               // failure. Later matching entries are left unconverted.
               kav.setValue(Long.valueOf(0));
               String msg = buildExceptionMessage(exc, pm);
               throw new IllegalArgumentException(msg);
            }
         }
      }
   }

   private static Long convertObjectToLong(final Object longObject) {
      if (longObject instanceof Double) {
         // Doubles are truncated toward zero; for example, 2.9 becomes 2 and -2.9 becomes -2.
         return ((Double) longObject).longValue();
      }

      if (longObject instanceof Integer) {
         return ((Integer) longObject).longValue();
      }

      if (longObject instanceof String) {
         // A non-numeric string throws NumberFormatException, which the caller catches.
         return Long.valueOf((String) longObject);
      }

      if (longObject instanceof Long) {
         return (Long) longObject;
      }

      // Null and any other type are rejected, so the caller stores 0 and rethrows.
      throw new IllegalArgumentException(longObject == null ? "Expected Long value is null"
            : "Expected Long value is " + longObject.getClass().getSimpleName());
   }

   private static String buildExceptionMessage(final Exception nestedException,
         final ParameterMetadata parMeta) {
      return "Parsing " + parMeta.id.label + " failed: " + nestedException.getMessage();
   }

   /**
    * Convert String arrays.
    *
    * An Object[] parameter value is copied into a new String[] array, and a single String value is
    * wrapped into a String[] array with one element.
    *
    * @param policy the policy to process.
    * @param pm the metadata for the parameters of the active policy option in the policy to process.
    */
   public static void convertStringArray(final Policy policy, final ParameterMetadata pm) {
      for (KeyAnyValue kav : policy.policyOption.parameter) {
         if (kav.getKey().equalsIgnoreCase(pm.id.key)) {
            Object kavValue = kav.getValue();
            // Values that are neither Object[] nor String are left unchanged.
            if (kavValue instanceof Object[]) {
               Object[] oldArray = (Object[]) kav.getValue();
               String[] newArray = new String[oldArray.length];
               // Every element must be a String or null, otherwise arraycopy throws
               // ArrayStoreException, and nothing here catches it.
               System.arraycopy(oldArray, 0, newArray, 0, oldArray.length);
               kav.setValue(newArray);
            } else if (kavValue instanceof String) {
               kav.setValue(new String[] {
                  (String) kavValue
               });
            }
         }
      }
   }

   /**
    * Make the advanced configuration parameters for a Policy a single parameter, so that object
    * parameters are not exploded into individual parameters.
    *
    * @param paramArray the array of parameters to process.
    * @param parMeta metadata information for the exploded object we expect to see in the original array.
    * @return an array with one parameter in it that contains the data of the exploded parameters.
    */
   public static KeyAnyValue[] convertToSingleParam(final KeyAnyValue[] paramArray,
         final ParameterMetadata parMeta) {
      // Any failure yields an empty array, never null, and the caller stores it as the whole
      // parameter list.
      KeyAnyValue[] emptyResult = new KeyAnyValue[0];

      try {
         Class<?> clazz = ProcessUtil.getParamMetaClass(parMeta);
         if (clazz == null) {
            _logger.error("Failed to get ParameterMetadata class");
            return emptyResult;
         }

         // The metadata class needs a public no-argument constructor.
         Constructor<?> ctor = clazz.getConstructor();
         Object obj = ctor.newInstance();

         for (KeyAnyValue kavParam : paramArray) {
            if (ProcessUtil.isValidKeyAnyValue(kavParam)) {
               Field field = getField(clazz, kavParam.getKey());
               // Entries without a matching public field are dropped from the combined value.
               if (field != null) {
                  setObjectValue(field, obj, kavParam.getValue());
               }
            }
         }

         KeyAnyValueImpl result = new KeyAnyValueImpl();
         // The single result replaces all entries and is keyed by the metadata key, holding the
         // assembled object.
         result.setKey(parMeta.id.key);
         result.setValue(obj);
         return new KeyAnyValue[] {
            result
         };
      } catch (Exception e) {
         _logger.error("convertToSingleParam failed", e);
      }

      return emptyResult;
   }

   private static void setObjectValue(final Field field, final Object object, final Object value) {

      try {
         // Long fields accept String, Integer, Double and Long; any other value type leaves the
         // field unset.
         if (field.getType().equals(Long.class)) {
            if (value instanceof String) {
               field.set(object, Long.parseLong((String) value));
            } else if (value instanceof Integer) {
               field.set(object, Long.valueOf(((Integer) value).intValue()));
            } else if (value instanceof Double) {
               field.set(object, ((Double) value).longValue());
            } else if (value instanceof Long) {
               field.set(object, value);
            }
         } else {
            field.set(object, value);
         }
      } catch (Exception e) {
         // Failures are only logged, and the field keeps its default.
         _logger.error("setObjectValue failed", e);
      }
   }

   private static Field getField(final Class<?> clazz, final String fieldName) {
      if (clazz == null || StringUtils.isEmpty(fieldName)) {
         return null;
      }

      try {
         // getField finds public fields only, inherited ones included.
         return clazz.getField(fieldName);
      } catch (Exception e) {
         _logger.error("getField failed", e);
      }

      return null;
   }

   /**
    * Post processing the host apply profiles.
    *
    * The host profile class structure consists of nested apply profiles within the profile instance. This
    * method recursively post process all nested apply profiles within the host apply profile.
    *
    * @param profile the host apply profile to process.
    * @param policyMetadata the reference metadata instances for the policies used in this host apply profile.
    */
   public static void postProcessProfile(final HostApplyProfile profile,
         final PolicyMetadata[] policyMetadata) throws Exception {
      ProfilePostProcessor postProcessor = new ProfilePostProcessor(policyMetadata);
      postProcessor.process(profile);
   }
}

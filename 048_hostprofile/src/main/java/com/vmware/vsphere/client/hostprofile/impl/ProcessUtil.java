package com.vmware.vsphere.client.hostprofile.impl;

import com.vmware.vim.binding.impl.vmodl.TypeNameImpl;
import com.vmware.vim.binding.vim.PasswordField;
import com.vmware.vim.binding.vim.fault.ProfileUpdateFailed;
import com.vmware.vim.binding.vim.fault.ProfileUpdateFailed.UpdateFailure;
import com.vmware.vim.binding.vim.profile.ApplyProfile;
import com.vmware.vim.binding.vim.profile.ApplyProfileProperty;
import com.vmware.vim.binding.vim.profile.NumericComparator;
import com.vmware.vim.binding.vim.profile.ParameterMetadata;
import com.vmware.vim.binding.vim.profile.Policy;
import com.vmware.vim.binding.vim.profile.PolicyMetadata;
import com.vmware.vim.binding.vim.profile.PolicyOptionMetadata;
import com.vmware.vim.binding.vim.profile.ProfileCategoryMetadata;
import com.vmware.vim.binding.vim.profile.ProfileComponentMetadata;
import com.vmware.vim.binding.vim.profile.ProfilePropertyPath;
import com.vmware.vim.binding.vmodl.KeyAnyValue;
import com.vmware.vise.util.StringUtil;
import com.vmware.vsphere.client.hostprofile.HostProfileUtils;
import com.vmware.vsphere.client.hostprofile.data.ProfileWrapper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Utility Class, holding different helper functions.
 * <p>
 * Provides some useful methods used by ProfileProcessor
 * </p>
 * <p>
 * The class is marked as "final", meaning its functions
 * could not be extended.
 * </p>
 */
public final class ProcessUtil {
   private static final Log _logger =
         LogFactory.getLog(ProcessUtil.class);
   private static final String TYPE_BOOLEAN = "boolean";
   private static final String TYPE_STRING = "string";
   private static final String TYPE_INT = "int";
   private static final String TYPE_LONG = "long";
   private static final String TYPE_ARRAY_OF_STRING = "ArrayOfString";
   /**
    * The prefix must stay identical to the text before %s in ADVANCED_OPTION_PROFILE_KEY_FORMAT,
    * because it decides which paths get the advanced-option fallback that rebuilds paths from that
    * format.
    */
   private static final String ADVANCED_OPTION_PROFILE_KEY_PREFIX =
      "config.applyProfile.option[\"key-vim-profile-host-OptionProfile-";
   /**
    * Example: a "key" value of "Net.Tcp Size" becomes "Net_TcpSize", which gives
    * config.applyProfile.option["key-vim-profile-host-OptionProfile-Net_TcpSize"].
    */
   private static final String ADVANCED_OPTION_PROFILE_KEY_FORMAT =
      "config.applyProfile.option[\"key-vim-profile-host-OptionProfile-%s\"]";

   private ProcessUtil() {
   }

   public static boolean hasValidOptionParam(Policy policy) {
      return (policy != null) &&
            (policy.policyOption != null) &&
            (policy.policyOption.parameter != null) &&
            (policy.policyOption.parameter.length > 0);
   }

   public static boolean hasValidParam(PolicyOptionMetadata poMeta) {
      return (poMeta != null) &&
            (poMeta.parameter != null) &&
            (poMeta.parameter.length > 0);
   }

   public static boolean hasValidOptionId(Policy policy) {
      return (policy != null) &&
            (policy.policyOption != null) &&
            (!StringUtil.isNullOrEmpty(policy.policyOption.id));
   }

   /**
    * An empty possibleOption array still counts as valid here.
    */
   public static boolean hasValidPossibleOption(PolicyMetadata meta) {
      return (meta != null) && (meta.possibleOption != null);
   }

   public static boolean hasValidIdKey(PolicyOptionMetadata meta) {
      return (meta != null) &&
            (meta.id != null) &&
            (!StringUtil.isNullOrEmpty(meta.id.key));
   }

   public static boolean isValidParam(ParameterMetadata parMeta) {
      return (parMeta != null) && (parMeta.type != null);
   }

   /**
    * Unlike hasValidIdKey, an empty key is accepted here.
    */
   public static boolean isValidKeyParam(ParameterMetadata parMeta) {
      return (parMeta != null) &&
            (parMeta.id != null) &&
            (parMeta.id.key != null);
   }

   public static boolean isValidKeyAnyValue(KeyAnyValue kav) {
      return (kav != null) &&
            (!StringUtil.isNullOrEmpty(kav.getKey()));
   }

   public static Boolean isTraversableField(Field field) {
      if (field == null) {
         return false;
      }
      Class<?> fieldType = field.getType();

      // Only a single ApplyProfile is traversable. Policy and ApplyProfileProperty count only as
      // arrays.
      return ApplyProfile.class.isAssignableFrom(fieldType) ||
            ApplyProfile[].class.isAssignableFrom(fieldType) ||
            Policy[].class.isAssignableFrom(fieldType) ||
            ApplyProfileProperty[].class.isAssignableFrom(fieldType);
   }

   /**
    * Converts a class parameter to simpler primitive or String type
    * Currently supports Boolean, Integer, Long, String and String[]. If the
    * parameter cannot be parsed to one of those types, returns String type
    * by default
    *
    * @param clazz Class to convert
    * @return TYPE_BOOLEAN, TYPE_INT, TYPE_LONG, TYPE_ARRAY_OF_STRING or
    *         TYPE_STRING depending on the parameter type
    */
   public static String convertToSimpleTypeName(Class<?> clazz) {
      // Boxed and primitive forms map to the same name. Every other type, including arrays other
      // than String[], falls through to "string".
      if (clazz.equals(Boolean.class)) {
         return TYPE_BOOLEAN;
      } if (clazz.equals(boolean.class)) {
         return TYPE_BOOLEAN;
      } if (clazz.equals(Integer.class)) {
         return TYPE_INT;
      } if (clazz.equals(int.class)) {
         return TYPE_INT;
      } if (clazz.equals(Long.class)) {
         return TYPE_LONG;
      } if (clazz.equals(long.class)) {
         return TYPE_LONG;
      } if (clazz.equals(String.class)) {
         return TYPE_STRING;
      } else if (clazz.equals(String[].class)) {
         return TYPE_ARRAY_OF_STRING;
      }
      return TYPE_STRING;
   }

   /**
    * Converts a String object to one of the primitive types
    * Currently supports String, Byte, Short, Integer, Long, Float,
    * Double, Boolean and Char.
    * @param className String object representing one of the primitive classes
    *          or String class
    * @return Class<?> object for the primitive or String class
    */
   private static Class<?> convertToPrimitiveOrStringClass(String className) {
      // Lower-case names map to primitive classes, so "int" gives int.class and not Integer.class.
      // Unknown names give null.
      if (TYPE_STRING.equals(className)) {
         return String.class;
      }
      if ("byte".equals(className)) {
         return Byte.TYPE;
      }
      if ("short".equals(className)) {
         return Short.TYPE;
      }
      if (TYPE_INT.equals(className)) {
         return Integer.TYPE;
      }
      if (TYPE_LONG.equals(className)) {
         return Long.TYPE;
      }
      if ("float".equals(className)) {
         return Float.TYPE;
      }
      if ("double".equals(className)) {
         return Double.TYPE;
      }
      if (TYPE_BOOLEAN.equals(className)) {
         return Boolean.TYPE;
      }
      if ("char".equals(className)) {
         return Character.TYPE;
      }

      return null;
   }

   /**
    * Checks if KeyAnyValue object is of Complex or Simple Type.
    * Complex Types are Classes from vim.* package, which does not include
    * PasswordField and NumericComparator.
    *
    * @param kav KeyAnyValue to check
    * @return true if and only if KeyAnyValue is of complex type and the value
    *         is not null
    */
   public static boolean isComplexTypeKeyValue(KeyAnyValue kav) {
      if ((kav == null) || (kav.getValue() == null)) {
         return false;
      }

      Class<?> kavClass = getKeyValueClass(kav);
      if (kavClass == null) {
         return false;
      }

      return isComplexType(kavClass);
   }

   /**
    * Checks if ParameterMetadata object is of Complex or Simple Type.
    * Complex Types are Classes from vim.* package, which does not include
    * PasswordField and NumericComparator.
    *
    * @param parMeta ParameterMetadata to check
    * @return true if the class is Complex Type
    */
   public static boolean isComplexTypeParamMeta(ParameterMetadata parMeta) {
      if ((parMeta == null) || (parMeta.type == null)) {
         return false;
      }

      Class<?> pmClass = getParamMetaClass(parMeta);
      if (pmClass == null) {
         return false;
      }

      return isComplexType(pmClass);
   }

   /**
    * Checks if Class is Complex Type or not
    * Complex Types are Classes from vim.* package, which does not include
    * PasswordField and NumericComparator.
    *
    * @param clazz Class to check
    * @return true if Class is is of Complex Type
    */
   public static boolean isComplexType(Class<?> clazz) {
      if (clazz == null) {
         return false;
      }
      String className = clazz.getName();

      // Arrays are judged by their element type name.
      if (clazz.isArray()) {
         className = clazz.getComponentType().getName();
      }

      boolean result = className.startsWith("com.vmware.vim.binding.vim");
      // These exclusions compare the class itself, so arrays of PasswordField or NumericComparator
      // still count as complex.
      result &= !clazz.equals(PasswordField.class);
      result &= !clazz.equals(NumericComparator.class);
      return result;
   }

   /**
    * Returns Class of the KeyAnyValue
    * @param kav KeyAnyValue to get class for
    * @return Class of the KeyAnyValue; null if kav is null or empty value
    */
   public static Class<?> getKeyValueClass(KeyAnyValue kav) {
      if ((kav == null) || (kav.getValue() == null)) {
         return null;
      }

      return kav.getValue().getClass();
   }

   /**
    * Returns Class of the ParameterMetadata
    * @param parMeta ParameterMetadata to get class for
    * @return Class of the ParameterMetadata
    */
   public static Class<?> getParamMetaClass(ParameterMetadata parMeta) {
      try {
         // An empty Java name falls back to the WSDL name, which requires type to be a
         // TypeNameImpl.
         String className = parMeta.type.getName();

         if (StringUtil.isNullOrEmpty(className)) {
            className = ((TypeNameImpl)parMeta.type).getWsdlName();
         }

         // Primitive names such as "int" cannot be loaded by Class.forName, so they are mapped
         // first.
         Class<?> primitiveClass = convertToPrimitiveOrStringClass(className);
         if (primitiveClass != null) {
            return primitiveClass;
         } else {
            return Class.forName(className);
         }
      } catch(Exception e) {
         _logger.error("getParamMetaClass failed", e);
      }
     return null;
   }

   /**
    * Gets PolicyMetadata id value and searches in PossibleOptions for matching
    * @param policy Policy object
    * @param meta PolicyMetadata to get active PolicyMetadata from
    * @return null if no match is found; otherwise PolicyOptionMetadata
    *    matching PolicyMetadata id value
    */
   public static PolicyOptionMetadata getActivePolicyOptionMeta(Policy policy,
         PolicyMetadata meta) {

      if (!hasValidOptionId(policy)) {
         return null;
      }
      if (!hasValidPossibleOption(meta)) {
         return null;
      }

      String policyOptionId = policy.policyOption.id;
      // Option ids are compared ignoring case, and the first matching option wins. Null entries
      // are skipped by hasValidIdKey.
      for (PolicyOptionMetadata pom : meta.possibleOption) {
         if (hasValidIdKey(pom) &&
               policyOptionId.equalsIgnoreCase(pom.id.key)) {
            return pom;
         }
      }
      return null;
   }

   /**
    * Returns the new root ProfileWrapper object with Category and Component
    * grouping applied
    *
    * @param wrapper ProfileWrapper to group
    * @param categoryMeta Category metadata used for grouping childs
    * @param componentMeta Component metadata used for grouping childs by key
    * @return ProfileWrapper with applied Category and Component grouping or
    *         wrapper itself if exception was thrown
    */
   public static ProfileWrapper addCategoriesAndComponents(
         ProfileWrapper wrapper,
         ProfileCategoryMetadata[] categoryMeta,
         ProfileComponentMetadata[] componentMeta) {
      try {
         // Group by category
         CategoryMetadataAdapter categoryMetaAdapter =
               new CategoryMetadataAdapter(categoryMeta, componentMeta);

         ProfileGrouper grouper =
               ProfileGrouper.createCategoryGrouper(categoryMetaAdapter);
         // Grouping edits wrapper in place, so after a failure the wrapper returned below may
         // already be partly regrouped.
         return grouper.group(wrapper);
      } catch(Exception e) {
         String errorMsg = "addCategoriesAndComponents(...) failed";
         if (wrapper != null) {
            errorMsg= "addCategoriesAndComponents(...) failed for " +
                  "ProfileWrapper " + wrapper.toString();
         }

         _logger.error(errorMsg, e);
      }

      return wrapper;
   }

   /**
    * Adjusts the Profile Wrapper display name for special wrappers of fields
    * ConsoleIpRouteConfig  and MutualCHAPProfile by prefixing it with a
    * localized string.
    * @param f java.lang.reflect.Field, whose name is checked
    * @param name String, value of name, to be adjusted if necessary
    * @return New name for ProfileWrapper, based on the resource properties
    */
   public static String getAdjustedProfileName(Field f, String name) {
      if (f == null) {
         return name;
      }

      String result = name;

      // Field names are matched case-insensitively as substrings. ConsoleIpRouteConfig is checked
      // first, so a name containing both gets only that prefix.
      if (f.getName().toLowerCase().contains("ConsoleIpRouteConfig".toLowerCase())) {
         result = String.format("%s %s",
               HostProfileUtils.getLocalizedString("editProfile.adjustedNames.ConsoleIpRouteConfig"),
               name);
      } else if (f.getName().toLowerCase().contains("MutualCHAPProfile".toLowerCase())) {
         result = String.format("%s %s",
               HostProfileUtils.getLocalizedString("editProfile.adjustedNames.MutualCHAPProfile"),
               name);
      }

      return result;
   }

   /**
    * Extracts parameter from ApplyProfile object searching by policyId and paramId
    *
    * @param profile ApplyProfile holding the list of policies
    * @param policyId String, used as policyId to search for policy
    * @param paramId String, used as param key to search for param in the policy option
    * @return Object holding the parameter information
    */
   public static Object extractParam(ApplyProfile profile, String policyId, String paramId) {
      if (profile == null ||
          profile.policy == null ||
          policyId == null ||
          paramId == null) {
         return null;
      }

      // The first policy with a matching id and a matching parameter wins, and ids are compared
      // ignoring case. Policies without option parameters are skipped.
      for (Policy policy : profile.policy) {
         if (hasValidOptionParam(policy) &&
             policyId.equalsIgnoreCase(policy.id)) {
            for (KeyAnyValue param : policy.policyOption.parameter) {
               if (isValidKeyAnyValue(param) &&
                  paramId.equalsIgnoreCase(param.getKey())) {
                  return param.getValue();
               }
            }
         }
      }
      return null;
   }

   /**
    * Returns param value from PolicyParameter by Param key
    * @param policy Policy
    * @param key String, used as a key to find the proper value
    * @return String, containing value of the found parameter
    */
   public static String getParamByKey(Policy policy, String key) {
      if ((StringUtil.isNullOrEmpty(key)) ||
            (!hasValidOptionParam(policy))) {
         // A missing key or policy gives "" and not null.
         return "";
      }

      for (KeyAnyValue param : policy.policyOption.parameter) {
         // Only the key is checked for null; a matching parameter with a null value gives "".
         if (isValidKeyAnyValue(param) &&
               key.equalsIgnoreCase(param.getKey())) {
            return param.getValue() == null ? "" : param.getValue().toString();
         }
      }
      return "";
   }

   /**
    * Returns the update failures matching profilePath. If there are none and
    * the profilePath is from AdvancedConfiguration policy, the failures are
    * looked up by paths built from the policies' "key" parameters.
    * @param profilePath path name, where the profile is stored.
    * @param updateFailure failure, which has been thrown.
    * @param policies ProfileWrapper objects wrapping the policies to check
    * @return list of verified UpdateFailures.
    */
   public static List<UpdateFailure> extractProfileUpdateFailures(
         String profilePath,
         ProfileUpdateFailed updateFailure,
         List<ProfileWrapper> policies) {

      // A null failure gives an empty list that can still be modified.
      if (updateFailure == null) {
         return new ArrayList<UpdateFailure>();
      }

      List<UpdateFailure> allFailures =
            getUpdateFailureMatchingPath(updateFailure, profilePath);

      // The fallback runs only when the direct lookup found nothing and the path is an
      // advanced-option path. Each policy is looked up once, and its results are appended in
      // policy order.
      if (policies != null &&
          !StringUtil.isNullOrEmpty(profilePath) &&
          allFailures.size() == 0 &&
          profilePath.startsWith(ADVANCED_OPTION_PROFILE_KEY_PREFIX)) {
         for (ProfileWrapper elem : policies) {
            // Every wrapper in policies must hold a Policy in obj. Any other type throws
            // ClassCastException here.
            Policy policy = (Policy)elem.obj;
            List<UpdateFailure> failures =
                  getAdvancedOptionUpdateFailure(profilePath, policy, updateFailure);

            allFailures.addAll(failures);
         }
      }

      return allFailures;
   }

   /**
    * The method offers generate unified UpdateFailure key.
    * @param failure the failure object.
    * @return the string key.
    */
   public static String getUpdateFailureKey(UpdateFailure failure) {
      // A null failure or a null path gives "" as the key.
      if (failure == null || failure.profilePath == null) {
         return "";
      }
      // The parts are joined without a separator, and a null part is appended as "null". For
      // example "a", "b" and "c" give "abc".
      StringBuilder updateFailureKey = new StringBuilder();
      updateFailureKey.append(failure.profilePath.getProfilePath());
      updateFailureKey.append(failure.profilePath.getPolicyId());
      updateFailureKey.append(failure.profilePath.getParameterId());
      return updateFailureKey.toString();
   }

   private static String getPolicyParameterKeyValue(Policy policy) {
      if (policy == null ||
          policy.getPolicyOption() == null) {
         return null;
      }
      KeyAnyValue[] parameters =
         policy.getPolicyOption().getParameter();
      if (parameters == null) {
         return null;
      }
      for (KeyAnyValue parameter : parameters) {
         // The first parameter whose key equals "key", ignoring case, wins. Parameter entries must
         // be non-null; a null value of that parameter gives null.
         if ("key".equalsIgnoreCase(parameter.getKey())) {
            return parameter.getValue() == null ? null : parameter.getValue().toString();
         }
      }
      return null;
   }

   /**
    * It extracts Advanced Configuration failure from updates. The
    * profilePath is created dynamically using the PolicyParameter "key"
    * value.
    * @param profilePath the original profile path.
    * @param policy the policy, containing the updated policy parameters.
    * @param updateFailure the update failure, which has been thrown.
    * @return the exact update failure if found.
    */
   private  static List<ProfileUpdateFailed.UpdateFailure>
                  getAdvancedOptionUpdateFailure(final String profilePath,
                                                 final Policy policy,
                                                 ProfileUpdateFailed updateFailure) {
      String parameterKeyValue = getPolicyParameterKeyValue(policy);
      if (parameterKeyValue == null) {
         return new ArrayList<UpdateFailure>();
      }
      // Dots become underscores and spaces are dropped, so "a.b c" turns into "a_bc" before it is
      // put into the path.
      String keyValue =
            parameterKeyValue.replace(".", "_").replace(" ", "");
      String newProfilePath =
            String.format(ADVANCED_OPTION_PROFILE_KEY_FORMAT, keyValue);
      // The caller only gets here after a lookup by profilePath found nothing, so a rebuilt path
      // equal to profilePath would find nothing again.
      if (newProfilePath.equals(profilePath)) {
         return new ArrayList<UpdateFailure>();
      }
      return getUpdateFailureMatchingPath(updateFailure, newProfilePath);
   }

   private static List<UpdateFailure> getUpdateFailureMatchingPath(
         ProfileUpdateFailed updateFailure, String path) {

      List<UpdateFailure> aList = new ArrayList<UpdateFailure>();
      if (isEmptyFailure(updateFailure)) {
         return aList;
      }

      // A null or empty path never matches, so the result is empty.
      if (StringUtil.isNullOrEmpty(path)) {
         return aList;
      }

      UpdateFailure[] failures = updateFailure.getFailure();
      for (UpdateFailure fail : failures) {
         ProfilePropertyPath profiPath = fail.profilePath;
         if (!isEmptyPath(profiPath) && doesPathMatchProfilePath(path, profiPath)) {
            aList.add(fail);
         }
      }
      return aList;
   }

   private static boolean doesPathMatchProfilePath(
         String path, ProfilePropertyPath profiPath) {
      if (StringUtil.isNullOrEmpty(path)) {
         return false;
      }
      // This is a suffix match, so a failure path "x" matches every longer path that ends in "x".
      return path.endsWith(profiPath.profilePath);
   }

   private static boolean isEmptyFailure(ProfileUpdateFailed updateFailure) {
      return updateFailure == null ||
             updateFailure.getFailure() == null ||
             updateFailure.getFailure().length == 0;
   }

   private static boolean isEmptyPath(ProfilePropertyPath path) {
      return path == null || StringUtil.isNullOrEmpty(path.profilePath);
   }
}

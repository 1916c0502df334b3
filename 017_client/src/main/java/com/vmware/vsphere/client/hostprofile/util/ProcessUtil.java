/*
 * Static helpers for reading host profile policies and their metadata. They cover null guards,
 * mapping between Java classes and the simple type names used for parameters, lookup of a policy's
 * active option metadata, lookup of parameter values by key, and matching of server update
 * failures to a displayed profile path. The guards at the top let the lookup methods return null,
 * an empty string or an empty list instead of throwing on incomplete data. Failure matching first
 * tries a direct suffix match on the path. Only for an advanced option path that found nothing
 * does it rebuild one path per policy from that policy's 'key' parameter and match again.
 */
package com.vmware.vsphere.client.hostprofile.util;

import com.vmware.vim.binding.impl.vmodl.TypeNameImpl;
import com.vmware.vim.binding.vim.PasswordField;
import com.vmware.vim.binding.vim.fault.ProfileUpdateFailed;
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
import com.vmware.vsphere.client.hostprofile.data.ProfileWrapper;
import com.vmware.vsphere.client.modules.api.util.ModulesApiUtil;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Holds no state, and the private constructor prevents instances, so every member is used
 * statically.
 */
public final class ProcessUtil {

   private static final Log _logger = LogFactory.getLog(ProcessUtil.class);
   
   /**
    * Simple type names returned by convertToSimpleTypeName; convertToPrimitiveOrStringClass reads
    * back only the string one and spells the other names inline.
    */
   private static final String TYPE_BOOLEAN = "boolean";
   private static final String TYPE_STRING = "string";
   private static final String TYPE_INT = "int";
   private static final String TYPE_LONG = "long";
   private static final String TYPE_ARRAY_OF_STRING = "ArrayOfString";
   
   /**
    * The leading part of the advanced option path format below, up to the inserted key;
    * extractProfileUpdateFailures uses it to decide whether a path is an advanced option path
    * worth retrying per policy.
    */
   private static final String ADVANCED_OPTION_PROFILE_KEY_PREFIX = 
         "config.applyProfile.option[\"key-vim-profile-host-OptionProfile-"; 
   /**
    * The %s is filled with a policy's 'key' parameter after dots become underscores and spaces are
    * removed.
    */
   private static final String ADVANCED_OPTION_PROFILE_KEY_FORMAT =
         "config.applyProfile.option[\"key-vim-profile-host-OptionProfile-%s\"]";
   
   private ProcessUtil() {
      
   }
   
   // =========== Methods to test against null =============== //
   
   public static boolean hasValidOptionParam(final Policy policy) {
      // True only when the policy has an active option carrying at least one parameter; an empty
      // parameter array counts as invalid.
      return policy != null && 
             policy.policyOption != null && 
             policy.policyOption.parameter != null &&
             policy.policyOption.parameter.length > 0;
   }
   
   public static boolean hasValidParam(final PolicyOptionMetadata poMeta) {
      return poMeta != null &&
             poMeta.parameter != null && 
             poMeta.parameter.length > 0;
   }
   
   /**
    * An empty id is rejected, so getActivePolicyOptionMeta never compares against a blank string.
    */
   public static boolean hasValidOptionId(final Policy policy) {
      return policy != null &&
             policy.policyOption != null && 
             StringUtils.isNotEmpty(policy.policyOption.id);
   }
   
   /**
    * Only checks the array for null; an empty array passes and simply yields no match later.
    */
   public static boolean hasValidPossibleOption(final PolicyMetadata meta) {
      return meta != null &&
             meta.possibleOption != null;
   }
   
   public static boolean hasValidIdKey(final PolicyOptionMetadata meta) {
      return meta != null && 
             meta.id != null &&
             StringUtils.isNotEmpty(meta.id.key);
   }
   
   public static boolean isValidParam(final ParameterMetadata parMeta) {
      return parMeta != null &&
             parMeta.type != null;
   }
   
   public static boolean isValidKeyParam(final ParameterMetadata parMeta) {
      return parMeta != null &&
             parMeta.id != null &&
             parMeta.id.key != null;
   }
   
   /**
    * Parameters with a null or empty key are skipped by the key lookups, since they could never
    * match a requested key.
    */
   public static boolean isValidKeyAnyValue(final KeyAnyValue kav){
      return kav != null &&
             StringUtils.isNotEmpty(kav.getKey());
   }
   
   // =========== Methods to help id the type of objects =============== //
   
   public static Boolean isTraversableField(final Field field) {
      // Reports whether reflection should descend into this field: a nested ApplyProfile, or an
      // array of ApplyProfile, Policy or ApplyProfileProperty. Because isAssignableFrom is used,
      // subclasses and arrays of subclasses also count.
      if(field == null) return false;
      Class<?> fieldType = field.getType();
      return ApplyProfile.class.isAssignableFrom(fieldType) || 
             ApplyProfile[].class.isAssignableFrom(fieldType) ||
             Policy[].class.isAssignableFrom(fieldType) || 
             ApplyProfileProperty[].class.isAssignableFrom(fieldType);
   }

   /**
    * Boxed and primitive forms map to the same name, and any unrecognized class falls back to
    * "string", so Double.class or a vim data object class yields "string"; only String[] gives
    * "ArrayOfString".
    */
   public static String convertToSimpleTypeName(final Class<?> clazz) {
      if(clazz.equals(Boolean.class)) {
         return TYPE_BOOLEAN;
      } else if(clazz.equals(boolean.class)) {
         return TYPE_BOOLEAN;
      } else if(clazz.equals(Integer.class)) {
         return TYPE_INT;
      } else if(clazz.equals(int.class)) {
         return TYPE_INT;
      } else if(clazz.equals(Long.class)) {
         return TYPE_LONG;
      } else if(clazz.equals(long.class)) {
         return TYPE_LONG;
      } else if(clazz.equals(String.class)) {
         return TYPE_STRING;
      } else if (clazz.equals(String[].class)) {
         return TYPE_ARRAY_OF_STRING;
      } else {
         return TYPE_STRING;
      }
   }
   
   /**
    * Reverse mapping for a type name that is a primitive keyword or "string"; any other name gives
    * null, so the caller falls back to Class.forName.
    */
   private static Class<?> convertToPrimitiveOrStringClass(final String className) {
      if(TYPE_STRING.equals(className)) {
         return java.lang.String.class;
      } else if ("byte".equals(className)) {
         return byte.class;
      } else if ("short".equals(className)) {
         return short.class;            
      } else if ("int".equals(className)) {
         return int.class;
      } else if ("long".equals(className)) {
         return long.class;
      } else if ("float".equals(className)) {
         return float.class;
      } else if ("double".equals(className)) {
         return double.class;
      } else if ("boolean".equals(className)) {
         return boolean.class;
      } else if ("char".equals(className)) {
         return char.class;
      } else {
         return null;
      }

   }
   
   /**
    * The class comes from the runtime value rather than from declared metadata, so a null value is
    * never complex.
    */
   public static boolean isComplexTypeKeyValue(final KeyAnyValue kav) {
      if(kav == null || kav.getValue() == null) return false;
      Class<?> kavClass = getKeyValueClass(kav);
      if(kavClass == null) {
         return false;
      } else {
         return isComplexType(kavClass);
      }
   }
   
   public static boolean isComplexTypeParamMeta(final ParameterMetadata parMeta) {
      if(parMeta == null || parMeta.type == null) return false;
      Class<?> pmClass = getParamMetaClass(parMeta);
      if(pmClass == null) {
         return false;
      } else {
         return isComplexType(pmClass);
      }
   }
   
   /**
    * A class, or an array's element class, is complex when its name starts with the vim binding
    * package; for example Policy[] is complex while String[] is not. PasswordField and
    * NumericComparator are then excluded, so they report as not complex.
    */
   public static boolean isComplexType(final Class<?> clazz) {
      if(clazz == null) return false;
      String className = clazz.getName();
      if(clazz.isArray()) {
         className = clazz.getComponentType().getName();
      }
      boolean result = className.startsWith("com.vmware.vim.binding.vim");
      // These guys we do not want to be complex
      result &= !clazz.equals(PasswordField.class);
      result &= !clazz.equals(NumericComparator.class);
      return result;
   }
   
   // =========== Methods to extract class info =============== //
   
   public static Class<?> getKeyValueClass(final KeyAnyValue kav) {
      if(kav == null || kav.getValue() == null) {
         return null;
      } else {
         return kav.getValue().getClass();
      }
   }
   
   /**
    * Uses the type's name, falling back to its WSDL name when that is empty, then resolves
    * primitives and "string" directly and any other name through Class.forName. Any exception,
    * including an unknown class name, is logged and becomes null, which isComplexTypeParamMeta
    * reads as not complex.
    */
   public static Class<?> getParamMetaClass(ParameterMetadata parMeta) {
      try {
         String className = parMeta.type.getName();
         if(StringUtils.isEmpty(className)) {
            // The cast expects the type object to be a TypeNameImpl; a ClassCastException is
            // caught below like any other failure.
            className = ((TypeNameImpl)parMeta.type).getWsdlName();
         }
         Class<?> primitiveClass = convertToPrimitiveOrStringClass(className);
         if(primitiveClass != null) {
            return primitiveClass;
         } else { 
            return Class.forName(className);   
         }
      } catch(Exception e) {
         _logger.error("getParamMetaClass failed", e);
         return null;
      }
   }

   // =========== Raw process methods =============== //
   
   public static PolicyOptionMetadata getActivePolicyOptionMeta(final Policy policy, PolicyMetadata meta) {
      // These two guards let the loop below dereference policy.policyOption.id and
      // meta.possibleOption without null checks.
      if(!hasValidOptionId(policy)) return null;
      if(!hasValidPossibleOption(meta)) return null;
      String policyOptionId = policy.policyOption.id;
      // Returns the first possible option whose id key equals the policy's active option id,
      // ignoring case. Options without a key are skipped, and null means no option matched.
      for(PolicyOptionMetadata pom : meta.possibleOption) {
         if(hasValidIdKey(pom)){
            if(policyOptionId.equalsIgnoreCase(pom.id.key)) {
               return pom;
            }
         }
      }
      return null;
   }
   
   public static ProfileWrapper addCategoriesAndComponents(final ProfileWrapper wrapper, 
         ProfileCategoryMetadata[] categoryMeta, ProfileComponentMetadata[] componentMeta) {
      // Builds a category grouper over the given category and component metadata, which regroups
      // the wrapper's children in place; ProfileGrouper.group decides which wrappers actually
      // change.
      try {
         CategoryMetadataAdapter categoryMetaAdapter = 
               new CategoryMetadataAdapter(categoryMeta, componentMeta);
         ProfileGrouper grouper = ProfileGrouper.createCategoryGrouper(categoryMetaAdapter);
         return grouper.group(wrapper);
      } catch(Exception e) {
         String errorMsg = "addCategoriesAndComponents(...) failed";
         if(wrapper != null) {
            errorMsg = "addCategoriesAndComponents(...) failed for ProfileWrapper " + wrapper.toString();
         }
         _logger.error(errorMsg, e);
         return wrapper;
      }
   }

   /**
    * If the field name contains ConsoleIpRouteConfig or MutualCHAPProfile then we
    * return an adjusted name, else return the name it received as arg.
    */
   public static String getAdjustedProfileName(final Field f, String name) {
      // Both checks are case-insensitive substring matches on the field name, and
      // ConsoleIpRouteConfig wins if both match. The prefix is a localized string joined to the
      // name with one space.
      if (f == null) return name;
      String result = name;
      if (f.getName().toLowerCase().contains("ConsoleIpRouteConfig".toLowerCase())) {
         result = String.format("%s %s", ModulesApiUtil.getString("editProfile.adjustedNames.ConsoleIpRouteConfig"), name);
      } else if (f.getName().toLowerCase().contains("MutualCHAPProfile".toLowerCase())) {
         result = String.format("%s %s", ModulesApiUtil.getString("editProfile.adjustedNames.MutualCHAPProfile"), name);
      }
      return result;
   }

   /*
    * Returns the raw value of the given parameter of the given policy, or null
    * if it cannot be found.
    */
   public static Object extractParam(final ApplyProfile profile, final String policyId, final String paramId) {
      // Null inputs give null, the same result as a missing policy or parameter, so callers cannot
      // tell the two apart.
      if (profile == null || profile.policy == null || policyId == null || paramId == null){
         return null;
      }
      // Policies are matched by id ignoring case, but one without option parameters is skipped
      // even when its id matches, so a later policy with the same id may supply the value. The
      // first parameter whose key matches wins, and its raw value is returned, which may itself be
      // null.
      for(Policy policy : profile.policy){
         if(ProcessUtil.hasValidOptionParam(policy)){
            if(policyId.equalsIgnoreCase(policy.id)){
               for(KeyAnyValue param: policy.policyOption.parameter){
                  if(isValidKeyAnyValue(param)){
                     if(paramId.equalsIgnoreCase(param.getKey())){
                        return param.getValue();
                     }
                  }                  
               }
            }  
         }
      }
      return null;
   }
   
   public static String getParamByKey(Policy policy, String key){
      // Unlike extractParam, this never returns null: a missing key, policy, parameter or value
      // each gives an empty string, and a found value is rendered with toString.
      if(StringUtils.isEmpty(key) || !hasValidOptionParam(policy)){
         return "";
      }
      for(KeyAnyValue param: policy.policyOption.parameter) {
         if(isValidKeyAnyValue(param)){
            if(key.equalsIgnoreCase(param.getKey())){
               return param.getValue() == null ? "" : param.getValue().toString();
            }
         }
      }
      return "";
   }

   public static List<ProfileUpdateFailed.UpdateFailure> extractProfileUpdateFailures(final String profilePath, 
         final ProfileUpdateFailed updateFailure, 
         List<ProfileWrapper> policies) {
      // A null failure gives an empty, modifiable list so callers can add to it.
      if(updateFailure == null) {
         return new ArrayList<ProfileUpdateFailed.UpdateFailure>();
      }
      
      // Try the path format that is returned from the server first
      List<ProfileUpdateFailed.UpdateFailure> allFailures = getUpdateFailureMatchingPath(updateFailure, profilePath);
      
      // Then try the advanced option paths built from each policy's key
      if(policies != null && StringUtils.isNotEmpty(profilePath) && 
            allFailures.size() == 0 && 
            profilePath.startsWith(ADVANCED_OPTION_PROFILE_KEY_PREFIX)) {
         // This runs only when the direct match found nothing and the path is an advanced option
         // path. Each wrapper's obj must be a Policy, or the cast below throws. Each policy's
         // failures are appended in policy order.
         for (ProfileWrapper elem : policies) {
            Policy policy = (Policy) elem.obj;
            List<ProfileUpdateFailed.UpdateFailure> failures = 
                  getAdvancedOptionUpdateFailure(profilePath, policy, updateFailure);
            allFailures.addAll(failures);            
         }
      }
      
      return allFailures;
   }
   
   /*
    * Builds a unique key to be used to map an update failure.
    */
   public static String getUpdateFailureKey(ProfileUpdateFailed.UpdateFailure failure) {
      // A missing failure or path gives an empty key. Otherwise the profile path, policy id and
      // parameter id are concatenated with no separator, so "p", "q" and "r" give "pqr".
      if(failure == null || failure.profilePath == null) {
         return "";
      } else {
         StringBuilder updateFailureKey = new StringBuilder();
            return updateFailureKey.append(failure.profilePath.getProfilePath())
                   .append(failure.profilePath.getPolicyId())
                   .append(failure.profilePath.getParameterId())
                   .toString();
      }
   }

   /*
    * Returns the value of the 'key' parameter of the specified Policy object,
    * or null if there is none.
    */
   private static String getPolicyParameterKeyValue(Policy policy){
      // Looks for a parameter named "key", ignoring case, and returns its value as text. A null
      // value, a missing option or a missing parameter array each gives null.
      if(policy == null || policy.getPolicyOption() == null) {
         return null;
      }
      
      KeyAnyValue[] parameters = policy.getPolicyOption().getParameter();
      if(parameters == null) {
         return null;
      }
      for(KeyAnyValue parameter : parameters) {
         if ("key".equalsIgnoreCase(parameter.getKey())) {
            return parameter.getValue() == null ? null : parameter.getValue().toString();
         }
      }
      return null;
   }
   
   /*
    * Looks up the update failures for the advanced option path built from the
    * 'key' parameter of the given policy.
    */
   private static List<ProfileUpdateFailed.UpdateFailure> getAdvancedOptionUpdateFailure(String profilePath, Policy policy,
         ProfileUpdateFailed updateFailure) {

      // Without a 'key' parameter there is no advanced option path to check.
      String parameterKeyValue = getPolicyParameterKeyValue(policy);
      if(parameterKeyValue == null) {
         return new ArrayList<ProfileUpdateFailed.UpdateFailure>();
      }
      // Normalizes the key to path form: "Net.Heap Size" becomes "Net_HeapSize", giving
      // config.applyProfile.option["key-vim-profile-host-OptionProfile-Net_HeapSize"].
      String keyValue = parameterKeyValue.replace(".", "_").replace(" ", "");
      String newProfilePath = String.format(ADVANCED_OPTION_PROFILE_KEY_FORMAT, keyValue);
      
      // If the already displayed path is the same as the one being checked, we
      // skip it as well as its already marked.
      if(newProfilePath.equals(profilePath)) {
         return new ArrayList<ProfileUpdateFailed.UpdateFailure>();
      }

      // Returns every failure whose path is a suffix of the rebuilt path.
      return getUpdateFailureMatchingPath(updateFailure, newProfilePath);
   }
      
   /*
    * Returns a List of UpdateFailure objects whose ProfilePropertyPath's
    * ProfilePath is a suffix of the specified path. 
    */
   private static List<ProfileUpdateFailed.UpdateFailure> getUpdateFailureMatchingPath (
         ProfileUpdateFailed updateFailure,
         String path){
      // Always returns a new list, never null, so callers can append to it.
      List<ProfileUpdateFailed.UpdateFailure> aList = new ArrayList<ProfileUpdateFailed.UpdateFailure>();
      if(isEmptyFailure(updateFailure)){
         return aList;
      }
      
      if(StringUtils.isEmpty(path)) {
         return aList;
      }
      
      ProfileUpdateFailed.UpdateFailure[] failures = updateFailure.getFailure();
         // Failures with a null or empty profile path are skipped; an empty path would otherwise
         // match every input, since any string ends with the empty string.
         for (ProfileUpdateFailed.UpdateFailure fail : failures) {
            ProfilePropertyPath profiPath = fail.profilePath;
            if(!isEmptyPath(profiPath)) {
               if(doesPathMatchProfilePath(path, profiPath)) {
                  aList.add(fail);
               }
            }
         }
      return aList;
   }
   
   /**
    * Suffix test: "a.b.c" matches a failure path of "b.c" but not one of "a.b". The caller has
    * already ensured that profiPath.profilePath is non-empty.
    */
   private static boolean doesPathMatchProfilePath(String path, ProfilePropertyPath profiPath) {
      if(StringUtils.isEmpty(path)) {
         return false;
      }
      return path.endsWith(profiPath.profilePath);
   }
   
   /**
    * A null failure, a null array or an empty array all mean there is nothing to match.
    */
   private static boolean isEmptyFailure(ProfileUpdateFailed updateFailure) {
      return (updateFailure == null || 
              updateFailure.getFailure() == null || 
              updateFailure.getFailure().length == 0);
   }
   
   private static boolean isEmptyPath(ProfilePropertyPath path) {
      return path == null || 
             StringUtils.isEmpty(path.profilePath);
   }
   
}

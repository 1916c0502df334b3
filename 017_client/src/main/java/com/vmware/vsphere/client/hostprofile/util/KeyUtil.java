package com.vmware.vsphere.client.hostprofile.util;

import com.vmware.vim.binding.vim.profile.ApplyProfile;
import com.vmware.vim.binding.vim.profile.ApplyProfileElement;
import com.vmware.vim.binding.vim.profile.ApplyProfileProperty;
import com.vmware.vim.binding.vim.profile.Policy;
import com.vmware.vim.binding.vim.profile.PolicyMetadata;
import com.vmware.vim.binding.vim.profile.ProfileCategoryMetadata;
import com.vmware.vim.binding.vim.profile.ProfileComponentMetadata;
import com.vmware.vim.binding.vim.profile.ProfileMetadata;

import java.lang.reflect.Field;

/**
 * Util class for getting keys for different objects from host profiles.
 *
 */
public class KeyUtil {

   /**
    * Return empty key if objects are missing important members. Use "" instead of null since empty
    * objects should be preferred over null values
    */
   public static final String EMPTY_KEY = "";

   /**
    * Gets key for {@link ProfileMetadata} object.
    *
    * The key values is taken from
    * 1) ProfileMetadata.key.name if the key is of type {@link ApplyProfile} or {@link ApplyProfileElement}.
    * 2) ProfileMetadata.profileTypeName otherwise.
    *
    * @param meta the {@link ProfileMetadata} object
    * @return key for {@link ProfileMetadata} object or "" if the key attribute of the object is null.
    */
   public static String getProfileMetaDataKey(ProfileMetadata meta) {
      // Every key in this class is lowercased, so keys from metadata and keys from the profile
      // tree match regardless of case. EMPTY_KEY marks missing input.
      if (meta == null || meta.key == null) {
         return EMPTY_KEY;
      }
      String key = EMPTY_KEY;
      // isAssignableFrom also accepts subclasses of ApplyProfile and ApplyProfileElement, which
      // use their key name. Any other key type falls back to profileTypeName.
      if (ApplyProfile.class.isAssignableFrom(meta.key.getClass())
              || ApplyProfileElement.class.isAssignableFrom(meta.key.getClass())) {
         key = meta.key.getName();
      } else {
         key = meta.profileTypeName;
      }

      return key.toLowerCase();
   }

   /**
    * Gets key for {@link ApplyProfile} object by profile type.
    *
    * @param ap the {@link ApplyProfile} object
    * @return key for {@link ApplyProfile} object or "" if the profileTypeName attribute
    * of the object is null.
    */
   public static String getProfileTypeKey(ApplyProfile ap) {
      if (ap == null || ap.profileTypeName == null) {
         return EMPTY_KEY;
      }
      String key = ap.profileTypeName;

      return key.toLowerCase();
   }


   /**
    * Gets key for {@link PolicyMetadata} object, taken from its message id key.
    *
    * @param meta the {@link PolicyMetadata} object
    * @return key for {@link PolicyMetadata} object or "" if missing vital data is found
    */
   public static String getPolicyMetaDataKey(PolicyMetadata meta) {

      // Policy, component and category metadata all use id.key; the three methods differ only in
      // the declared type.
      if (meta == null || meta.id == null || meta.id.key == null) {
         return EMPTY_KEY;
      }

      return meta.id.key.toLowerCase();
   }

   /**
    * Gets key for {@link ProfileComponentMetadata} object, taken from its message id key.
    *
    * @param meta the {@link ProfileComponentMetadata} object.
    * @return key for {@link ProfileComponentMetadata} or "" if missing vital data is found
    */
   public static String getComponentMetaDataKey(ProfileComponentMetadata meta) {
      if (meta == null || meta.id == null || meta.id.key == null) {
         return EMPTY_KEY;
      }

      return meta.id.key.toLowerCase();
   }

   /**
    * Gets key for {@link ProfileCategoryMetadata} object, taken from its message id key.
    *
    * @param meta the {@link ProfileCategoryMetadata} object
    * @return key for {@link ProfileCategoryMetadata} or "" if missing vital data is found
    */
   public static String getCategoryMetaDataKey(ProfileCategoryMetadata meta) {

      if (meta == null || meta.id == null || meta.id.key == null) {
         return EMPTY_KEY;
      }
      return meta.id.key.toLowerCase();
   }

   /**
    * Get key from policy by policy id.
    *
    * @param policy the {@link Policy} object
    * @return key for {@link Policy} object or "" if the id not present in the object
    */
   public static String getPolicyKeyForMetadata(Policy policy) {

      if (policy == null || policy.id == null) {
         return EMPTY_KEY;
      }

      // Lowercased like getPolicyMetaDataKey, so a policy id and a metadata id.key that differ
      // only in case produce the same key.
      return policy.id.toLowerCase();
   }

   /**
    * Gets the key of an {@link ApplyProfile} object.
    *
    * For a plain {@link ApplyProfile} the profile type name is used, for subclasses
    * the simple name of the java class.
    *
    * @param ap the {@link ApplyProfile} object
    * @return the key String or "" if the {@link ApplyProfile} is null
    */
   public static String getApplyProfileKey(ApplyProfile ap) {

      if (ap == null) {
         return EMPTY_KEY;
      }

      String key;
      // This is an exact class comparison: only a plain ApplyProfile uses profileTypeName. Any
      // subclass, however deep, uses its Java simple name.
      if (ap.getClass() == ApplyProfile.class) {
         // For generic ApplyProfile subprofiles, return the type name
         key = ap.profileTypeName != null ? ap.profileTypeName : EMPTY_KEY;
      } else {
         key = ap.getClass().getSimpleName();
      }

      return key.toLowerCase();
   }

   /**
    * Gets the key of {@link ApplyProfileProperty} object.
    *
    * @param prop the {@link ApplyProfileProperty} object.
    * @return the key String or "" if the {@link ApplyProfileProperty} missing id
    */
   public static String getPropertyKey(ApplyProfileProperty prop) {
      if (prop == null || prop.propertyName == null) {
         return EMPTY_KEY;
      }

      return prop.propertyName.toLowerCase();
   }

   /**
    * Gets the key of a {@link Field}, which is present in a class implementing the {@link ApplyProfile}
    * class tree interface.
    *
    * The key is the simple name of the field type, without array brackets.
    *
    * @param f the {@link Field} of the {@link ApplyProfile} object.
    * @return the key String or "" if the {@link Field} is null
    */

   public static String getSubprofileFieldKey(Field f) {
      if (f == null) {
         return EMPTY_KEY;
      }
      // For example, a field of type FooProfile[] gives "FooProfile" and then "fooprofile". That
      // is the same key getApplyProfileArrayElementKey gives an element of class FooProfile.
      // Non-array field types keep their name.
      String key = f.getType().getSimpleName().replace("[]", "");

      return key.toLowerCase();
   }

   /**
    * Gets the key of an {@link ApplyProfile} array element, which is the simple name
    * of its java class.
    *
    * @param ap the {@link ApplyProfile} object.
    * @return the key String or "" if the {@link ApplyProfile} is null
    */
   public static String getApplyProfileArrayElementKey(ApplyProfile ap) {
      if (ap == null) {
         return EMPTY_KEY;
      }

      String key;

      // Unlike getApplyProfileKey, a plain ApplyProfile element also gets its class simple name,
      // "applyprofile", not its type name.
      key = ap.getClass().getSimpleName();

      return key.toLowerCase();

   }
}

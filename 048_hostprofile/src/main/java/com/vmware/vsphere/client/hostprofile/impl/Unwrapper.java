/*
 * Rebuilds a HostApplyProfile from a ProfileWrapper tree, walking the tree in the reverse
 * direction of ProfileProcessor. unwrap first undoes grouping in the tree. unwrapInternal then
 * fills each public field of the target class by reflection, choosing single profile, profile
 * array or property array by the field's type and recursing into the matching child wrappers. A
 * wrapper's original object is reused when its class fits, so those fields are overwritten in
 * place. Empty collections come back as null arrays.
 */
package com.vmware.vsphere.client.hostprofile.impl;

import com.vmware.vim.binding.vim.profile.ApplyProfile;
import com.vmware.vim.binding.vim.profile.ApplyProfileProperty;
import com.vmware.vim.binding.vim.profile.host.HostApplyProfile;
import com.vmware.vsphere.client.hostprofile.data.ProfileWrapper;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/*
 * Undo ProfileWrapper tree into the original ApplyProfile
 *
 */
public final class Unwrapper {
   private Unwrapper() {
   }

   public static HostApplyProfile unwrap(ProfileWrapper wrap) throws Exception {
      if (wrap == null) {
         return null;
      }
      // Mutates the given tree, so the caller's wrapper is left ungrouped afterwards.
      ProfileGrouper.ungroup(wrap);
      return (HostApplyProfile)unwrapInternal(HostApplyProfile.class, wrap);
   }

   private static <T extends ApplyProfile> Object unwrapInternal(Class<?> targetType,
         ProfileWrapper wrap) throws Exception {
      Object result = getWrapperObject(targetType, wrap);
      // Fields come from targetType, not from the reused object's runtime class. Unwrapping with
      // ApplyProfile.class therefore sets only the fields ApplyProfile declares.
      Field[] fields = targetType.getFields();
      for (Field field: fields) {
         // An array type is never assignable to ApplyProfile, so the three checks cannot match the
         // same field.
         if (isSingleProfileField(field)) {
            ApplyProfile ap = unwrapApplyProfile(field.getType(), wrap, field.getName());
            field.set(result, ap);
         } else if (isProfileArrayField(field)) {
            Object apArray = unwrapApplyProfileArray(field.getType().getComponentType(), wrap);
            field.set(result, apArray);
         } else if (isPropertyArrayField(field)) {
            ApplyProfileProperty[] propArray = unwrapPropertyArray(wrap);
            field.set(result, propArray);
         }
      }
      // Puts back the missing-type data collected by processPolicies for this node.
      MissingTypeUtil.restoreMissingTypes(result, wrap.missingTypeData);
      return result;
   }

   private static ApplyProfileProperty[] unwrapPropertyArray(ProfileWrapper wrap) throws Exception {
      ArrayList<ApplyProfileProperty> result = new ArrayList<ApplyProfileProperty>();
      // Children that are neither single nor array properties, such as policy nodes, are skipped.
      for (ProfileWrapper child: wrap.children) {
         if (ProfileWrapper.isSingleProperty(child)) {
            ApplyProfile ap = (ApplyProfile)unwrapInternal(ApplyProfile.class, child);
            ApplyProfileProperty singleProperty = new ApplyProfileProperty();
            singleProperty.array = false;
            singleProperty.profile = new ApplyProfile[] { ap };
            singleProperty.propertyName = child.propertyName;
            result.add(singleProperty);
         } else if (ProfileWrapper.isArrayProperty(child)) {
            ApplyProfileProperty arrayProperty = new ApplyProfileProperty();
            arrayProperty.array = true;
            arrayProperty.profile = getProperties(child);
            arrayProperty.propertyName = child.propertyName;
            result.add(arrayProperty);
         }
      }
      return convertToArray(result, ApplyProfileProperty.class);
   }

   private static <T extends ApplyProfile> T[] unwrapApplyProfileArray(Class<?> targetType,
         ProfileWrapper wrap) throws Exception {
      ArrayList<T> result = new ArrayList<T>();
      for (ProfileWrapper child: wrap.children) {
         // Only folder nodes created for profile arrays are considered.
         if (!ProfileWrapper.isProfileArray(child)) {
            continue;
         }
         ProfileWrapper firstGrandChild = getFirstChild(child);
         // A folder belongs to this field only if its first element's exact class equals the
         // component type, so a subclass element does not match. An empty folder is skipped.
         if (firstGrandChild != null && firstGrandChild.obj != null
               && targetType.equals(firstGrandChild.obj.getClass())) {
            for (ProfileWrapper grandChild: child.children) {
               T ap = (T)unwrapInternal(targetType, grandChild);
               result.add(ap);
            }
         }
      }
      // No matching elements gives null, not an empty array.
      return convertToArray(result, targetType);
   }

   private static ApplyProfile unwrapApplyProfile(Class<?> targetType,
         ProfileWrapper wrap, String fieldName) throws Exception {
      if (wrap == null || targetType == null) {
         return null;
      }
      for (ProfileWrapper child: wrap.children) {
         if (child.obj == null) {
            continue;
         }
         // Matches on exact class and on arrayFieldName, ignoring case. That name was set by
         // ProfileProcessor only for single-profile fields.
         if (child.obj.getClass().equals(targetType)
               && fieldName.equalsIgnoreCase(child.arrayFieldName)) {
            return (ApplyProfile)unwrapInternal(targetType, child);
         }
      }
      return null;
   }

   private static ApplyProfile[] getProperties(ProfileWrapper wrap) throws Exception {
      ArrayList<ApplyProfile> result = new ArrayList<ApplyProfile>();
      for (ProfileWrapper child: wrap.children) {
         ApplyProfile apChild = (ApplyProfile)unwrapInternal(ApplyProfile.class, child);
         result.add(apChild);
      }
      return convertToArray(result, ApplyProfile.class);
   }

   private static Object getWrapperObject(Class<?> targetType, ProfileWrapper wrap) throws Exception {
      if (wrap.obj != null && targetType.isAssignableFrom(wrap.obj.getClass())) {
         return wrap.obj;
      }
      // Requires a public no-argument constructor on targetType; otherwise reflection throws.
      return targetType.newInstance();
   }

   @SuppressWarnings("unchecked")
   private static <T> T[] convertToArray(List<T> list, Class<?> clazz) {
      // Both null and empty lists map to null, so an unpopulated field ends up null.
      if (list == null || list.size() == 0) {
         return null;
      }
      T[] result = (T[]) Array.newInstance(clazz, list.size());
      return list.toArray(result);
   }

   private static ProfileWrapper getFirstChild(ProfileWrapper parent) {
      if (parent == null) {
         return null;
      }
      if (parent.children == null || parent.children.size() == 0) {
         return null;
      }
      return parent.children.get(0);
   }

   private static boolean isProfileArrayField(Field field) {
      if (field == null) {
         return false;
      }
      if (!field.getType().isArray()) {
         return false;
      }
      // True when the element type is ApplyProfile or a subclass of it.
      return ApplyProfile.class.isAssignableFrom(field.getType().getComponentType());
   }

   private static boolean isSingleProfileField(Field field) {
      if (field == null) {
         return false;
      }
      return ApplyProfile.class.isAssignableFrom(field.getType());
   }

   private static boolean isPropertyArrayField(Field field) {
      if (field == null) {
         return false;
      }
      if (!field.getType().isArray()) {
         return false;
      }
      return ApplyProfileProperty.class.isAssignableFrom(field.getType().getComponentType());
   }
}

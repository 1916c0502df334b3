/*
 * Rebuilds a HostApplyProfile from a ProfileWrapper tree, reversing what ProfileProcessor builds.
 * unwrapInternal takes a node, reuses or creates the object for it, and fills each public
 * subprofile, subprofile-array and property-array field from the node's children, recursing
 * through the helpers. Children are matched to fields by exact runtime class and, for single
 * subprofiles, also by arrayFieldName. Missing type data stored on a node is restored onto its
 * object last.
 */
package com.vmware.vsphere.client.hostprofile.util;

import com.vmware.vim.binding.vim.profile.ApplyProfile;
import com.vmware.vim.binding.vim.profile.ApplyProfileProperty;
import com.vmware.vim.binding.vim.profile.host.HostApplyProfile;
import com.vmware.vsphere.client.hostprofile.data.ProfileWrapper;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * This class is used to create an object of type HostApplyProfile. The object
 * is created from a tree of ProfileWrappers that holds all needed data.
 *
 * By design profile arrays should be restored back to sub-profile arrays and
 * property profiles in property arrays. This happens before the actual
 * unwrap.
 */
public final class Unwrapper {

   private Unwrapper() {}

   /**
    * Application entry point.
    */
   public static HostApplyProfile unwrap(final ProfileWrapper wrap) throws Exception {
      if (wrap == null) return null;

      // Restore correct hierarchy before unwrap
      ProfileGrouper.ungroup(wrap);
      return (HostApplyProfile) unwrapInternal(HostApplyProfile.class, wrap);
   }

   /**
    * Creates an instance of the specified type and then tries to populate its
    * subprofiles and property profiles.
    */
   @SuppressWarnings("rawtypes")
   private static <T extends ApplyProfile> Object unwrapInternal(final Class<?> targetType,
                                                                 final ProfileWrapper wrap
   ) throws Exception {
      Object result = getWrapperObject(targetType, wrap);

      // Only targetType's public fields are visited, so when a reused object is of a subclass,
      // fields only that subclass declares keep their values; every visited field is overwritten,
      // with null when no child matches.
      Field[] fields = targetType.getFields();

      for (Field field : fields) {
         // The single-profile check comes first; an array type is never assignable to
         // ApplyProfile, so the branches don't overlap.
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

      // Restore MissingTypeData
      MissingTypeUtil.restoreMissingTypes(result, wrap.missingTypeData);

      return result;
   }

   /**
    * A single-property child gives one non-array property holding its one profile, and an
    * array-property child gives an array property holding all its grandchildren; no matching
    * children gives null.
    */
   private static ApplyProfileProperty[] unwrapPropertyArray(final ProfileWrapper wrap) throws Exception {
      ArrayList<ApplyProfileProperty> result = new ArrayList<ApplyProfileProperty>();

      for (ProfileWrapper child : wrap.children) {
         if (ProfileWrapper.isSingleProperty(child)) {
            ApplyProfile ap = (ApplyProfile) unwrapInternal(ApplyProfile.class, child);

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

   @SuppressWarnings("unchecked")
   private static <T extends ApplyProfile> T[] unwrapApplyProfileArray(final Class<?> targetType,
                                                                       final ProfileWrapper wrap
   ) throws Exception {
      ArrayList<T> result = new ArrayList<T>();

      for (ProfileWrapper child : wrap.children) {
         if (!ProfileWrapper.isProfileArray(child)) {
            continue;
         }

         // A folder is used only when its first child's object is exactly the field's component
         // type; empty folders, such as those made for null fields, contribute nothing.
         ProfileWrapper firstGrandChild = getFirstChild(child);
         if ((firstGrandChild != null) && (firstGrandChild.obj != null) &&
             targetType.equals(firstGrandChild.obj.getClass())) {

            for (ProfileWrapper grandChild : child.children) {
                T ap = (T) unwrapInternal(targetType, grandChild);

                result.add(ap);
            }
         }
      }

      // Several matching folders are joined into one array in child order.
      return convertToArray(result, targetType);
   }

   private static ApplyProfile unwrapApplyProfile(final Class<?> targetType,
                                                  final ProfileWrapper wrap,
                                                  final String fieldName) throws Exception {
      // Find the child of the specified type
      if ((wrap == null) || (targetType == null)) return null;

      for (ProfileWrapper child : wrap.children) {
         // Needs an exact class match plus the arrayFieldName that ProfileProcessor set, compared
         // ignoring case; the first such child wins.
         if ((child.obj == null) || !child.obj.getClass().equals(targetType) ||
             !fieldName.equalsIgnoreCase(child.arrayFieldName)) continue;

         return (ApplyProfile) unwrapInternal(targetType, child);
      }

      return null;
   }

   /**
    * The method always returns an array of ApplyProfile.
    * Property profiles do not store their types.
    */
   private static ApplyProfile[] getProperties(final ProfileWrapper wrap) throws Exception {
      ArrayList<ApplyProfile> result = new ArrayList<ApplyProfile>();

      for (ProfileWrapper child : wrap.children) {
         ApplyProfile apChild = (ApplyProfile) unwrapInternal(ApplyProfile.class, child);

         result.add(apChild);
      }

      return convertToArray(result, ApplyProfile.class);
   }

   /**
    * Gets the object stored in the wrapper.
    * If it is null or not of the specified type, a new object of the
    * specified type is created.
    */
   private static Object getWrapperObject(final Class<?> targetType,
                                          final ProfileWrapper wrap
   ) throws Exception {
      // Reusing the wrapped object keeps every field the unwrap does not overwrite; otherwise
      // newInstance needs a public no-argument constructor, and its exceptions propagate.
      if ((wrap.obj != null) && targetType.isAssignableFrom(wrap.obj.getClass())) {
         return wrap.obj;
      }

      return targetType.newInstance();
   }

   @SuppressWarnings("unchecked")
   private static <T> T[] convertToArray(final List<T> list, final Class<?> clazz) {
      // Empty lists give null rather than an empty array, so fields with no data come back null.
      if ((list == null) || (list.size() == 0))  return null;

      // The array is made with the given component type because Field.set rejects an array whose
      // runtime type doesn't fit the field, e.g. an ApplyProfile[] for a subtype-array field.
      T[] result = (T[]) Array.newInstance(clazz, list.size());

      return list.toArray(result);
   }

   private static ProfileWrapper getFirstChild(final ProfileWrapper parent) {
      if (parent == null) return null;

      if ((parent.children == null) || (parent.children.size() == 0)) return null;

      return parent.children.get(0);
   }

   private static boolean isProfileArrayField(final Field field) {
      if (field == null) return false;

      if (!field.getType().isArray()) return false;

      return ApplyProfile.class.isAssignableFrom(field.getType().getComponentType());
   }

   private static boolean isSingleProfileField(final Field field) {
      if (field == null) return false;

      return ApplyProfile.class.isAssignableFrom(field.getType());
   }

   private static boolean isPropertyArrayField(final Field field) {
      if (field == null) return false;

      if (!field.getType().isArray()) return false;

      return ApplyProfileProperty.class.isAssignableFrom(field.getType().getComponentType());
   }
}

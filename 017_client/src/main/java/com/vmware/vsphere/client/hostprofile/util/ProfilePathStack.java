package com.vmware.vsphere.client.hostprofile.util;

import com.vmware.vim.binding.vim.profile.ApplyProfile;

import java.util.LinkedList;

import org.apache.commons.lang3.StringUtils;

/**
 * A data structure used for storing the profile path (which maps parameter
 * value to UI tree item). Path is stored in reverse order (the top level
 * profile is last). It is defined by using stack. Data members of the class are
 * private to the outer class.
 *
 * USE THIS DATA-STRUCTURE WHEN SOLVING THE FOLLOWING PROBLEM:
 * you have a recursive descent parser and you need to know the current state
 * of the logic you are executing.
 *
 * USE A SIMPLE STACK WHEN SOLVING THE FOLLOWING PROBLEM:
 * you have a tree traversal and need to know in which node you are currently
 **/
public final class ProfilePathStack {

   /**
    * Holds information about path elements: main profile, array element or
    * property value.
    */
   private enum TYPE { PROFILE, ARRAY, PROPERTY }

   // Represents a particular element on the path.
   // Private access for neat encapsulation.
   private class Path {
      private ApplyProfile _profile;
      private String _fieldName;
      private TYPE _type;

      private Path(ApplyProfile profile, String fieldName, TYPE type) {
         _profile = profile;
         _fieldName = fieldName;
         _type = type;
      }

      @Override
      public String toString() {
         return String.format("%s : %s", _fieldName, _profile.getProfileTypeName());
      }

      // Used as a helper by ProfilePathStack.getPath()
      private String build() {
         switch(_type) {
            case PROFILE:
               return _fieldName;
            case ARRAY:
               return buildArray();
            case PROPERTY:
               return buildProperty();
            default:
               // Unreachable while every TYPE is handled above. It returns "" when assertions are
               // disabled.
               assert(false);
               return "";
         }
      }

      private String buildArray() {
         // Without a key, only the field name is written.
         String key = PreProcessUtil.getStringPropertyValue(_profile, "key");
         if (StringUtils.isEmpty(key)) {
            return _fieldName;
         }

         return String.format("%s[\"%s\"]", _fieldName, key);
      }

      /**
       * Property elements are named by the profile's type name; the field name is not used.
       */
      private String buildProperty() {
         String key = PreProcessUtil.getStringPropertyValue(_profile, "key");
         if (StringUtils.isEmpty(key)) {
            return _profile.profileTypeName;
         }

         return String.format("%s[\"%s\"]", _profile.profileTypeName, key);
      }
   }

   /**
    * push and pop work at the head of the list. Index 0 is therefore the innermost element, and
    * the last index is the root.
    */
   private LinkedList<Path> _list = new LinkedList<Path>();

   private ProfilePathStack() {
   }

   /**
    * Each call returns a new, empty stack.
    */
   static ProfilePathStack getInstance() {
      return new ProfilePathStack();
   }

   /**
    * An array element has been spotted. If the profile has a "key" property,
    * it is appended to the field name in the path.
    */
   public ProfilePathStack pushArray(ApplyProfile profile, String fieldName) {
      return pushInternal(profile, fieldName, TYPE.ARRAY);
   }

   /**
    * Property has been spotted.
    */
   public ProfilePathStack pushProperty(ApplyProfile profile, String fieldName) {
      return pushInternal(profile, fieldName, TYPE.PROPERTY);
   }

   /**
    * Main profile has been spotted.
    */
   public ProfilePathStack pushProfile(ApplyProfile profile, String fieldName) {
      return pushInternal(profile, fieldName, TYPE.PROFILE);
   }

   private ProfilePathStack pushInternal(ApplyProfile profile, String fieldName, TYPE type) {
      // Only the type is checked; profile and field name are stored as given.
      if (type == null) {
         throw new IllegalArgumentException("type is null");
      }

      assert(_list != null);
      _list.push(new Path(profile, fieldName, type));
      return this;
   }

   public ApplyProfile peek() {
      assert(_list != null);
      // Returns null on an empty stack instead of throwing.
      Path path = _list.peek();
      if (path != null) {
         return path._profile;
      }

      return null;
   }

   public void pop() {
      assert(_list != null);
      // LinkedList.pop throws NoSuchElementException on an empty stack, so every pop must match an
      // earlier push.
      _list.pop();
   }

   /**
    * Returns the path from the root profile to the input profile, with the
    * elements separated by '.'.
    */
   public String getPath() {
      assert(_list != null);
      StringBuilder builder = new StringBuilder();
      // Walks from the root (the last index) to the innermost element, joining with '.' and adding
      // no trailing delimiter. For example, profile "root" then array "nic" with key "k1" gives
      // root.nic["k1"].
      for (int i=_list.size()-1; i>=0; i--) {
         builder.append(_list.get(i).build());
         if (i > 0) {
            builder.append(DELIMETER);
         }
      }

      return builder.toString();
   }

   private static final String DELIMETER = ".";
}

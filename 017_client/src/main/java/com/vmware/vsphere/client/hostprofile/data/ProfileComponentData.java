/*
 * Describes one entry in a host profile component hierarchy, and it can be built only through the
 * static factories because the constructor is private. Each factory sets componentType to one of
 * the four TYPE_ strings and may override parentComponentType, which defaults to TYPE_PROFILE.
 * Policy entries hold both a profile and a policy reference, profile entries hold only the
 * profile, and folder and empty entries hold neither.
 */
package com.vmware.vsphere.client.hostprofile.data;

import com.vmware.vim.binding.vim.profile.ApplyProfile;
import com.vmware.vim.binding.vim.profile.Policy;

public class ProfileComponentData {
   public static final String TYPE_PROFILE = "profile";
   public static final String TYPE_POLICY = "policy";
   public static final String TYPE_FOLDER = "folder";
   public static final String TYPE_EMPTY = "empty";


   public String name;
   public String category;
   public ApplyProfile profileRef;
   public Policy policyRef;
   public String componentType;
   /**
    * Only createEmptyComponent and createProfileComponentWithFolderParent change this default to
    * TYPE_FOLDER.
    */
   public String parentComponentType = TYPE_PROFILE;

   /**
    * Empty entries always report a folder parent; for example, createEmptyComponent("cat", "n")
    * yields componentType "empty" and parentComponentType "folder", with both references null.
    */
   public static ProfileComponentData createEmptyComponent(String category, String name) {
      ProfileComponentData component = new ProfileComponentData(category, name);
      component.componentType = TYPE_EMPTY;
      component.parentComponentType = TYPE_FOLDER;

      return component;
   }

   public static ProfileComponentData createPolicyComponent(String category,
                                                             String name,
                                                             ApplyProfile profileRef,
                                                             Policy policyRef) {
      ProfileComponentData component =  new ProfileComponentData(category, name);
      component.componentType = TYPE_POLICY;
      component.profileRef = profileRef;
      component.policyRef = policyRef;

      return component;
   }

   public static ProfileComponentData createFolderComponent(String category,
                                                             String name) {
      ProfileComponentData component =  new ProfileComponentData(category, name);
      component.componentType = TYPE_FOLDER;

      return component;
   }

   public static ProfileComponentData createProfileComponent(String category,
                                                              String name,
                                                              ApplyProfile profile) {
      ProfileComponentData component =  new ProfileComponentData(category, name);
      component.componentType = TYPE_PROFILE;
      component.profileRef = profile;

      return component;
   }

   /**
    * Reuses createProfileComponent, then overrides only the parent type to TYPE_FOLDER, so
    * profileRef and componentType stay as set there.
    */
   public static ProfileComponentData createProfileComponentWithFolderParent(String category,
                                                                              String name,
                                                                              ApplyProfile profile) {
      ProfileComponentData component =  createProfileComponent(category, name, profile);
      component.parentComponentType = TYPE_FOLDER;

      return component;
   }

   /**
    * Private, so the factories are the only way to build an entry; componentType stays null until
    * a factory sets it.
    */
   private ProfileComponentData(String category, String name) {
      this.category = category;
      this.name = name;
   }

}

package com.vmware.vsphere.client.hostprofile.impl;

import com.vmware.vim.binding.vim.profile.ApplyProfile;
import com.vmware.vsphere.client.hostprofile.data.ProfileWrapper;

import java.util.ArrayList;
import java.util.List;

/*
 * Utility class that helps with manipulating the toBeMerged flag of the apply profiles held by
 * ProfileWrapper instances.
 */
public class ProfileWrapperUtil {
   /**
    * Sets the toBeMerged flag of all apply profiles below the root most to be merged apply profiles
    * in the hierarchy rooted at rootProfileWrapper.
    * @param rootProfileWrapper the root profile wrapper node
    * @param select the new value of the toBeMerged flag
    */
   public static void patchHostApplyProfileWrapperToBeMerged(ProfileWrapper rootProfileWrapper, boolean select) {

      if (rootProfileWrapper == null) {
         return;
      }

      // The topmost to-be-merged wrappers are found first, so each subtree below them is updated
      // exactly once.
      List<ProfileWrapper> rootMostToBeMergedProfileWrappers =
            findRootMostToBeMergedProfileWrappers(rootProfileWrapper);

      for (ProfileWrapper profileWrapper : rootMostToBeMergedProfileWrappers) {
         // skipRoot is true, so each found wrapper keeps its own flag and only its descendants
         // receive select.
         setToBeMergedRecursive(profileWrapper, select, true);
      }
   }

   /**
    * Find all the apply profiles that represent the root most to be merged profiles in the hierarchy
    * rooted at rootProfileWrapper.
    * @param rootProfileWrapper the root profile wrapper node
    * @return the toBeMerged profiles that are the root most in the tree rooted at the given rootProfileWrapper.
    * The list may contain more than one element.
    */
   private static List<ProfileWrapper> findRootMostToBeMergedProfileWrappers(ProfileWrapper rootProfileWrapper) {
      List<ProfileWrapper> result = new ArrayList<ProfileWrapper>();
      List<ProfileWrapper> profileWrapperQueue = new ArrayList<ProfileWrapper>();
      profileWrapperQueue.add(rootProfileWrapper);

      // do breadth first traversal to find all apply profiles with toBeMerged flag set to true.
      // Do not descend below a to be merged profile.
      while (profileWrapperQueue.size() > 0) {

         // Removing from the front keeps FIFO order, which gives breadth-first traversal.
         ProfileWrapper head = profileWrapperQueue.remove(0);

         // A null flag counts as not to be merged. Wrappers beneath a match are not queued, so
         // nested to-be-merged wrappers never appear in the result.
         if (head.obj instanceof ApplyProfile && Boolean.TRUE.equals(((ApplyProfile) head.obj).toBeMerged)) {
            result.add(head);
            continue;
         }

         if (head.children != null) {
            profileWrapperQueue.addAll(head.children);
         }
      }

      return result;
   }

   /**
    *
    * @param rootProfileWrapper the root of the hierarchy to be changed
    * @param selected the new value of the toBeMerged flag
    * @param skipRoot  Whether to leave the toBeMerged flag of the root profile wrapper unchanged
    */
   private static void setToBeMergedRecursive(ProfileWrapper rootProfileWrapper, boolean selected, boolean skipRoot) {
      List<ProfileWrapper> profileWrapperQueue = new ArrayList<ProfileWrapper>();
      profileWrapperQueue.add(rootProfileWrapper);

      while (profileWrapperQueue.size() > 0) {

         ProfileWrapper head = profileWrapperQueue.remove(0);
         // Identity comparison: only the exact starting wrapper is skipped.
         if (head != rootProfileWrapper || !skipRoot) {
            // Wrappers whose obj is not an ApplyProfile keep no flag, but their children are still
            // visited.
            if (head.obj instanceof ApplyProfile) {
               ((ApplyProfile) head.obj).toBeMerged = selected;
            }
         }
         if (head.children != null) {
            profileWrapperQueue.addAll(head.children);
         }
      }
   }
}

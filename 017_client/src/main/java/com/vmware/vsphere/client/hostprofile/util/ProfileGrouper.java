/*
 * Regroups a profile wrapper tree by inserting grouping nodes between a category or root node and
 * its children, and can flatten such nodes out again. group walks the current children once and
 * asks the subclass for each child's grouping key. It reuses a grouping node already made for that
 * key or asks the subclass to create one. It then sorts the new child list and hands the wrapper
 * to the subclass's groupChildren hook. Subclasses get their metadata through the protected
 * _metaAdapter field, while ungroup is static and needs no adapter.
 */
package com.vmware.vsphere.client.hostprofile.util;

import com.vmware.vise.util.Pair;
import com.vmware.vsphere.client.hostprofile.data.ProfileWrapper;
import com.vmware.vsphere.client.hostprofile.data.ProfileWrapperComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class ProfileGrouper {

   protected CategoryMetadataAdapter _metaAdapter;
   
   public static ProfileGrouper createCategoryGrouper(CategoryMetadataAdapter metaAdapter) {
      return new CategoryGrouper(metaAdapter);
   }
   
   public static ProfileGrouper createComponentGrouper(CategoryMetadataAdapter metaAdapter) {
      return new ComponentGrouper(metaAdapter);
   }
   
   /**
    * For a later child to join an existing group, this key must equal the key createGrouper
    * returned for that group.
    */
   abstract String getGrouperKey(ProfileWrapper wrapper);
   
   /**
    * Returns a new grouping node with its key, or null to leave the child ungrouped at this level.
    */
   abstract Pair<String, ProfileWrapper> createGrouper(ProfileWrapper wrapper);

   abstract ProfileWrapper groupChildren(ProfileWrapper wrapper);
   
   public static void ungroup(final ProfileWrapper wrapper) {
      if(wrapper == null) return;
      wrapper.children = ungroupInternal(wrapper);   
   }
   
   /**
    * Recursively replaces each category or component node by its descendants, so nested groups
    * collapse to a flat list of the other nodes in their original order.
    */
   private static ArrayList<ProfileWrapper> ungroupInternal(final ProfileWrapper wrapper) {
      ArrayList<ProfileWrapper> result = new ArrayList<ProfileWrapper>();
      for(ProfileWrapper child : wrapper.children){
         if(ProfileWrapper.isCategory(child) || ProfileWrapper.isComponent(child)) {
            result.addAll(ungroupInternal(child));
         } else {
            result.add(child);
         }
      }
      return result;
   }  
   
   public ProfileWrapper group(ProfileWrapper wrapper) {      
      // We can only group categories and root nodes
      if(!ProfileWrapper.isCategory(wrapper) && !ProfileWrapper.isRootNode(wrapper)) {
         return wrapper;
      }
      
      // Works on a copy, since wrapper.children is cleared and refilled below.
      ArrayList<ProfileWrapper> children = extractChildren(wrapper);
      if(children.size() == 0) {
         return wrapper;
      }
      
      Map<String, ProfileWrapper> groupers = new HashMap<String, ProfileWrapper>();
      List<ProfileWrapper> groupedChildren = new ArrayList<ProfileWrapper>();
      
      // Each child joins the grouping node for its key if one exists; otherwise a new node is
      // created, stored under its key and placed at the child's position. Children with keys A, B,
      // A yield two nodes, with A holding the first and third child.
      for(ProfileWrapper child : children) {
         ProfileWrapper matchingGrouper = findMatchingGrouper(groupers, child);
         if(matchingGrouper != null) {
            matchingGrouper.addChild(child);
         } else {
            Pair<String, ProfileWrapper> keyGrouperPair = createGrouper(child);
            if(keyGrouperPair != null) {
               String grouperKey = keyGrouperPair.first;
               ProfileWrapper grouper = keyGrouperPair.second;
               grouper.addChild(child);
               groupedChildren.add(grouper);
               groupers.put(grouperKey, grouper);
            } else {
               groupedChildren.add(child);
            }
         }
      }
      
      // Sort the groups
      Collections.sort(groupedChildren, new ProfileWrapperComparator());
      
      // Place grouped content in the parent
      wrapper.children.clear();
      wrapper.children.addAll(groupedChildren);
      
      // groupChildren runs after the children are replaced, so it sees the grouping nodes; its
      // result is returned and need not be the same object.
      wrapper = groupChildren(wrapper);
      return wrapper;
   }
   
   protected static ArrayList<ProfileWrapper> extractChildren(final ProfileWrapper wrapper) {
      ArrayList<ProfileWrapper> result = new ArrayList<ProfileWrapper>();
      if(wrapper == null || wrapper.children == null) {
         return result;
      }
      for(ProfileWrapper child : wrapper.children) {
         result.add(child);
      }
      return result;
   }
   
   private ProfileWrapper findMatchingGrouper(final Map<String, ProfileWrapper> groupers, final ProfileWrapper targetNode) {
      if(groupers == null || targetNode == null) {
         return null;
      }
      String targetNodeGrouperKey = getGrouperKey(targetNode);
      return groupers.get(targetNodeGrouperKey);
   }
   
}

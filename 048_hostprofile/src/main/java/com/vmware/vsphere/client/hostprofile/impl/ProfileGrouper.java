package com.vmware.vsphere.client.hostprofile.impl;

import com.vmware.vise.util.Pair;
import com.vmware.vsphere.client.hostprofile.data.ProfileWrapper;
import com.vmware.vsphere.client.hostprofile.data.ProfileWrapperComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An abstract class, which defines the approach to group the ProfileNodes
 * It is the base for CategoryGrouper and ComponentGrouper
 *
 */
public abstract class ProfileGrouper {
    protected CategoryMetadataAdapter _metaAdapter;


    public static ProfileGrouper createCategoryGrouper(CategoryMetadataAdapter metaAdapter) {
        return new CategoryGrouper(metaAdapter);
    }

    public static ProfileGrouper createComponentGrouper(CategoryMetadataAdapter metaAdapter) {
        return new ComponentGrouper(metaAdapter);
    }

    /**
     * Retrieves the key, used to group the ProfileNode
     * @param wrapper ProfileWrapper node to get the grouping key for
     * @return grouping key for the ProfileWrapper node
     */
    abstract String getGrouperKey(ProfileWrapper wrapper);

    /**
     * Creates new grouper, based on the ProfileWrapper node
     * @param wrapper ProfileWrapper copy of which to "create" new grouper
     * @return Pair instance, where the first property is the key of grouper
     * and the second property is the grouper itself
     */
    abstract Pair<String, ProfileWrapper> createGrouper(ProfileWrapper wrapper);

    /**
     * Recursively group the children ProfileNodes if it is necessary based on
     * the strategy defined for the grouping.
     * @param wrapper ProfileWrapper to group the children
     * @return ProfileWrapper where all children nodes which are candidates
     * to become grouper are in a real parent-child relation
     */
    abstract ProfileWrapper groupChildren(ProfileWrapper wrapper);

    /**
     * Removes the category and component nodes below the ProfileWrapper,
     * replacing its children with the nodes they contained
     * @param wrapper ProfileWrapper to ungroup
     */
    public static void ungroup(ProfileWrapper wrapper) {
        if (wrapper == null) {
            return;
        }
        // The children list is replaced with a new flat list. Nested category and component nodes
        // are expanded depth-first in their existing order.
        wrapper.children = ungroupInternal(wrapper);
    }
    private static ArrayList<ProfileWrapper> ungroupInternal(ProfileWrapper wrapper) {
        ArrayList<ProfileWrapper> result = new ArrayList<ProfileWrapper>();

        // The wrapper and every category or component child must have non-null children.
        for (ProfileWrapper child : wrapper.children) {
            if (ProfileWrapper.isCategory(child) || ProfileWrapper.isComponent(child)) {
                result.addAll(ungroupInternal(child));
            } else {
                result.add(child);
            }
        }

        return result;
    }

    /**
     * Group ProfileWrapper children based on the logic, defined in the overriding method
     * @param wrapper ProfileWrapper containing all children nodes, which comply the grouping policy
     * @return ProfileWrapper object filled with created and grouped childrens
     */
    public ProfileWrapper group(ProfileWrapper wrapper) {
        // Only category and root nodes are grouped
        if (!(ProfileWrapper.isCategory(wrapper) ||
              ProfileWrapper.isRootNode(wrapper))) {
            // Any node that is neither a category nor the root is returned unchanged.
            return wrapper;
        }

        // The copy comes back empty when children is null, so the early return protects the clear
        // below.
        ArrayList<ProfileWrapper> children = extractChildren(wrapper);
        if (children.size() == 0) {
            return wrapper;
        }

        // Iterate over children and group them
        Map<String, ProfileWrapper> groupers = new HashMap<String, ProfileWrapper>();
        List<ProfileWrapper> groupedChildren = new ArrayList<ProfileWrapper>();

        for (ProfileWrapper child : children) {
            // Add child to an already created grouper with the same key
            ProfileWrapper matchingGrouper = findMatchingGrouper(groupers, child);
            if (matchingGrouper != null) {
                matchingGrouper.addChild(child);
                continue;
            }

            // No matching grouper has been found, create new grouper from child
            Pair<String, ProfileWrapper> keyGrouperPair = createGrouper(child);
            // When no grouper can be made, the child stays at this level ungrouped.
            if (keyGrouperPair != null) {
                String grouperKey = (String)keyGrouperPair.first;
                ProfileWrapper grouper = (ProfileWrapper)keyGrouperPair.second;
                grouper.addChild(child);

                // Add grouper to groupedChildren and groupers lists
                groupedChildren.add(grouper);
                groupers.put(grouperKey, grouper);
            } else {
                // If grouper could not be created, add ProfileWrapper to groupedChildren list
                groupedChildren.add(child);
            }
        }

        // Set children by sorting them in ascending order
        Collections.sort(groupedChildren, new ProfileWrapperComparator());
        // The same list instance is kept and refilled.
        wrapper.children.clear();
        wrapper.children.addAll(groupedChildren);

        // Initiate recursive children grouping
        wrapper = groupChildren(wrapper);

        return wrapper;
    }

    /**
     * Retrieves collection of children from ProfileWrapper
     * @param wrapper ProfileWrapper
     * @return ArrayList of ProfileWrapper objects retrieved from wrapper
     */
    protected static ArrayList<ProfileWrapper> extractChildren(ProfileWrapper wrapper) {
        ArrayList<ProfileWrapper> result = new ArrayList<ProfileWrapper>();

        if (wrapper == null ||
                wrapper.children == null ) {
            return result;
        }

        for (ProfileWrapper child : wrapper.children) {
            result.add(child);
        }

        return result;
    }

    /**
     * Returns proper grouper for target node in the collection
     * @param groupers Map of groupers with created groupers
     * @param targetNode ProfileWrapper for which to find the grouper
     * @return found grouper or null if no grouper has been found
     */
    private ProfileWrapper findMatchingGrouper(
            Map<String, ProfileWrapper> groupers, ProfileWrapper targetNode) {
        if (groupers == null ||
                targetNode == null) {
            return null;
        }
        String targetNodeGrouperKey = getGrouperKey(targetNode);

        return groupers.get(targetNodeGrouperKey);
    }
}

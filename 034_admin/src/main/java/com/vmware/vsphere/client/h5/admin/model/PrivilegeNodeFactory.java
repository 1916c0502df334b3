/*
 * Builds a forest of privilege nodes from the systemPrivileges property of a query result's first
 * item. It first copies the label properties, stripping one prefix from keys and dropping entries
 * whose value names that class. Each privilege is then filed under a group node keyed by its group
 * string. Each group node is then either kept as a root or attached to a parent group taken from
 * the first part of a two-part dotted id. Roots come back ordered by id, and children are ordered
 * by label.
 */
package com.vmware.vsphere.client.h5.admin.model;

import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.data.query.util.ResultUtil;
import com.vmware.vise.vim.security.data.PrivilegeData;
import com.vmware.vise.vim.security.data.PrivilegeInfo;

import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Pattern;

import org.apache.commons.lang.Validate;

/**
 * Converts queried system privileges into a tree of privilege groups
 */
public class PrivilegeNodeFactory {

   private static final String SYSTEM_GROUP = "System";
   private static final String INVENTORY_SERVICE = "InventoryService";

   private static final String VUM_CLASS = "com.vmware.vcIntegrity";
   private static final String VUM_CLASS_PREFIX = "com.vmware.vcIntegrity.";
   private static final String VUM_GROUP_SUFFIX = ".com.vmware.vcIntegrity";

   private static final String VSAN_GROUP = "Vsan.DataProtection.Management";

   /**
    * Orders siblings by label; a TreeSet treats two nodes with equal labels as the same node and
    * keeps only the first one added.
    */
   private class PrivilegeNodeComparator implements Comparator<PrivilegeNode> {
      @Override
      public int compare(PrivilegeNode o1, PrivilegeNode o2) {
         return o1.label.compareTo(o2.label);
      }
   }

   public Collection<PrivilegeNode> fromResultSet(ResultSet resultSet) {
      // Keyed and sorted by node id; putting the same id again replaces the entry, which is how a
      // parent gets stored more than once without duplicates.
      Map<String, PrivilegeNode> result = new TreeMap<String, PrivilegeNode>();

      // No items gives an empty collection, as does a missing or null property below.
      if (resultSet.items.length > 0) {
         Map<String, PrivilegeNode> groupIdPrivilegeNodeMap = new HashMap<String, PrivilegeNode>();

         // Only the first item is read; any further items are ignored.
         ResultItem rsItem = resultSet.items[0];
         PropertyValue systemPrivileges =
               ResultUtil.getPropertyValue(rsItem, "systemPrivileges");
         if (systemPrivileges == null || systemPrivileges.value == null) {
            return result.values();
         }

         PrivilegeInfo systemPrivilegesInfo =
               (PrivilegeInfo) systemPrivileges.value;
         PrivilegeData[] privilegesData =
               systemPrivilegesInfo.privilegeData;

         Map<String, String> originalPrivilegeProperties = systemPrivilegesInfo.properties;
         Map<String, String> privilegePropertiesMap = new HashMap<String, String>();


         // For example, a key "privilege.com.vmware.vcIntegrity.X.label" is stored as
         // "privilege.X.label", so it matches the names after the same prefix is stripped below;
         // replace removes every occurrence of the prefix.
         for (String key : originalPrivilegeProperties.keySet()) {
            String tempKey = key;
            if (key.contains(VUM_CLASS_PREFIX)) {
               tempKey = key.replace(VUM_CLASS_PREFIX, "");
            }

            // The value is checked under the original key, and any value containing the class
            // string is dropped whatever its key.
            if (!originalPrivilegeProperties.get(key).contains(VUM_CLASS)) {
               privilegePropertiesMap.put(tempKey, originalPrivilegeProperties.get(key));
            }
         }
         // build the hierarchical groups tree
         for (PrivilegeData data : privilegesData) {
            // Privileges in the System group are left out of the tree entirely.
            if (data.group.equals(SYSTEM_GROUP)) {
               continue;
            }

            // This changes the PrivilegeData objects inside the passed result set: group
            // "G.com.vmware.vcIntegrity" becomes "G" and name "com.vmware.vcIntegrity.N" becomes
            // "N".
            if (data.group.contains(VUM_CLASS)) {
               data.group = data.group.replace(VUM_GROUP_SUFFIX, "");
               data.name = data.name.replace(VUM_CLASS_PREFIX, "");
            }

            // The first privilege seen for a group creates its node; if that privilege's id is the
            // Vsan group, the node takes that id instead of the group string.
            if (!groupIdPrivilegeNodeMap.containsKey(data.group)) {
               groupIdPrivilegeNodeMap.put(
                     data.group,
                     createGroupPrivilegeNode(VSAN_GROUP.equals(data.id) ? data.id : data.group, privilegePropertiesMap));

            }
            // The Vsan group privilege is represented only by its group node, so it is not added
            // again as a leaf.
            if (!VSAN_GROUP.equals(data.id)) {
               groupIdPrivilegeNodeMap
                     .get(data.group).childNodes
                     .add(createNewPrivilegeNode(data, privilegePropertiesMap));
            }

         }

         // attach each group node to its parent group, or keep it as a root
         for (PrivilegeNode groupPrivilegeNode : groupIdPrivilegeNodeMap
               .values()) {
            // Group nodes with no parent part, such as one-part ids or ids of three or more parts,
            // become roots.
            if (groupPrivilegeNode.group == null) {
               result.put(groupPrivilegeNode.id, groupPrivilegeNode);
            } else {
               // The parent is looked up first among the queried groups and then among nodes
               // already placed in the result; only when both fail is a new parent built.
               PrivilegeNode parentGroup = groupIdPrivilegeNodeMap
                     .get(groupPrivilegeNode.group);
               if (parentGroup == null) {
                  parentGroup = result.get(groupPrivilegeNode.group);

                  if (parentGroup == null) {
                     // An InventoryService child with no existing parent stays a root instead of
                     // getting a new parent node.
                     if (groupPrivilegeNode.group.equals(INVENTORY_SERVICE)) {
                        result.put(
                              groupPrivilegeNode.id, groupPrivilegeNode);
                        continue;
                     } else {
                        parentGroup = createGroupPrivilegeNode(
                              groupPrivilegeNode.group, privilegePropertiesMap);
                     }
                  }
               }
               parentGroup.childNodes.add(groupPrivilegeNode);
               result.put(parentGroup.id, parentGroup);
            }
         }
      }
      return result.values();
   }

   /**
    * Validate.notNull throws IllegalArgumentException for a null id. The parent is the first
    * dotted part only for ids with exactly two parts ("A.B" gives "A", while "A" and "A.B.C" give
    * none), or for the Vsan group, which always gets its first part.
    */
   private PrivilegeNode createGroupPrivilegeNode(String groupId, Map<String, String> privilegePropertyMap) {
      Validate.notNull(groupId);
      String[] groupParts = groupId.split(Pattern.quote("."));
      PrivilegeNode node = new PrivilegeNode();
      node.id = groupId;
      node.label = getLabel(groupId, privilegePropertyMap);
      node.group = groupParts.length == 2 || (VSAN_GROUP.equals(groupId) && groupParts.length > 0) ?
            groupParts[0] : null;
      node.childNodes = new TreeSet<PrivilegeNode>(new PrivilegeNodeComparator());
      return node;
   }

   /**
    * Leaf node that copies id, name and group from the privilege data; its label is looked up by
    * the name, which may already have had the prefix stripped.
    */
   private PrivilegeNode createNewPrivilegeNode(PrivilegeData pInfo, Map<String, String> privilegePropertyMap) {
      PrivilegeNode result = new PrivilegeNode();
      result.id = pInfo.id;
      result.name = pInfo.name;
      result.label = getLabel(pInfo.name, privilegePropertyMap);
      result.group = pInfo.group;
      result.childNodes = new TreeSet<PrivilegeNode>(new PrivilegeNodeComparator());
      return result;
   }

   /**
    * For name "A.B" this looks up "privilege.A.B.label"; the Vsan group uses its ".summary" key
    * instead, and either case falls back to the name itself when the key is absent.
    */
   private String getLabel(String name, Map<String, String> privilegePropertyMap) {
      String label = VSAN_GROUP.equals(name) ? privilegePropertyMap.get(String.format("privilege.%s.summary", name))
            : privilegePropertyMap.get(String.format("privilege.%s.label", name));
      return label != null ? label : name;
   }
}

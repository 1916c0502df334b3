package com.vmware.vsphere.client.mixed;

import com.vmware.vim.binding.vim.ManagedEntity;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.PropertySpec;
import com.vmware.vise.data.ResourceSpec;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.ObjectIdentityConstraint;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.QueryUtil;
import com.vmware.vise.data.query.RelationalConstraint;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;

import java.util.HashSet;
import java.util.Set;

public class NameUtil {

   /**
    * Checks whether there are existing entities with the same name as the suggested entity-name which
    * are contained in the given parent.
    * If such exist, we append (incrementally, starting from 1) numbers until a unique name is produced.
    * 
    * @param parent
    *           parent moref
    * @param defaultName
    *           suggested name for a new entity that is to be contained in the parent
    * @return a unique name for the entity that is to be contained into the parent.
    */
   public static String getUniqueName(ManagedObjectReference parent, String defaultName, DataService dataService)
         throws Exception {

      // All existing child names are fetched once, so the loop below makes no further queries.
      Set<String> childNames = getChildrenNames(parent, dataService);

      // The suggested name is tried first without a suffix; with no clashing child it is returned
      // unchanged.
      String newName = defaultName;
      Boolean isUnique = false;
      int index = 1;
      while (!isUnique) {
         isUnique = true;
         // Loop until we find a unique name
         if (childNames.contains(newName)) {
            // Name exists. Need another one.
            newName = defaultName + " " + index;
            // Suffixes count up from 1 and are not reused. With children "VM" and "VM 1", the
            // default "VM" yields "VM 2".
            ++index;
            isUnique = false;
         }
      }
      return newName;
   }

   /**
    * Returns an empty set when the query gives no result set or no items, so getUniqueName then
    * keeps the default name.
    */
   public static Set<String> getChildrenNames(ManagedObjectReference parent, DataService dataService)
         throws Exception {
      QuerySpec query = getChildrenQuerySpec(parent);
      ResultSet resultSet = QueryUtil.getData(dataService, query);
      Set<String> childNames = new HashSet<String>();
      if (resultSet == null) {
         return childNames;
      }
      ResultItem[] items = resultSet.items;
      if (items == null || items.length == 0) {
         return childNames;
      }
      for (ResultItem item : items) {
         // Items without properties are skipped rather than failing the whole lookup.
         if (item == null || item.properties == null || item.properties.length <= 0) {
            continue;
         }
         // Only the first property is read because the query asks for "name" alone.
         String name = (String) (item.properties[0].value);
         childNames.add(name);
      }
      return childNames;
   }

   private static QuerySpec getChildrenQuerySpec(ManagedObjectReference parent) {
      QuerySpec query = new QuerySpec();

      // Target in ObjectIdentityConstraint specifies the parent.
      ObjectIdentityConstraint oc = new ObjectIdentityConstraint();
      oc.target = parent;

      // RelatedObject specifies the relation towards direct children.
      RelationalConstraint rc = new RelationalConstraint();
      // Children are matched by their "parent" relation to the given object, so only direct
      // children are returned.
      rc.relation = "parent";

      // The children are managed entities of any kind.
      rc.targetType = ManagedEntity.class.getSimpleName();

      // The desired objects in the result set must have parent towards oc.target
      rc.constraintOnRelatedObject = oc;

      ResourceSpec resourceSpec = new ResourceSpec();
      PropertySpec propSpec = new PropertySpec();
      // We only want to retrieve object names.
      propSpec.propertyNames = new String[] { "name" };
      resourceSpec.propertySpecs = new PropertySpec[] { propSpec};
      resourceSpec.constraint = rc;
      query.resourceSpec = resourceSpec;

      return query;
   }
}

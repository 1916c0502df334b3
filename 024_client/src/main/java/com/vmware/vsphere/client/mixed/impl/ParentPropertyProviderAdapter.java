/*
 * Serves a Datacenter's parentName and parentPrimaryIconId by reading the parent's own name and
 * primaryIconId. For a request, it reads each object's parent through the data service and groups
 * children by parent. It then queries the parents once for the real property names mapped from the
 * aliases. Finally, it copies each parent's values onto every child under the alias names. Errors
 * are caught in getProperties and returned as the result set's error instead of being thrown. Two
 * mapping methods convert between alias and real names and leave other names unchanged.
 */
package com.vmware.vsphere.client.mixed.impl;

import com.vmware.vim.binding.vim.Datacenter;
import com.vmware.vise.data.Constraint;
import com.vmware.vise.data.PropertySpec;
import com.vmware.vise.data.query.Conjoiner;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.DataServiceExtensionRegistry;
import com.vmware.vise.data.query.PropertyProviderAdapter;
import com.vmware.vise.data.query.PropertyRequestSpec;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.QueryUtil;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.data.query.TypeInfo;
import com.vmware.vise.util.ArrayUtil;
import com.vmware.vise.util.ValidationUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Adapter class for aliasing parent properties of some objects - in particular it exposes
 * the name and primary icon of a vim.Datacenter's parent as properties of the datacenter.
 */
public class ParentPropertyProviderAdapter implements PropertyProviderAdapter {
   
   private static final Log _logger = LogFactory.getLog(ParentPropertyProviderAdapter.class);
   /**
    * The relationship followed from a child to its parent.
    */
   private static final String PARENT_RELATIONSHIP="parent";
   /**
    * The two alias names exposed on the child; the next two names are the real properties read
    * from the parent.
    */
   private static final String PARENT_NAME_PROPERTY="parentName";
   private static final String PRIMARY_ICON_FOR_PARENT_PROPERTY="parentPrimaryIconId";
   private static final String MANAGED_OBJECT_NAME_PROPERTY="name";
   private static final String MANAGED_OBJECT_PRIMARY_ICON_PROPERTY="primaryIconId";
   
   private final DataService _dataService;

   
   public ParentPropertyProviderAdapter(DataServiceExtensionRegistry dataServiceExtensionRegistry, DataService dataService) {
      // The constructor registers this adapter with the registry for the type information built
      // below.
      dataServiceExtensionRegistry.registerDataAdapter(this, getProvidedTypeInfos());
      this._dataService = dataService;
   }

   private TypeInfo[] getProvidedTypeInfos() {
      // The type name is the simple class name "Datacenter", and only the two alias properties are
      // declared for it.
      TypeInfo info = new TypeInfo();
      info.type = Datacenter.class.getSimpleName();
      info.properties = new String[] {PARENT_NAME_PROPERTY, PRIMARY_ICON_FOR_PARENT_PROPERTY};
      return new TypeInfo[] { info };
   }
   
   @Override
   public ResultSet getProperties(final PropertyRequestSpec request) {
      final ResultSet results = new ResultSet();
      try {
         // A null request, or one with no objects or no property specs, throws here and so ends up
         // as the returned error.
         ValidationUtil.paramsNotNull(new Object [] { request });
         final Object[] objects = request.objects;
         final PropertySpec[] props = request.properties;
         if (ArrayUtil.isNullOrEmpty(objects) || ArrayUtil.isNullOrEmpty(props)) {
            throw new IllegalArgumentException(
                  "Request should contain at least one object and at least one property!");
         }
         
         final List<ResultItem> resolvedProperties = getAliasedProperties(objects, props);
         results.items = (ResultItem[]) ArrayUtil.toArray(resolvedProperties, ResultItem.class);
      }  catch (Exception ex) {
         // On any exception the error is logged and stored on the result set, and items stays
         // unset.
         _logger.error(ex);
         results.error = ex;
      }
      return results;
   }

   private final List<ResultItem> getAliasedProperties(final Object [] objects, final PropertySpec[] props)
         throws Exception{
      
      // One parent lookup covers all requested objects.
      final PropertyValue[] queryResults = QueryUtil.getProperty(_dataService, objects, PARENT_RELATIONSHIP);
      final Map<Object, Set<Object>> parentsToChildren = mapChildrenToParent(queryResults);
      // Grouping means each parent is queried once even when it is shared. For example,
      // Datacenters d1 and d2 under folder f give {f: {d1, d2}}, one query for f, and two child
      // result items.
      final Object[] parentMorefs = parentsToChildren.keySet().toArray();

      final ResultSet parentData = getParentProps(parentMorefs, props);
      final List<ResultItem> children = new ArrayList<ResultItem>();
      if (parentData != null && !ArrayUtil.isNullOrEmpty(parentData.items)) {
         for (ResultItem parentResultItem : parentData.items) {
            // A parent item with no resource object is skipped with a warning, so its children get
            // no result item.
            if (parentResultItem == null || parentResultItem.resourceObject == null) {
               _logger.warn("Data for some parent properties may not be retrieved!");
            } else {
               // The lookup relies on the resource object returned for a parent being equal to the
               // parent value stored during grouping.
               final Set<Object> parentChildren = parentsToChildren.get(parentResultItem.resourceObject);
               
               for (Object child : parentChildren) {
                  final ResultItem childResultItem = new ResultItem();
                  childResultItem.resourceObject = child;
                  // Each child gets its own PropertyValue objects, naming that child as resource
                  // and carrying the parent's values.
                  childResultItem.properties = createChildPropValues(parentResultItem.properties, child);               
                  children.add(childResultItem);
               }
            }
            
         }
      }
      return children;
         
   }
   
   private final static Map<Object, Set<Object>> mapChildrenToParent(final PropertyValue[] parentValues) {
      // Entries with a null value or resource object are skipped with a warning, so children
      // without a resolved parent get no result.
      final Map<Object, Set<Object>> result = new HashMap<Object, Set<Object>>(parentValues.length);
      for (final PropertyValue parentValue : parentValues) {
         if (parentValue == null || 
            parentValue.resourceObject == null || parentValue.value == null) {           
            _logger.warn("Some parent objects may not be retrieved!");
         } else {          
            
            final Object parent = parentValue.value;
            final Object child = parentValue.resourceObject;
                                
            Set<Object> children;
            if (!result.containsKey(parent)) {
               children = new HashSet<Object>();
               result.put(parent,children);
            } else {
               children = result.get(parent);
            }           
            children.add(child);
         }
      }
      return result;
   }

   
   private final ResultSet getParentProps(final Object [] objects, final PropertySpec[] props)
         throws Exception{      
      // Alias names are turned into real names, and the set removes duplicates. Requesting both
      // "parentName" and "name" fetches "name" only once. Names that are not aliases pass through
      // unchanged.
      final Set<String> propNames = new HashSet<String>();
      for (PropertySpec spec : props) {
         for (String prop : spec.propertyNames) {
            propNames.add(findPropertyForAlias(prop));
         }                  
      }
      
      String[] propertiesToRetrieve = (String []) ArrayUtil.toArray(new ArrayList<String>(propNames),
            String.class);

      // One identity constraint is built per parent, and OR combines them so a single query
      // returns data for all parents.
      Constraint []  objectsConstraints = new Constraint[objects.length];
      for (int i = 0 ; i < objects.length; i++) {
         final Constraint objectConstraint = QueryUtil.createObjectIdentityConstraint(objects[i]);
         objectsConstraints[i] = objectConstraint;
      }
      final Constraint objectsConstraint = QueryUtil.combineIntoSingleConstraint(objectsConstraints, Conjoiner.OR);
      final QuerySpec query = QueryUtil.buildQuerySpec(objectsConstraint, propertiesToRetrieve);
      
      return QueryUtil.getData(_dataService, query);      
   }
   
   private final static PropertyValue[] createChildPropValues(PropertyValue[] parentValues, Object child) {
      // Values are copied one for one and in order, with names turned back into aliases. A fetched
      // "name" is therefore always reported as "parentName", even when "name" itself was
      // requested.
      final PropertyValue[] childValues = new PropertyValue[parentValues.length];
      for (int i = 0; i < parentValues.length; i++) {
         final PropertyValue parentValue = parentValues[i];
         final PropertyValue childValue = new PropertyValue();
         childValue.resourceObject = child;
         childValue.propertyName = findAliasForProperty(parentValue.propertyName);
         childValue.value = parentValue.value;
         childValues[i] = childValue;
      }      
      return childValues;
   }

   private final static String findAliasForProperty(String propName) {
      // Real property name to alias; the inverse of findPropertyForAlias for the two mapped names.
      if (MANAGED_OBJECT_NAME_PROPERTY.equals(propName)) {
         return PARENT_NAME_PROPERTY;
      } else if (MANAGED_OBJECT_PRIMARY_ICON_PROPERTY.equals(propName)) {
         return PRIMARY_ICON_FOR_PARENT_PROPERTY;
      }
      return propName;
   }
   
   private final static String findPropertyForAlias(String propName) {
      // Alias to real property name; any other name is queried on the parent under its own name.
      if (PARENT_NAME_PROPERTY.equals(propName)) {
         return MANAGED_OBJECT_NAME_PROPERTY;
      } else if (PRIMARY_ICON_FOR_PARENT_PROPERTY.equals(propName)) {
         return MANAGED_OBJECT_PRIMARY_ICON_PROPERTY;
      }
      return propName;
   }
}

// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vmodl.query;

import com.vmware.vim.binding.vmodl.DynamicData;
import com.vmware.vim.binding.vmodl.DynamicProperty;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.MethodFault;
import com.vmware.vim.binding.vmodl.TypeName;
import com.vmware.vim.vmomi.core.Future;

/**
 * Reads properties of many objects at once: the objects are given by object specs (a start object and
 * the traversal specs to follow from it), the properties by property specs (per type, all or a path set).
 */
public interface PropertyCollector extends ManagedObject {

   ManagedObjectReference createPropertyCollector();

   ManagedObjectReference createFilter(FilterSpec spec, boolean partialUpdates);

   ManagedObjectReference[] getFilter();

   void retrievePropertiesEx(FilterSpec[] specSet, RetrieveOptions options, Future<RetrieveResult> result);

   void continueRetrievePropertiesEx(String token, Future<RetrieveResult> result);

   UpdateSet waitForUpdatesEx(String version, WaitOptions options);

   /** The filter a collector holds (a managed object). */
   interface Filter extends ManagedObject {
   }

   class Change extends DynamicData {
      private static final long serialVersionUID = 1L;

      public enum Op {
         add, remove, assign, indirectRemove
      }

      public String name;
      public Op op;
      public Object val;

      public String getName() {
         return name;
      }

      public Op getOp() {
         return op;
      }

      public Object getVal() {
         return val;
      }
   }

   class FilterSpec extends DynamicData {
      private static final long serialVersionUID = 1L;

      public PropertySpec[] propSet;
      public ObjectSpec[] objectSet;

      public void setPropSet(PropertySpec[] propSet) {
         this.propSet = propSet;
      }

      public void setObjectSet(ObjectSpec[] objectSet) {
         this.objectSet = objectSet;
      }
   }

   class FilterUpdate extends DynamicData {
      private static final long serialVersionUID = 1L;

      public ManagedObjectReference filter;
      public ObjectUpdate[] objectSet;
      public MissingObject[] missingSet;

      public ObjectUpdate[] getObjectSet() {
         return objectSet;
      }
   }

   class MissingObject extends DynamicData {
      private static final long serialVersionUID = 1L;

      public ManagedObjectReference obj;
   }

   class MissingProperty extends DynamicData {
      private static final long serialVersionUID = 1L;

      public String path;
      public MethodFault fault;

      public MethodFault getFault() {
         return fault;
      }
   }

   class ObjectContent extends DynamicData {
      private static final long serialVersionUID = 1L;

      public ManagedObjectReference obj;
      public DynamicProperty[] propSet;
      public MissingProperty[] missingSet;

      public ManagedObjectReference getObj() {
         return obj;
      }

      public DynamicProperty[] getPropSet() {
         return propSet;
      }

      public MissingProperty[] getMissingSet() {
         return missingSet;
      }
   }

   class ObjectSpec extends DynamicData {
      private static final long serialVersionUID = 1L;

      public ManagedObjectReference obj;
      public Boolean skip;
      public SelectionSpec[] selectSet;

      public void setObj(ManagedObjectReference obj) {
         this.obj = obj;
      }

      public void setSkip(Boolean skip) {
         this.skip = skip;
      }

      public void setSelectSet(SelectionSpec[] selectSet) {
         this.selectSet = selectSet;
      }
   }

   class ObjectUpdate extends DynamicData {
      private static final long serialVersionUID = 1L;

      public enum Kind {
         enter, leave, modify;
      }

      public Kind kind;
      public ManagedObjectReference obj;
      public Change[] changeSet;
      public MissingProperty[] missingSet;

      public Kind getKind() {
         return kind;
      }

      public ManagedObjectReference getObj() {
         return obj;
      }

      public Change[] getChangeSet() {
         return changeSet;
      }
   }

   class PropertySpec extends DynamicData {
      private static final long serialVersionUID = 1L;

      public TypeName type;
      public Boolean all;
      public String[] pathSet;

      public void setType(TypeName type) {
         this.type = type;
      }

      public void setAll(Boolean all) {
         this.all = all;
      }

      public void setPathSet(String[] pathSet) {
         this.pathSet = pathSet;
      }
   }

   class RetrieveOptions extends DynamicData {
      private static final long serialVersionUID = 1L;

      public Integer maxObjects;
   }

   class RetrieveResult extends DynamicData {
      private static final long serialVersionUID = 1L;

      public String token;
      public ObjectContent[] objects;

      public RetrieveResult() {
      }

      public RetrieveResult(String token, ObjectContent[] objects) {
         this.token = token;
         this.objects = objects;
      }

      public String getToken() {
         return token;
      }

      public ObjectContent[] getObjects() {
         return objects;
      }
   }

   class SelectionSpec extends DynamicData {
      private static final long serialVersionUID = 1L;

      public String name;

      public SelectionSpec() {
      }

      public SelectionSpec(String name) {
         this.name = name;
      }

      public String getName() {
         return name;
      }

      public void setName(String name) {
         this.name = name;
      }
   }

   class TraversalSpec extends SelectionSpec {
      private static final long serialVersionUID = 1L;

      public TypeName type;
      public String path;
      public Boolean skip;
      public SelectionSpec[] selectSet;

      public TraversalSpec() {
      }

      public TraversalSpec(String name, TypeName type, String path, Boolean skip, SelectionSpec[] selectSet) {
         super(name);
         this.type = type;
         this.path = path;
         this.skip = skip;
         this.selectSet = selectSet;
      }

      public void setType(TypeName type) {
         this.type = type;
      }

      public void setPath(String path) {
         this.path = path;
      }

      public void setSkip(Boolean skip) {
         this.skip = skip;
      }

      public void setSelectSet(SelectionSpec[] selectSet) {
         this.selectSet = selectSet;
      }
   }

   /**
    * Lacks the API update set's truncated flag, which marks an update set cut short by
    * maxObjectUpdates.
    */
   class UpdateSet extends DynamicData {
      private static final long serialVersionUID = 1L;

      public String version;
      public FilterUpdate[] filterSet;

      public String getVersion() {
         return version;
      }

      public FilterUpdate[] getFilterSet() {
         return filterSet;
      }
   }

   class WaitOptions extends DynamicData {
      private static final long serialVersionUID = 1L;

      public Integer maxWaitSeconds;
      public Integer maxObjectUpdates;

      public void setMaxWaitSeconds(Integer maxWaitSeconds) {
         this.maxWaitSeconds = maxWaitSeconds;
      }

      public void setMaxObjectUpdates(Integer maxObjectUpdates) {
         this.maxObjectUpdates = maxObjectUpdates;
      }
   }
}

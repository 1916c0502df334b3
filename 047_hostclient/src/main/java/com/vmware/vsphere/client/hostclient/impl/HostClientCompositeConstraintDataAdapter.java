/*
 * Resolves a composite constraint tree by turning each leaf into a result set and merging the sets
 * with each composite's conjoiner. Identity constraints become a single item built locally, and
 * relational constraints are sent to the data service. Plain and property constraints on VM,
 * datastore and network types fetch every object of the type under one root folder, and property
 * constraints then filter those objects in memory. A pre-pass first walks the tree and records,
 * per target type, which property names the property constraints compare, so the folder queries
 * fetch those properties. A ProcessingCache created for each query holds these names and the
 * folder results, so leaves of the same type share one call. The merged objects are either
 * returned directly or turned into an OR of identity constraints for a second query that fetches
 * the requested properties.
 */
package com.vmware.vsphere.client.hostclient.impl;

import com.vmware.vim.binding.vim.Datastore;
import com.vmware.vim.binding.vim.ManagedEntity;
import com.vmware.vim.binding.vim.Network;
import com.vmware.vim.binding.vim.OpaqueNetwork;
import com.vmware.vim.binding.vim.VirtualApp;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.dvs.DistributedVirtualPortgroup;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.Constraint;
import com.vmware.vise.data.PropertySpec;
import com.vmware.vise.data.ResourceSpec;
import com.vmware.vise.data.query.Comparator;
import com.vmware.vise.data.query.CompositeConstraint;
import com.vmware.vise.data.query.Conjoiner;
import com.vmware.vise.data.query.DataProviderAdapter;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.FacetInfo;
import com.vmware.vise.data.query.ObjectIdentityConstraint;
import com.vmware.vise.data.query.PropertyConstraint;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.QueryUtil;
import com.vmware.vise.data.query.RelationalConstraint;
import com.vmware.vise.data.query.RequestSpec;
import com.vmware.vise.data.query.Response;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.data.query.ResultSpec;
import com.vmware.vise.data.query.type;
import com.vmware.vise.util.ArrayUtil;
import com.vmware.vise.util.StringUtil;
import com.vmware.vsphere.client.hostclient.merger.ResultsMerger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The Composite Constraint Data Adapter is responsible for processing Composite
 * Constraints and fetching all the appropriate results.
 *
 * Each nested constraint is resolved into its own set of results, and these
 * sets are merged according to the conjoiner (OR or AND). If property specs
 * are requested, the properties of the resolved objects are then fetched with
 * a separate query.
 */

@type("VirtualMachine,Datastore,Network,DistributedVirtualPortgroup,OpaqueNetwork,AnyNetwork,HostSystem")
public class HostClientCompositeConstraintDataAdapter extends HostClientDataAdapterBase
   implements DataProviderAdapter
{

   private static final Log _logger = LogFactory.getLog(HostClientCompositeConstraintDataAdapter.class);


   /**
    * Target type accepted alongside the concrete network types; it is routed to the network folder
    * like them but gets its own cache entry.
    */
   private static final String ANY_NETWORK_TYPE             = "AnyNetwork";
   /**
    * Appended to a target type to form the cache key for "all objects of this type", e.g.
    * "Datastore" becomes "Datastore.all"; the key also ends the generated query names.
    */
   private static final String ALL_OBJECTS_SUFFIX           = ".all";
   /**
    * Relation followed from a root folder to the objects it holds; see createConstraintForFolder.
    */
   private static final String CHILD_ENTITY_RELATION        = "childEntity";

   /**
    * State for a single processQuery call: getProcessingCache creates a new instance each time, so
    * nothing is kept between queries.
    */
   private static class ProcessingCache
   {
      /**
       * Target type to the property names that property constraints on that type compare; filled
       * by the pre-pass and read when folder queries are built.
       */
      private Map<String, Set<String>> _propertiesPerType = new HashMap<String, Set<String>>();
      /**
       * Folder query results keyed by target type plus ".all"; filled by the
       * getSimpleConstraintResultFor* methods and reused by later leaves of the same type.
       */
      public Map<String, ResultSet> resultSets = new HashMap<String, ResultSet>();

      /**
       * Creates and stores an empty set on first access, so callers can add to the returned set
       * and the additions persist; reading a type that no property constraint named yields an
       * empty set.
       */
      public Set<String> getPropertiesPerType(String type) {
         Set<String> properties = _propertiesPerType.get(type);
         if (properties == null) {
            properties = new HashSet<String>();
            _propertiesPerType.put(type, properties);
         }
         return properties;
      }
   }

   public HostClientCompositeConstraintDataAdapter(DataService dataService)
   {
      super(dataService);

      _logger.info("instantiated!");
   }

   /**
    * Processes a query, creates a result set based on the request query.
    * If the query is not supported or nothing matches, a null ResultSet is returned.
    *
    * Composite constraints made up only of OR-joined object identity
    * constraints are skipped. If no properties are requested, the resolved
    * objects are returned as they are.
    *
    * @param querySpec the QuerySpec relevant to the query.
    *
    * @return the ResultSet corresponding to the request.
    */
   @Override
   protected ResultSet processQuery(QuerySpec querySpec) {
      ResourceSpec resourceSpec = querySpec.resourceSpec;

      // Only composite constraints are handled; a missing resource spec or any other constraint
      // shape yields null.
      if (resourceSpec != null && resourceSpec.constraint instanceof CompositeConstraint) {
         CompositeConstraint cc = (CompositeConstraint) resourceSpec.constraint;
         // A nested composite qualifies only if it is also OR-joined and made only of identity
         // constraints, checked recursively.
         if (containsCompositeObjectIdentityConstraints(cc)) {
            return null;
         }

         // The pre-pass must run before resolution: each folder query reads the property set when
         // it is first issued and its result is cached, so a name added later would never be
         // fetched and filterResults would find no value to compare.
         ProcessingCache cache = getProcessingCache(cc);
         ResultSet resultSet = getConstraintResult(cc, cache);

         // Null also comes from an unsupported root type or from an AND branch that emptied early.
         if (resultSet == null || ArrayUtil.isNullOrEmpty(resultSet.items)) {
            return null;
         }

         // The resolved items carry only the properties fetched for filtering, not the caller's;
         // they are returned as they are when no property name is actually requested.
         if (arePropertySpecsEmpty(resourceSpec.propertySpecs)) {
            resultSet.queryName = querySpec.name;
            return resultSet;
         }

         // The caller's resultSpec is passed to both steps, so sorting, offset and paging are
         // applied by the data service to the resolved objects.
         Constraint constraint = generateDataRequestConstraint(resultSet, querySpec.resultSpec);
         ResultSet result = queryDataService("hostclient.getPropertiesAfterConstaintsAreResolved",
                 constraint, resourceSpec.propertySpecs, querySpec.resultSpec);
         result.queryName = querySpec.name;
         // The total comes from the full resolved set, because the second query may have been
         // given only a prefix of it. For example, 250 resolved objects with offset 0,
         // maxResultCount 50 and no sort send 50 identities, but the total is still 250.
         result.totalMatchedObjectCount = resultSet.items.length;

         return result;
      }

      return null;
   }

   /**
    * True when the array is null or empty or when no spec holds a non-empty name. For example, a
    * single spec with names {"", null} counts as empty.
    */
   private boolean arePropertySpecsEmpty(PropertySpec[] propertySpecs) {
      if (ArrayUtil.isNullOrEmpty(propertySpecs)) {
         return true;
      }

      for (PropertySpec spec : propertySpecs) {
         if (!ArrayUtil.isNullOrEmpty(spec.propertyNames)) {
            for (String propertyName : spec.propertyNames) {
               if (!StringUtil.isNullOrEmpty(propertyName)) {
                  return false;
               }
            }
         }
      }

      return true;
   }

   /**
    * Dispatches on the runtime class, and composites recurse back here through
    * getCompositeConstraintResult. A constraint of any other class yields null.
    */
   private ResultSet getConstraintResult(Constraint c, ProcessingCache cache) {
      if (c instanceof CompositeConstraint) {
         return getCompositeConstraintResult((CompositeConstraint) c, cache);
      }
      if (c instanceof RelationalConstraint) {
         ResultSet result = getRelationalConstraintResult((RelationalConstraint) c, cache);
         return result;
      }
      if (c instanceof PropertyConstraint) {
         ResultSet result = getPropertyConstraintResult((PropertyConstraint) c, cache);
         return result;
      }
      if (c instanceof ObjectIdentityConstraint) {
         ResultSet result = getIdentityConstraintResult((ObjectIdentityConstraint) c, cache);
         return result;
      }
      // Exact class check: only a plain Constraint, meaning "all objects of targetType", reaches
      // this branch, because its subclasses were handled above.
      if (c.getClass().equals(Constraint.class)) {
         ResultSet result = getSimpleConstraintResult(c, cache);
         return result;
      }

      return null;
   }

   /**
    * Folds each child's result into an accumulator that starts as null, through ResultsMerger with
    * this composite's conjoiner. Children are resolved in array order, and a child that yields
    * null is still passed to the merger. An empty nestedConstraints array gives null.
    */
   private ResultSet getCompositeConstraintResult(CompositeConstraint cc, ProcessingCache cache) {
      ResultSet resultSet = null;
      for (Constraint c : cc.nestedConstraints) {
         ResultSet temp = getConstraintResult(c, cache);
         resultSet = ResultsMerger.getInstance().mergeResultSets(resultSet,
               new ResultSet[]{temp}, cc.conjoiner);
         // for the AND conjoiner we can stop if there are already no items for the intersection
         if (Conjoiner.AND.equals(cc.conjoiner) &&
               ArrayUtil.isNullOrEmpty(resultSet.items)) {
            // Returning here skips the remaining children, so no data service calls are made for
            // them.
            return null;
         }
      }

      return resultSet;
   }

   /*
    * Relational constraints are forwarded to the data service as they are.
    */
   private ResultSet getRelationalConstraintResult(RelationalConstraint rc, ProcessingCache cache) {
      // vApps are not supported here.
      if (VirtualApp.class.getSimpleName().equals(rc.targetType)) {
         // A VirtualApp target type yields null before any query is made.
         return null;
      }

      // Requests the property names the pre-pass gathered for rc.targetType; the array is empty if
      // none were recorded.
      PropertySpec propSpec = new PropertySpec();
      propSpec.propertyNames = cache.getPropertiesPerType(rc.targetType).toArray(new String[]{});
      PropertySpec[] propertySpecs = new PropertySpec[] { propSpec };

      // Relational results are not cached, so each relational leaf issues its own query.
      ResultSet result = queryDataService("hostclient.forwardFurtherRelationaConstaint", rc,
            propertySpecs, null);
      return result;
   }

   /**
    * A plain Constraint is routed by target type to the folder that holds that type. Any other
    * target type, HostSystem and ManagedEntity included, yields null.
    */
   private ResultSet getSimpleConstraintResult(Constraint c, ProcessingCache cache) {
      if (VirtualMachine.class.getSimpleName().equals(c.targetType)) {
         return getSimpleConstraintResultForVm(c, cache);
      }
      if (Datastore.class.getSimpleName().equals(c.targetType)) {
         return getSimpleConstraintResultForStorage(c, cache);
      }
      if (Network.class.getSimpleName().equals(c.targetType) ||
            DistributedVirtualPortgroup.class.getSimpleName().equals(c.targetType) ||
            OpaqueNetwork.class.getSimpleName().equals(c.targetType) ||
            ANY_NETWORK_TYPE.equals(c.targetType)) {
         return getSimpleConstraintResultForNetwork(c, cache);
      }

      return null;
   }

   /**
    * Each branch fetches all objects of the type through the matching simple fetcher, then filters
    * them locally. ManagedEntity is accepted only here and searches all three folders.
    */
   private ResultSet getPropertyConstraintResult(PropertyConstraint pc, ProcessingCache cache) {
      if (ManagedEntity.class.getSimpleName().equals(pc.targetType)) {
         return getPropertyConstraintResultForManagedEntity(pc, cache);
      }
      if (VirtualMachine.class.getSimpleName().equals(pc.targetType)) {
         return getPropertyConstraintResultForVm(pc, cache);
      }
      if (Datastore.class.getSimpleName().equals(pc.targetType)) {
         return getPropertyConstraintResultForStorage(pc, cache);
      }
      if (Network.class.getSimpleName().equals(pc.targetType) ||
            DistributedVirtualPortgroup.class.getSimpleName().equals(pc.targetType) ||
            OpaqueNetwork.class.getSimpleName().equals(pc.targetType) ||
            ANY_NETWORK_TYPE.equals(pc.targetType)) {
         return getPropertyConstraintResultForNetwork(pc, cache);
      }

      return null;
   }

   /**
    * Asks for objects of targetType that are childEntity of the given folder. For example,
    * VM_FOLDER with "VirtualMachine" selects the virtual machines directly under the VM folder.
    */
   private RelationalConstraint createConstraintForFolder(ManagedObjectReference folder, String targetType) {
      ObjectIdentityConstraint oic = new ObjectIdentityConstraint();
      oic.target = folder;
      oic.targetType = folder.getType();

      RelationalConstraint rc = new RelationalConstraint();
      rc.targetType = targetType;
      rc.relation = CHILD_ENTITY_RELATION;
      rc.constraintOnRelatedObject = oic;

      return rc;
   }

   // Fetches all the entities of the given type found in the VM, datastore and network
   // folders with a single OR composite constraint. The result is kept in the processing
   // cache, so it is queried only once per type.
   private ResultSet getSimpleConstraintResultForManagedEntity(Constraint c, ProcessingCache cache) {
      // Shares the key format with the other fetchers, e.g. "ManagedEntity.all"; keys differ only
      // by type, so no other fetcher collides with this one.
      String cacheKey = c.targetType + ALL_OBJECTS_SUFFIX;
      ResultSet result = cache.resultSets.get(cacheKey);
      if (result == null) {
         CompositeConstraint cc = new CompositeConstraint();
         cc.nestedConstraints = new Constraint[] {
            createConstraintForFolder(HostClientTypes.VM_FOLDER, c.targetType),
            createConstraintForFolder(HostClientTypes.DATASTORE_FOLDER, c.targetType),
            createConstraintForFolder(HostClientTypes.NETWORK_FOLDER, c.targetType)
         };
         // OR joins the three folder lookups, so a single call returns matching objects from any
         // of the folders.
         cc.conjoiner = Conjoiner.OR;

         PropertySpec propSpec = new PropertySpec();
         propSpec.propertyNames = cache.getPropertiesPerType(c.targetType).toArray(new String[]{});

         // The query name carries the key, e.g.
         // "hostclient.getSimpleConstraintResultForManagedEntity.ManagedEntity.all".
         result = queryDataService("hostclient.getSimpleConstraintResultForManagedEntity." + cacheKey,
               cc, new PropertySpec[]{propSpec}, null);
         cache.resultSets.put(cacheKey, result);
      }

      return result;
   }

   private ResultSet getPropertyConstraintResultForManagedEntity(PropertyConstraint pc, ProcessingCache cache) {
      // The property constraint is passed as a plain Constraint; the fetch uses only its
      // targetType, and its property test is applied afterwards.
      ResultSet intermediateResult = getSimpleConstraintResultForManagedEntity(pc, cache);

      // Filtering runs on the cached set, so several property constraints on one type cost a
      // single data service call.
      Set<ResultItem> matching = filterResults(intermediateResult, pc);
      return newResultSet(matching);
   }

   //
   // This forms a constraint to be understandable by the server:
   // The targetType should be "VirtualMachine" and the constraint should contain
   // the VM folder as an Object Identity constraint.
   //
   private ResultSet getSimpleConstraintResultForVm(Constraint c, ProcessingCache cache) {
      // Built once per query for the type; later VirtualMachine leaves return the cached set, even
      // when they are property constraints on a different property.
      String cacheKey = c.targetType + ALL_OBJECTS_SUFFIX;
      ResultSet result = cache.resultSets.get(cacheKey);
      if (result == null) {
         RelationalConstraint rc = createConstraintForFolder(HostClientTypes.VM_FOLDER, c.targetType);
         PropertySpec propSpec = new PropertySpec();
         propSpec.propertyNames = cache.getPropertiesPerType(c.targetType).toArray(new String[0]);

         result = queryDataService("hostclient.getSimpleConstraintResultForVm." + cacheKey,
               rc, new PropertySpec[]{propSpec}, null);
         cache.resultSets.put(cacheKey, result);
      }

      return result;
   }

   private ResultSet getPropertyConstraintResultForVm(PropertyConstraint pc, ProcessingCache cache) {
      ResultSet intermediateResult = getSimpleConstraintResultForVm(pc, cache);

      Set<ResultItem> matching = filterResults(intermediateResult, pc);
      return newResultSet(matching);
   }

   private ResultSet getSimpleConstraintResultForStorage(Constraint c, ProcessingCache cache) {
      String cacheKey = c.targetType + ALL_OBJECTS_SUFFIX;
      ResultSet result = cache.resultSets.get(cacheKey);
      if (result == null) {
         // Datastores are looked up as children of the datastore folder.
         RelationalConstraint rc = createConstraintForFolder(HostClientTypes.DATASTORE_FOLDER, c.targetType);
         PropertySpec propSpec = new PropertySpec();
         propSpec.propertyNames = cache.getPropertiesPerType(c.targetType).toArray(new String[0]);

         result = queryDataService("hostclient.getSimpleConstraintResultForStorage." + cacheKey,
               rc, new PropertySpec[]{propSpec}, null);
         cache.resultSets.put(cacheKey, result);
      }

      return result;
   }

   private ResultSet getPropertyConstraintResultForStorage(PropertyConstraint pc, ProcessingCache cache) {
      ResultSet intermediateResult = getSimpleConstraintResultForStorage(pc, cache);

      Set<ResultItem> matching = filterResults(intermediateResult, pc);
      return newResultSet(matching);
   }

   private ResultSet getSimpleConstraintResultForNetwork(Constraint c, ProcessingCache cache) {
      String cacheKey = c.targetType + ALL_OBJECTS_SUFFIX;
      ResultSet result = cache.resultSets.get(cacheKey);
      if (result == null) {
         // Network, DistributedVirtualPortgroup, OpaqueNetwork and AnyNetwork all use the network
         // folder, but each has its own key and therefore its own call.
         RelationalConstraint rc = createConstraintForFolder(HostClientTypes.NETWORK_FOLDER, c.targetType);
         PropertySpec propSpec = new PropertySpec();
         propSpec.propertyNames = cache.getPropertiesPerType(c.targetType).toArray(new String[0]);

         result = queryDataService("hostclient.getPropertyConstraintResultForNetwork." + cacheKey,
               rc, new PropertySpec[]{propSpec}, null);
         cache.resultSets.put(cacheKey, result);
      }

      return result;
   }

   private ResultSet getPropertyConstraintResultForNetwork(PropertyConstraint pc, ProcessingCache cache) {
      ResultSet intermediateResult = getSimpleConstraintResultForNetwork(pc, cache);

      Set<ResultItem> matching = filterResults(intermediateResult, pc);
      return newResultSet(matching);
   }

   /**
    * No data service call: the target reference is wrapped in one item with empty properties and
    * facets.
    */
   private ResultSet getIdentityConstraintResult(ObjectIdentityConstraint oic,
                              ProcessingCache cache) {
      ResultItem resultItem = new ResultItem();
      resultItem.resourceObject = oic.target;
      resultItem.properties = new PropertyValue[0];

      ResultSet result = new ResultSet();
      result.items = new ResultItem[]{resultItem};
      result.facets = new FacetInfo[0];

      return result;
   }

   /**
    * Wraps one constraint in a single-query request. A null propertySpecs is replaced by a request
    * for "name" only.
    */
   private ResultSet queryDataService(String queryName, Constraint c,
         PropertySpec[] propertySpecs, ResultSpec resultSpec) {
      ResourceSpec rs = new ResourceSpec();
      rs.constraint = c;

      if (propertySpecs == null) {
         PropertySpec propSpec = new PropertySpec();
         propSpec.propertyNames = new String[] { "name" };
         rs.propertySpecs = new PropertySpec[] { propSpec };
      } else {
         rs.propertySpecs = propertySpecs;
      }

      QuerySpec qs = new QuerySpec();
      qs.name = queryName;
      qs.resourceSpec = rs;
      qs.resultSpec = resultSpec;

      RequestSpec request = new RequestSpec();
      request.querySpec = new QuerySpec[] { qs };

      Response response = dataService.getData(request);
      // Only the first result set is read, which matches the one query sent.
      return response.resultSet[0];
   }

   /**
    * An item is kept if any of its properties has the constraint's name and a matching value, and
    * the break stops at the first match. Items without properties are dropped. The HashSet removes
    * duplicates and does not keep the input order.
    */
   private Set<ResultItem> filterResults(ResultSet result, PropertyConstraint pc) {
      Set<ResultItem> filteredResultItems = new HashSet<ResultItem>();
      // Lowercased once here, and getStringValue lowercases each property value, so comparisons
      // ignore case: "Prod" matches "PROD".
      String comparableValue = pc.comparableValue != null ?
            pc.comparableValue.toString().toLowerCase() : null;

      if (result == null || ArrayUtil.isNullOrEmpty(result.items)) {
         return filteredResultItems;
      }

      for (ResultItem ri : result.items) {
         PropertyValue[] propertyValues = ri.properties;
         if (!ArrayUtil.isNullOrEmpty(propertyValues)) {
            for (PropertyValue pv : propertyValues) {
               if (pv.propertyName.equals(pc.propertyName) &&
                     valuesMatch(pv.value, pc.comparator, comparableValue)) {
                  filteredResultItems.add(ri);
                  break;
               }
            }
         }
      }

      return filteredResultItems;
   }

   /**
    * True only for a non-empty OR composite whose children are all identity constraints or such
    * composites. For example, OR(id1, OR(id2, id3)) is true, while OR(id1, property), AND(id1,
    * id2) and an empty composite are false.
    */
   private boolean containsCompositeObjectIdentityConstraints(CompositeConstraint cc) {
      if (cc == null || ArrayUtil.isNullOrEmpty(cc.nestedConstraints) ) {
         return false;
      } else if (!Conjoiner.OR.equals(cc.conjoiner)) {
         return false;
      } else {
         for (Constraint c : cc.nestedConstraints) {
            boolean constraintOk = false;

            if (c instanceof ObjectIdentityConstraint) {
               // We are ok
               constraintOk = true;
            } else if (c instanceof CompositeConstraint) {
               constraintOk = containsCompositeObjectIdentityConstraints((CompositeConstraint) c);
            }

            if (!constraintOk) {
               return false;
            }
         }

         return true;
      }
   }

   /**
    * For EQUALS, TEXTUALLY_MATCHES and STARTS_WITH, a null value matches only a null comparable
    * value. For example, the value "Web-01" with the comparable value "web" passes
    * TEXTUALLY_MATCHES and STARTS_WITH but fails EQUALS.
    */
   private boolean valuesMatch(Object value, Comparator comparator, String comparableValue) {
      switch (comparator) {
         case EQUALS:
            String stringValue = getStringValue(value);
            return stringValue == null ? comparableValue == null : stringValue.equals(comparableValue);
         case TEXTUALLY_MATCHES:
            stringValue = getStringValue(value);
            return stringValue == null ? comparableValue == null : stringValue.contains(comparableValue);
         case STARTS_WITH:
            stringValue = getStringValue(value);
            return stringValue == null ? comparableValue == null : stringValue.startsWith(comparableValue);
         // The value must be an Object[]; it matches when any element, lowercased, equals the
         // comparable value. For example, ["Tag-A", "tag-b"] contains "TAG-B", while a plain
         // string value never matches.
         case CONTAINS:
            if (!(value instanceof Object[])) {
               return false;
            }

            for (Object arrayValue : (Object[])value) {
               stringValue = getStringValue(arrayValue);
               if (stringValue == null && comparableValue == null) {
                  return true;
               }
               if (stringValue != null && stringValue.equals(comparableValue)) {
                  return true;
               }
            }

            return false;
         // Any other comparator is logged and treated as no match, so the item is filtered out.
         default:
            // Unsupported
            _logger.error("Unsupported comparator encountered: " + comparator.name());
            return false;
      }
   }

   private String getStringValue(Object value) {
      return value != null ? value.toString().toLowerCase() : null;
   }

   /**
    * The pre-pass fills the property sets before any folder query reads them.
    */
   private static ProcessingCache getProcessingCache(Constraint constraint) {
      ProcessingCache cache = new ProcessingCache();
      preprocessConstaint(constraint, cache);
      return cache;
   }

   /**
    * Walks through composites recursively. Each property constraint adds its propertyName to its
    * target type's set, except "primaryIconId", which is never added.
    */
   private static void preprocessConstaint(Constraint constraint, ProcessingCache cache) {
      if (constraint instanceof CompositeConstraint) {
         CompositeConstraint cc = (CompositeConstraint) constraint;
         for (Constraint c : (Constraint[]) ArrayUtil.toSafe(cc.nestedConstraints, Constraint.class)) {
            preprocessConstaint(c, cache);
         }
      }
      if (constraint instanceof RelationalConstraint) {
      }
      if (constraint instanceof PropertyConstraint) {
         PropertyConstraint pc = (PropertyConstraint) constraint;
         Set<String> cachedProperties = cache.getPropertiesPerType(pc.targetType);

         if (!cachedProperties.contains(pc.propertyName) &&
               !pc.propertyName.equals("primaryIconId")) {
            cachedProperties.add(pc.propertyName);
         }
      }
      if (constraint instanceof ObjectIdentityConstraint) {

      }
   }

   /**
    * The count equals the number of filtered items, and the item order follows HashSet iteration.
    */
   private static ResultSet newResultSet(Set<ResultItem> items) {
      ResultSet resultSet = new ResultSet();
      resultSet.items = ArrayUtil.toArray(items, ResultItem.class);
      resultSet.totalMatchedObjectCount = items.size();
      return resultSet;
   }

   /**
    * -1 stands for no limit; callers treat any value of 0 or less the same way.
    */
   private static int getMaxResultCount(ResultSpec resultSpec) {
      if (resultSpec != null && resultSpec.maxResultCount != null) {
         return resultSpec.maxResultCount;
      } else {
         return -1;
      }
   }

   private static Constraint generateDataRequestConstraint(ResultSet resultSet,
         ResultSpec resultSpec) {
      // When sorting is requested all objects are passed on; otherwise only up to
      // offset plus maxResultCount objects are included.
      int maxResultCount = isSortRequired(resultSpec) ? -1 : getMaxResultCount(resultSpec);
      // The offset is added only when a positive limit exists. For example, offset 20 and
      // maxResultCount 10 with no sort give 30 identities; a limit of 0 or -1 keeps every item.
      if (maxResultCount > 0 && resultSpec.offset != null && resultSpec.offset > 0) {
         maxResultCount += resultSpec.offset;
      }

      List<ObjectIdentityConstraint> providers = new ArrayList<ObjectIdentityConstraint>();
      for (ResultItem item : resultSet.items) {
         ObjectIdentityConstraint oic = new ObjectIdentityConstraint();
         oic.target = item.resourceObject;
         oic.targetType = QueryUtil.getReferenceType(item.resourceObject);
         providers.add(oic);

         // Checked after adding, so exactly maxResultCount items are kept when more are available.
         if (maxResultCount > 0 && providers.size() >= maxResultCount) {
            break;
         }
      }

      // The identities are OR-joined in the order of the resolved items.
      Constraint constraint = QueryUtil.combineIntoSingleConstraint(
            ArrayUtil.toArray(providers, ObjectIdentityConstraint.class), Conjoiner.OR);

      return constraint;
   }

   /**
    * Sorting counts as required only when the order lists at least one ordering property; a null
    * spec, null order or empty list means no sort.
    */
   public static boolean isSortRequired(ResultSpec resultSpec) {
      if (resultSpec == null || resultSpec.order == null ||
            ArrayUtil.isNullOrEmpty(resultSpec.order.orderingProperties)) {
         return false;
      }

      return true;
   }

}

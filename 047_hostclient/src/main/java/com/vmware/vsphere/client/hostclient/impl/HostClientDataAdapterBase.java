/*
 * Answers data requests by turning each query spec into a result set, serving only queries whose
 * constraint is relational. A composite of relational sub-constraints becomes one single-query
 * request per sub-constraint to the DataService, and the partial results are merged by the
 * composite's conjoiner. A lone relational constraint whose related object is identified by a
 * ManagedObjectReference takes its objects from getRelatedObjects. It then fetches the requested
 * properties for all of those objects in one call and groups them per object. Any other query
 * yields an empty result set.
 */
package com.vmware.vsphere.client.hostclient.impl;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.Constraint;
import com.vmware.vise.data.PropertySpec;
import com.vmware.vise.data.ResourceSpec;
import com.vmware.vise.data.query.CompositeConstraint;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.ObjectIdentityConstraint;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.QueryUtil;
import com.vmware.vise.data.query.RelationalConstraint;
import com.vmware.vise.data.query.RequestSpec;
import com.vmware.vise.data.query.Response;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.data.query.util.ResultUtil;
import com.vmware.vise.util.ArrayUtil;
import com.vmware.vise.util.ValidationUtil;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vsphere.client.hostclient.merger.ResultsMerger;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/*
 * Read-only data adapter for a host: sends queries to the server to obtain data and passes on the results.
 * Updating data is not supported.
 */
public class HostClientDataAdapterBase {
   private static final Log _logger = LogFactory.getLog(HostClientDataAdapterBase.class);

   /**
    * Shared by both query paths: the composite path sends sub-requests to it directly, and the
    * single-relation path reads properties through it.
    */
   protected DataService dataService;

   public HostClientDataAdapterBase(DataService ds) {
      dataService = ds;
   }

   /**
    * Processes each query spec of the request and returns one result set per query spec.
    */
   final public Response getData(RequestSpec request) {
      ValidationUtil.paramsNotNull(request);

      // reads through the request and processes each querySpec
      QuerySpec[] querySpecs = request.querySpec;
      // One result set per query spec, kept in the request's order, so resultSet[i] answers
      // querySpec[i].
      ResultSet[] resultSets = new ResultSet[querySpecs.length];
      for (int i = 0; i < querySpecs.length; i++) {
         resultSets[i] = processQuery(querySpecs[i]);
      }

      Response response = new Response();
      response.resultSet = resultSets;
      return response;
   }

   /*
    * returns a resultset containing data for a particular query spec processing consists of top level relationship traversal and
    * filtering for relationship feature
    */
   protected ResultSet processQuery(QuerySpec querySpec) {
      ResultSet resultSet = new ResultSet();
      // Starts as an empty result with a zero match count, and the early returns below hand this
      // object back unchanged.
      resultSet.totalMatchedObjectCount = 0;
      resultSet.queryName = querySpec.name;
      ResourceSpec rs = querySpec.resourceSpec;

      // Relational constraint with or with no relational composition
      if (rs != null && rs.constraint instanceof CompositeConstraint
            && isCompositeRelationalConstraint((CompositeConstraint) rs.constraint)) {
         CompositeConstraint cc = (CompositeConstraint) rs.constraint;
         // Starts at null, so the first merge call receives no accumulated result. Each pass then
         // folds one sub-query's result sets into the running result using cc.conjoiner, so two
         // nested constraints mean two separate requests merged in order.
         resultSet = null;
         // fire a spearate query for each sub relational constraint
         for (Constraint constraint : cc.nestedConstraints) {
            RelationalConstraint rc = (RelationalConstraint) constraint;
            ResourceSpec newResourceSpec = new ResourceSpec();
            newResourceSpec.constraint = rc;
            newResourceSpec.propertySpecs = rs.propertySpecs;
            QuerySpec qs = new QuerySpec();
            qs.resourceSpec = newResourceSpec;
            RequestSpec request = new RequestSpec();
            request.querySpec = new QuerySpec[] { qs };
            Response response = dataService.getData(request);
            ResultSet[] newResults = response.resultSet;
            ResultsMerger merger = ResultsMerger.getInstance();
            resultSet = merger.mergeResultSets(resultSet, newResults, cc.conjoiner);
         }
         // The sub-queries carry no name, so the outer query's name is put back on the merged
         // result. Sorting and paging are not applied on this path.
         resultSet.queryName = querySpec.name;
         return resultSet;
      }

      // Relational constraint not composed with any other query
      if (rs != null && RelationalConstraint.class.isInstance(rs.constraint)) {
         RelationalConstraint rc = (RelationalConstraint) rs.constraint;
         // Only an identity constraint on the related object is handled; any other kind returns
         // the empty result with a count of zero.
         if (!ObjectIdentityConstraint.class.isInstance(rc.constraintOnRelatedObject)) {
            return resultSet;
         }

         ObjectIdentityConstraint oic = (ObjectIdentityConstraint) rc.constraintOnRelatedObject;
         if (!(oic.target instanceof ManagedObjectReference)) {
            return resultSet;
         }

         try {
            ManagedObjectReference[] managedObjRefs = getRelatedObjects(querySpec);
            // The base getRelatedObjects returns null, so unless a subclass overrides it this path
            // ends here with an empty result.
            if (ArrayUtil.isNullOrEmpty(managedObjRefs)) {
               return resultSet;
            }

            String[] properties = getProperties(querySpec.resourceSpec.propertySpecs);

            PropertyValue[] propertyValues = QueryUtil.getProperties(dataService, managedObjRefs, properties);

            ArrayList<ResultItem> resultItems = new ArrayList<ResultItem>();
            for (ManagedObjectReference moRef : managedObjRefs) {
               ResultItem resultItem = new ResultItem();
               resultItem.resourceObject = moRef;
               resultItem.properties = findObjectProperties(moRef, propertyValues);
               resultItems.add(resultItem);
            }

            // The count covers all related objects and is set before sorting and paging run on the
            // items.
            resultSet.totalMatchedObjectCount = managedObjRefs.length;
            resultSet.items = resultItems.toArray(new ResultItem[resultItems.size()]);
         } catch (Exception ex) {
            _logger.error("Error while processing query", ex);
            resultSet.error = ex;
         }

         ResultUtil.sortResult(resultSet, querySpec.resultSpec);
         ResultUtil.pageResult(resultSet, querySpec.resultSpec);
         return resultSet;
      }
      // If no relational traversal is present, return an empty result
      return resultSet;
   }

   /*
    * Returns the related objects of the traversal level being evaluated
    */
   protected ManagedObjectReference[] getRelatedObjects(QuerySpec querySpec) {
      _logger.debug("getRelatedObjects() should be implemented by the deriving class");
      return null;
   }

   /**
    * Flattens the property names of all specs in order and keeps duplicates: specs [name] and [a,
    * b] give [name, a, b]. propertySet must not be null, because the loop dereferences it.
    */
   protected String[] getProperties(PropertySpec[] propertySet) {
      ArrayList<String> properties = new ArrayList<String>();

      for (PropertySpec propertySpec : propertySet) {
         for (String property : propertySpec.propertyNames) {
            properties.add(property);
         }
      }

      return properties.toArray(new String[properties.size()]);
   }

   /**
    * A linear scan that keeps each value whose resource object equals mor, so an object with two
    * fetched properties gets both. Every value's resourceObject must be a ManagedObjectReference
    * for the cast to succeed, and an object with no matches gets an empty array.
    */
   private static PropertyValue[] findObjectProperties(ManagedObjectReference mor, PropertyValue[] propertyValues) {
      List<PropertyValue> result = new ArrayList<PropertyValue>();
      for (PropertyValue value : propertyValues) {
         if (ManagedObjectUtil.areEqual(mor, (ManagedObjectReference) value.resourceObject)) {
            result.add(value);
         }
      }

      return result.toArray(new PropertyValue[result.size()]);
   }

   /**
    * True only when there is at least one nested constraint and every one is a
    * RelationalConstraint. Null or empty yields false, so the composite path never runs with zero
    * sub-queries.
    */
   private static boolean isCompositeRelationalConstraint(CompositeConstraint cc) {
      if (cc == null || ArrayUtil.isNullOrEmpty(cc.nestedConstraints)) {
         return false;
      }

      for (Constraint constraint : cc.nestedConstraints) {
         if (!(constraint instanceof RelationalConstraint)) {
            return false;
         }
      }

      return true;
   }
}

package com.vmware.vsphere.client.vcextension.common;

import com.vmware.vise.data.Constraint;
import com.vmware.vise.data.query.CompositeConstraint;
import com.vmware.vise.data.query.DataProviderAdapter;
import com.vmware.vise.data.query.ObjectIdentityConstraint;
import com.vmware.vise.data.query.PropertyConstraint;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.RelationalConstraint;
import com.vmware.vise.data.query.RequestSpec;
import com.vmware.vise.data.query.Response;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.data.query.util.ResultUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Base class for data provider adapter implementations.
 *
 */
public abstract class DataProviderAdapterBase
implements DataProviderAdapter
{
   private static final Log _logger =
      LogFactory.getLog(DataProviderAdapterBase.class);

   /**
    * Notification from the framework for a new data request. The specified
    * input represents the characteristics of the query that the client
    * intended on the server for data retrieval.
    *
    * The interface method implementation categorizes the query into a
    * sub-method call (based on the top-level constraint present in the query
    * spec) and aggregates the results of the execution such that it can
    * retrieve the filter results for the user extension.
    */
   public Response getData(RequestSpec requestSpec)
   throws Exception {
      if (requestSpec == null) {
         throw new IllegalArgumentException("requestSpec is null");
      }

      if (requestSpec.querySpec == null) {
         throw new IllegalArgumentException("requestSpec.querySpec is null");
      }

      QuerySpec[] querySpecs = requestSpec.querySpec;
      ResultSet[] resultSets = new ResultSet[querySpecs.length];

      for (int i = 0; i < querySpecs.length; i++) {
         QuerySpec query = querySpecs[i];
         assert query != null;
         try {
            resultSets[i] = this.getResult(
                  query.resourceSpec.constraint, query);
         } catch (RuntimeException rtEx) {
            _logger.error("Unchecked exception processing query " + query.name,
                  rtEx);
            throw rtEx;
         } catch (Exception ex) {
            // Even though we allow throwing Exception all checked exceptions
            // must be added as error result sets and should not be thrown
            _logger.error("Checked exception processing query " + query.name,
                  ex);
            resultSets[i] = ResultUtil.newErrorResultSet(ex);
         } finally {
            // Each query in the requestSpec should be responded back with
            // result set from all query processing methods
            if (resultSets[i] != null) {
               resultSets[i].queryName = query.name;
            }
         }
      }

      Response response = new Response();
      response.resultSet = resultSets;
      return response;
   }

   /**
    * This method determines the top level constraint for the specified query
    * and propagates it to the sub-method called with appropriate method
    * parameters.
    */
   private ResultSet getResult(Constraint constraint, QuerySpec parentQuery)
   throws Exception {
      if (constraint == null) {
         _logger.error("Resource spec for query " + parentQuery.name
               + " is unconstrained (null)");
         return ResultUtil.newEmptyResultSet();
      }

      if (constraint instanceof CompositeConstraint) {
         return processQuery((CompositeConstraint) constraint, parentQuery);
      } else if (constraint instanceof RelationalConstraint) {
         return processQuery((RelationalConstraint) constraint, parentQuery);
      } else if (constraint instanceof PropertyConstraint) {
         return processQuery((PropertyConstraint) constraint, parentQuery);
      } else if (constraint instanceof ObjectIdentityConstraint) {
         return processQuery((ObjectIdentityConstraint) constraint, parentQuery);
      } else if (constraint.getClass().equals(Constraint.class)) {
         return processQuery(constraint, parentQuery);
      } else {
         _logger.warn("Unknown constraint type " +
               constraint.getClass().getName() + " is not handled");
         return ResultUtil.newEmptyResultSet();
      }

   }

   /**
    * Process this query
    * <p>
    * Subclasses must override this method if they support Constraint queries
    * <p>
    * Default implementation returns an empty ResultSet
    *
    * @param constraint Constraint to apply
    * @param parentQuery Query containing the root constraint being called through

    * @return ResultSet the result of processing this query. Return null to
    * indicate that the processing ran into error conditions and that the
    * framework should return an error to the client
    * @throws Exception if a checked exception occurs, a result set representing
    * the exception will be sent to the client for each query object in the
    * RequestSpec.querySpe object graph
    */
   protected ResultSet processQuery(Constraint constraint,
         QuerySpec parentQuery) throws Exception {
      assert constraint != null && parentQuery != null;
      return ResultUtil.newEmptyResultSet();
   }

   /**
    * Process this query
    * <p>
    * Subclasses must override this method if they support CompositeConstraint
    * queries
    * <p>
    * Default implementation returns an empty ResultSet
    *
    * @param constraint CompositeConstraint to apply
    * @param parentQuery Query containing the root constraint being called through

    * @return ResultSet the result of processing this query. Return null to
    * indicate that the processing ran into error conditions and that the
    * framework should return an error to the client
    * @throws Exception if a checked exception occurs, a result set representing
    * the exception will be sent to the client for each query object in the
    * RequestSpec.querySpe object graph
    */
   protected ResultSet processQuery(CompositeConstraint constraint,
         QuerySpec parentQuery) throws Exception {
      assert constraint != null && parentQuery != null;
      return ResultUtil.newEmptyResultSet();
   }

   /**
    * Process this query
    * <p>
    * Subclasses must override this method if they support
    * ObjectIdentityConstraint queries
    * <p>
    * Default implementation returns an empty ResultSet
    *
    * @param constraint ObjectIdentityConstraint to apply
    * @param parentQuery Query containing the root constraint being called through

    * @return ResultSet the result of processing this query. Return null to
    * indicate that the processing ran into error conditions and that the
    * framework should return an error to the client
    * @throws Exception if a checked exception occurs, a result set representing
    * the exception will be sent to the client for each query object in the
    * RequestSpec.querySpe object graph
    */
   protected ResultSet processQuery(ObjectIdentityConstraint constraint,
         QuerySpec parentQuery) throws Exception {
      assert constraint != null && parentQuery != null;
      return ResultUtil.newEmptyResultSet();
   }

   /**
    * Process this query
    * <p>
    * Subclasses must override this method if they support PropertyConstraint
    * queries
    * <p>
    * Default implementation returns an empty ResultSet
    *
    * @param constraint PropertyConstraint to apply
    * @param parentQuery Query containing the root constraint being called through
    *

    * @return ResultSet the result of processing this query. Return null to
    * indicate that the processing ran into error conditions and that the
    * framework should return an error to the client
    * @throws Exception if a checked exception occurs, a result set representing
    * the exception will be sent to the client for each query object in the
    * RequestSpec.querySpe object graph
    */
   protected ResultSet processQuery(PropertyConstraint constraint,
         QuerySpec parentQuery) throws Exception {
      assert constraint != null && parentQuery != null;
      return ResultUtil.newEmptyResultSet();
   }

   /**
    * Process this query
    * <p>
    * Subclasses must override this method if they support
    * RelationalConstraint queries
    * <p>
    * Default implementation returns an empty ResultSet
    *
    * @param constraint RelationalConstraint to apply
    * @param parentQuery Query containing the root constraint being called through
    *

    * @return ResultSet the result of processing this query. Return null to
    * indicate that the processing ran into error conditions and that the
    * framework should return an error to the client
    * @throws Exception if a checked exception occurs, a result set representing
    * the exception will be sent to the client for each query object in the
    * RequestSpec.querySpe object graph
    */
   protected ResultSet processQuery(RelationalConstraint constraint,
         QuerySpec parentQuery) throws Exception {
      assert constraint != null && parentQuery != null;
      return ResultUtil.newEmptyResultSet();
   }

   /**
    * This method should be invoked by any of the sub-method calls to get the
    * union of all sub-result sets. It recursively calls this class to get the
    * result of each sub-constraint present in the composite constraint.
    */
   protected ResultSet getUnionOfSubConstraintResults(
         CompositeConstraint constraint, QuerySpec parentQuery) {
      assert constraint != null && parentQuery != null;
      List<ResultSet> results =
         new ArrayList<ResultSet>(constraint.nestedConstraints.length);
      for (Constraint subConstraint : constraint.nestedConstraints) {
         ResultSet result;
         try {
            result = getResult(subConstraint, parentQuery);
            results.add(result);
         } catch (RuntimeException rtEx) {
            _logger.error("Unchecked exception processing " +
                  "nested constraint of type " + subConstraint.getClass(), rtEx);
            throw rtEx;
         } catch (Exception ex) {
            // Even though we allow throwing Exception all checked exceptions
            // must be added as error result sets and should not be thrown
            _logger.error("Checked exception processing " +
                  "nested constraint of type " + subConstraint.getClass() +
                  " in query " + parentQuery.name,
                  ex);
            results.add(ResultUtil.newErrorResultSet(ex));
         }
      }

      // We pass the results list irrespective of the operator present in the
      // composite constraint. A union of all resultSets is returned to be sent
      // back to the client.
      return SearchUtil.mergeResultSets(results);
   }
}

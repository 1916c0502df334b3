package com.vmware.vsphere.client.common.data;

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
 * Base abstract class for creating {@link DataProviderAdapter} instances.
 * Enables subclasses to process queries which are encoded in terms of Constraints.
 * Each query is a tree of constraints, which includes all child constraints.
 *
 */
public abstract class DataProviderAdapterBase implements DataProviderAdapter {

   private static final Log _logger = LogFactory.getLog(DataProviderAdapterBase.class);

   /**
    * {@inheritDoc}
    */
   @Override
   public Response getData(RequestSpec requestSpec) throws Exception {
      // A null request or a null query array is rejected before any query runs, so no partial
      // response is ever built.
      if (requestSpec == null) {
         throw new IllegalArgumentException("requestSpec is null");
      }
      if (requestSpec.querySpec == null) {
         throw new IllegalArgumentException("requestSpec.querySpec is null");
      }

      // One result set is produced for each query spec, at the same index.
      final QuerySpec[] querySpecs = requestSpec.querySpec;
      ResultSet[] resultSets = new ResultSet[querySpecs.length];
      for (int i = 0; i < querySpecs.length; ++i) {
         final QuerySpec querySpec = querySpecs[i];
         // The assert only runs with assertions enabled; otherwise a null entry fails on the next
         // line instead.
         assert (querySpec != null);

         try {
            resultSets[i] = getResult(querySpec.resourceSpec.constraint, querySpec);
         } catch (final RuntimeException e) {
            // An unchecked exception aborts the whole request, and results already computed for
            // earlier queries are discarded.
            _logger.error("Unchecked exception processing query " + querySpec.name, e);
            // Unchecked exceptions are rethrown.
            throw e;
         } catch (final Exception e) {
            // A checked exception stays with this query: its slot gets an error result set and the
            // remaining queries still run.
            _logger.error("Checked exception processing query " + querySpec.name, e);
            resultSets[i] = ResultUtil.newErrorResultSet(new Exception[]{e});
         } finally {
            // The slot is still null when a RuntimeException is being rethrown or when a hook
            // returned null, so the name is set only on a real result.
            if (resultSets[i] != null) {
               // The query name is set here, so query implementations
               // are not required to set it themselves.
               resultSets[i].queryName = querySpec.name;
            }
         }
      }

      Response response = new Response();
      response.resultSet = resultSets;

      return response;
   }

   /**
    * Here resourceSpec is the constraint taken from the query's resource spec, not the resource
    * spec object itself.
    */
   private ResultSet getResult(Constraint resourceSpec, QuerySpec querySpec) throws Exception {
      if (resourceSpec == null) {
         _logger.error("Resource spec for query " + querySpec.name + " is unconstrained (null)");
         // Unconstrained queries yield an empty result rather than an error.
         return ResultUtil.newEmptyResultSet();
      }

      // Dispatch to the hook matching the constraint type.
      if (resourceSpec instanceof CompositeConstraint) {
         // The cast picks the overload at compile time, so the subclass override for that exact
         // parameter type is called.
         return processQuery((CompositeConstraint) resourceSpec, querySpec);
      } else if (resourceSpec instanceof RelationalConstraint) {
         return processQuery((RelationalConstraint)resourceSpec, querySpec);
      } else if (resourceSpec instanceof PropertyConstraint) {
         return processQuery((PropertyConstraint) resourceSpec, querySpec);
      } else if (resourceSpec instanceof ObjectIdentityConstraint) {
         return processQuery((ObjectIdentityConstraint) resourceSpec, querySpec);
      } else if (resourceSpec.getClass().equals(Constraint.class)) {
         // Plain Constraint instances are handled through a single hook
         // that can be overridden by inheriting classes.
         return processQuery(resourceSpec, querySpec);
      }

      // Other subclasses of Constraint land here, because the exact class check excludes them from
      // the plain hook; they get an empty result, not an error.
      _logger.warn("Unknown constraint type " +
                    resourceSpec.getClass().getName()+" is not handled");
      return ResultUtil.newEmptyResultSet();
   }

   /**
    * Hook for handling Constraints. Base class function is an empty function to
    * avoid any undesired result sets from the base class.
    * @param constraint A constraint to handle.
    * @param querySpec The querySpec object holding the constraint.
    * @return result set from the query.
    */
   protected ResultSet processQuery(Constraint constraint, QuerySpec querySpec) throws Exception {
      // The base hooks return empty results, so a subclass overrides only the constraint types it
      // supports and the rest answer with no items.
      assert (constraint != null && querySpec != null);
      return ResultUtil.newEmptyResultSet();
   }

   /**
    * Hook for handling CompositeConstraints. Base class function is an empty function to avoid
    * any undesired result sets from the base class.
    * @param compositeConstraint The constraint object to handle.
    * @param querySpec The querySpec object holding the constraint.
    * @return Result set from the query.
    */
   protected ResultSet processQuery(CompositeConstraint compositeConstraint, QuerySpec querySpec)
         throws Exception {
      assert (compositeConstraint != null && querySpec != null);
      return ResultUtil.newEmptyResultSet();
   }

   /**
    * Hook for handling ObjectIdentityConstraints. Base class function is an
    * empty function to avoid any undesired result sets from the base class.
    * @param objIdentityConstraint The constraint object to handle.
    * @param querySpec The querySpec object holding the constraint.
    * @return Result set from the query.
    */
   protected ResultSet processQuery(ObjectIdentityConstraint objIdentityConstraint,
         QuerySpec querySpec) throws Exception {
      assert (objIdentityConstraint != null && querySpec != null);
      return ResultUtil.newEmptyResultSet();
   }

   /**
    * Hook for handling PropertyConstraints. Base class function is an
    * empty function to avoid any undesired result sets from the base class.
    * @param propertyConstraint The constraint object to handle.
    * @param querySpec The querySpec object holding the constraint.
    * @return Result set from the query.
    */
   protected ResultSet processQuery(PropertyConstraint propertyConstraint,
         QuerySpec querySpec) throws Exception {
      assert (propertyConstraint != null && querySpec != null);
      return ResultUtil.newEmptyResultSet();
   }

   /**
    * Hook for handling RelationalConstraints. Base class function is an
    * empty function to avoid any undesired result sets from the base class.
    * @param relationalConstraint The constraint object to handle.
    * @param querySpec The querySpec object holding the constraint.
    * @return Result set from the query.
    * @throws Exception If the query cannot be processed.
    */
   protected ResultSet processQuery(RelationalConstraint relationalConstraint, QuerySpec querySpec)
         throws Exception {
      assert (relationalConstraint != null && querySpec != null);
      return ResultUtil.newEmptyResultSet();
   }

   /**
    * Loops over all sub-constraints of a composite constraint, and returns the union of
    * the results for each sub-constraint.
    * @param compositeConstraint CompositeConstraint to handle.
    * @param querySpec The querySpec object holding the constraint.
    * @return Result set of the union of all sub-constraint query results.
    */
   protected ResultSet getUnionOfSubConstraintResults(
         CompositeConstraint compositeConstraint, QuerySpec querySpec) {
      // nestedConstraints must not be null, since the list is sized from its length. An empty
      // array gives an empty merged result.
      assert (compositeConstraint != null && querySpec != null);

      // Union of the content for each sub-constraint
      List<ResultSet> resultSets =
            new ArrayList<ResultSet>(compositeConstraint.nestedConstraints.length);

      // Union of all result sets by running a query for each sub-constraint.
      for (Constraint subConstraint : compositeConstraint.nestedConstraints) {
         try {
            // A nested composite dispatches back to processQuery(CompositeConstraint), so deeper
            // trees are expanded only if that override calls this method again. A null
            // sub-constraint is logged and adds an empty result.
            final ResultSet subResultSet = getResult(subConstraint, querySpec);
            resultSets.add(subResultSet);
         } catch (final RuntimeException e) {
            _logger.error("Unchecked exception processing nested constraint of type " +
                  subConstraint.getClass(), e);
            // Unchecked exceptions are rethrown.
            throw e;
         } catch (final Exception e) {
            // A checked failure in one sub-constraint does not stop its siblings.
            _logger.error("Checked exception processing nested constraint of type " +
                  subConstraint.getClass() + " in query " + querySpec.name, e);
            // The error is carried in the merged result.
            resultSets.add(ResultUtil.newErrorResultSet(new Exception[]{e}));
         }
      }

      // With one sub-constraint, its result set is returned as it is.
      return DataProviderAdapterHelper.mergeResultSets(resultSets);
   }
}

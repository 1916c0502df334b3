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
 * Generic data provider that translates data service queries into
 * higher-level query methods. This base class dispatches each
 * constraint to the typed processQuery methods.
 *
 */
public abstract class DataProviderAdapterBase implements DataProviderAdapter {
   private static final Log _logger = 
         LogFactory.getLog(DataProviderAdapterBase.class);

   /**
    * {@inheritDoc}
    */
   @Override
   public Response getData(RequestSpec requestSpec) throws Exception {
      if (requestSpec == null) {
         throw new IllegalArgumentException("requestSpec is null");
      }
      if (requestSpec.querySpec == null) {
         throw new IllegalArgumentException("requestSpec.querySpec is null");
      }
      
      // Results keep the order of the query specs, one slot per query, so resultSets[i] always
      // answers querySpecs[i].
      QuerySpec[] querySpecs = requestSpec.querySpec;
      ResultSet[] resultSets = new ResultSet[querySpecs.length];
      for (int i = 0; i < querySpecs.length; i++) {
         QuerySpec query = querySpecs[i];
         assert(query != null);

         try {
            resultSets[i] = getResult(query.resourceSpec.constraint, query);
         }
         catch (RuntimeException rtEx) {
            _logger.error("Unchecked exception processing query " + query.name,
                  rtEx);
            // Unchecked exceptions are rethrown
            throw rtEx;
         }
         catch (Exception ex) {
            _logger.error("Checked exception processing query " + query.name, 
                  ex);
            resultSets[i] = ResultUtil.newErrorResultSet(new Exception[]{ex});
         }
         finally {
            // The finally block also runs on the rethrow path, where the slot is still null, hence
            // the null check before stamping the query name.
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
    * Processes the query defined by the specified constraint.
    * This method forwards processing to the appropriate 
    * typed processQuery method.
    * Derived classes are not expected to override this method. 
    *
    * @param constraint
    * @param parentQuery
    * @return query results
    * @throws Exception if an unhandled error occurred while processing the query
    */
   private ResultSet getResult(Constraint constraint, QuerySpec parentQuery) 
         throws Exception {
      // A missing constraint is logged and answered with an empty result rather than failing the
      // request.
      if (constraint == null) {
         _logger.error("Resource spec for query " + parentQuery.name + 
               " is unconstrained (null)");
         return ResultUtil.newEmptyResultSet();
      }
      
      // Dispatch goes to the first matching branch, so a subtype of two handled types is handled
      // by the earlier one. Only the exact base Constraint class reaches the generic handler.
      // Unknown subclasses fall through to the warning and get an empty result.
      if (constraint instanceof CompositeConstraint) {
         return processQuery((CompositeConstraint) constraint, parentQuery);
      }
      else if (constraint instanceof RelationalConstraint) {
         return processQuery((RelationalConstraint) constraint, parentQuery);
      }
      else if (constraint instanceof PropertyConstraint) {
         return processQuery((PropertyConstraint) constraint, parentQuery);
      }
      else if (constraint instanceof ObjectIdentityConstraint) {
         return processQuery((ObjectIdentityConstraint) constraint, parentQuery);
      }
      else if (constraint.getClass().equals(Constraint.class)) {
         // This is the base Constraint class itself
         return processQuery(constraint, parentQuery);
      }
      else {
         _logger.warn("Unknown constraint type " + 
                             constraint.getClass().getName() + 
                             " is not handled");
         return ResultUtil.newEmptyResultSet();
      }
   }
   
   /**
    * Process the query defined by the base Constraint type.
    * The base class implementation of this method returns an empty result set.
    * Implementors are not expected to call super implementation of this method.
    *
    * @param constraint
    * @param parentQuery parent query which this constraint was part of
    * @return result set with no entries
    * @throws Exception error processing query
    */
   protected ResultSet processQuery(Constraint constraint, QuerySpec parentQuery) 
         throws Exception {
      // The default ignores the constraint and matches nothing. Subclasses replace it instead of
      // extending it.
      assert(constraint != null && parentQuery != null);
      return ResultUtil.newEmptyResultSet();
   }
   
   /**
    * Process the query defined by the specified CompositeConstraint.
    * The base class implementation of this method returns an empty result set.
    * Derived classes may use getUnionOfSubConstraintResults to combine
    * the results of the nested constraints.
    *
    * @param constraint
    * @param parentQuery parent query which this constraint was part of
    * @return result set with no entries
    * @throws Exception error processing query
    */
   protected ResultSet processQuery(CompositeConstraint constraint, 
         QuerySpec parentQuery) throws Exception {
      // The default does not descend into nested constraints. An override can call
      // getUnionOfSubConstraintResults to do that.
      assert(constraint != null && parentQuery != null);
      return ResultUtil.newEmptyResultSet();
   }
   
   /**
    * Process the query defined by the specified ObjectIdentityConstraint.
    * The base class implementation of this method is invoked for object identity 
    * constraint. Derived classes should override this method in order to process
    * the constraint if needed (the default implementation returns
    * an empty result set). 
    * Implementors are not expected to call super implementation of this method.
    *
    * @param constraint
    * @param parentQuery parent query which this constraint was part of
    * @return result set with no entries
    * @throws Exception error processing query
    */
   protected ResultSet processQuery(ObjectIdentityConstraint constraint, 
         QuerySpec parentQuery) throws Exception {
      assert(constraint != null && parentQuery != null);
      return ResultUtil.newEmptyResultSet();
   }
   
   /**
    * Process the query defined by the specified PropertyConstraint.
    * The base class implementation of this method is invoked for property 
    * constraint. Derived classes should override this method in order to process
    * the constraint if needed (the default implementation returns
    * an empty result set). 
    * Implementors are not expected to call super implementation of this method.
    *
    * @param constraint
    * @param parentQuery parent query which this constraint was part of
    * @return result set with no entries
    * @throws Exception error processing query
    */
   protected ResultSet processQuery(PropertyConstraint constraint, 
         QuerySpec parentQuery) throws Exception {
      assert(constraint != null && parentQuery != null);
      return ResultUtil.newEmptyResultSet();
   }
   
   /**
    * Process the query defined by the specified RelationalConstraint.
    * The base class implementation of this method is invoked for relational 
    * constraint. Derived classes should override this method in order to process
    * the constraint if needed (the default implementation returns
    * an empty result set). 
    * Implementors are not expected to call super implementation of this method.
    *
    * @param constraint
    * @param parentQuery parent query which this constraint was part of
    * @return result set with no entries
    * @throws Exception error processing query
    */
   protected ResultSet processQuery(RelationalConstraint constraint, 
         QuerySpec parentQuery) throws Exception {
      assert(constraint != null && parentQuery != null);
      return ResultUtil.newEmptyResultSet();
   }
   
   /**
    * Helper method for process the query defined by the specified CompositeConstraint.
    * The method process the nested (sub) constraints of the specified composite constraint
    * and combines their results using the UNION operator.
    * 
    * @param constraint
    * @param parentQuery parent query which this constraint was part of 
    * @return merged result set of all nested constraints
    */
   protected ResultSet getUnionOfSubConstraintResults(CompositeConstraint constraint, 
         QuerySpec parentQuery) {
      // Each nested constraint goes back through getResult, so a nested composite constraint
      // reaches the processQuery(CompositeConstraint) override again.
      assert(constraint != null && parentQuery != null);
      final List<ResultSet> results = new ArrayList<>(constraint.nestedConstraints.length);
      for (Constraint subConstraint : constraint.nestedConstraints) {
         try {
            ResultSet result = getResult(subConstraint, parentQuery);
            results.add(result);
         }
         catch (RuntimeException rtEx) {
            _logger.error("Unchecked exception processing nested constraint of type " + 
                  subConstraint.getClass(), rtEx);
            // Unchecked exceptions are rethrown
            throw rtEx;
         }
         catch (Exception ex) {
            _logger.error("Checked exception processing nested constraint of type " + 
                  subConstraint.getClass() + 
                  " in query " + parentQuery.name, 
                  ex);
            results.add(ResultUtil.newErrorResultSet(new Exception[]{ex}));
         }
      }
      
      // With a single nested constraint its result is returned unchanged, not copied.
      return DataProviderAdapterHelper.mergeResultSets(results);
   }


}

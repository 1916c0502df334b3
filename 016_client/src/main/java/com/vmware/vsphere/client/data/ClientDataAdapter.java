/*
 * Answers data queries for one fixed object type: each query whose constraint resolves to that
 * type gets a one-item result set, and every other query is dropped from the response.
 * processConstraints walks the constraint tree, recursing through processCompositeConstraint for
 * nested AND/OR groups. getData pairs each match with the single result item built in the
 * constructor from the object reference service.
 */
package com.vmware.vsphere.client.data;

import com.vmware.vise.data.Constraint;
import com.vmware.vise.data.query.CompositeConstraint;
import com.vmware.vise.data.query.Conjoiner;
import com.vmware.vise.data.query.DataProviderAdapter;
import com.vmware.vise.data.query.ObjectIdentityConstraint;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.RequestSpec;
import com.vmware.vise.data.query.Response;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.data.query.type;
import com.vmware.vise.vim.data.VimObjectReferenceService;

import java.util.ArrayList;
import java.util.List;

@type(ClientDataAdapter.OBJECT_TYPE)
public class ClientDataAdapter implements DataProviderAdapter {
   public static final String OBJECT_TYPE = "vsphere:client"; //$NON-NLS-1$
   private VimObjectReferenceService _objectRefService;
   /**
    * Static, so all instances share one item; each construction replaces it, and every result set
    * returned afterwards points at that same object.
    */
   private static ResultItem _sharedResultItem;
   
   public ClientDataAdapter(VimObjectReferenceService vimObjectReferenceService) {
      // The null check runs before createResultItem, which needs the service to build the
      // reference.
      if (vimObjectReferenceService == null) {
         throw new IllegalArgumentException("VimObjectReferenceService cannot be null."); //$NON-NLS-1$
      }
      
      _objectRefService = vimObjectReferenceService;
      _sharedResultItem = createResultItem();
   }
   
   @Override
   public Response getData(RequestSpec request) {
      if (request == null) {
         throw new IllegalArgumentException("RequestSpec cannot be null."); //$NON-NLS-1$
      }
      
      List<ResultSet> results = new ArrayList<ResultSet>();
      // A non-matching query adds nothing, so the response can hold fewer result sets than the
      // request had queries; queryName lets callers pair results back to queries.
      for (QuerySpec qSpec : request.querySpec) {
         if (processConstraints(qSpec.resourceSpec.constraint)) {
            ResultSet rs = createResultSet(qSpec);
            results.add(rs);
         } 
      }
      
      Response response = createResponse(results);
      return response;
   }
   
   /**
    * An identity constraint or a plain Constraint matches only when its target type equals
    * OBJECT_TYPE, composites recurse, and any other constraint class yields false.
    */
   private Boolean processConstraints(Constraint constraint) {
      if (constraint instanceof ObjectIdentityConstraint) {
         ObjectIdentityConstraint oic = (ObjectIdentityConstraint)constraint;
         if (OBJECT_TYPE.equals(oic.targetType)) {
            return true;
         }
      } else if (constraint instanceof CompositeConstraint) {
         CompositeConstraint cc = (CompositeConstraint)constraint;
         return processCompositeConstraint(cc);
      } else if (constraint.getClass().getSimpleName().equals(Constraint.class.getSimpleName())) {
         if (OBJECT_TYPE.equals(constraint.targetType)) {
            // catch-all for constraints that were not able to be deduced
            return true;
         }
      } 
      
      return false;
   }   
   
   /**
    * Example: an OR of a non-matching and a matching constraint gives false then true, while an
    * AND of the same two gives false. With no nested constraints, OR yields false and AND yields
    * true. Once the result is settled, short-circuiting skips the remaining nested constraints.
    */
   private Boolean processCompositeConstraint(CompositeConstraint cc) {
      Boolean result = false;
      if (cc.conjoiner == Conjoiner.OR) {
         for (Constraint constraint : cc.nestedConstraints) {
            result = result || processConstraints(constraint);
         }
      } else { // AND
         result = true;
         for (Constraint constraint : cc.nestedConstraints) {
            result = result && processConstraints(constraint);
         }
      }
      
      return result;
   }   
   
   private ResultItem createResultItem() {
      // The reference is built once with a fixed id and shared by every result set.
      Object objRef = _objectRefService.getReference(OBJECT_TYPE, "0", null); //$NON-NLS-1
      ResultItem item = new ResultItem();       
      item.resourceObject = objRef;            

      return item;
   }
   
   private ResultSet createResultSet(QuerySpec spec) {
      ResultSet rs = new ResultSet();
      rs.items = new ResultItem[1];
      rs.items[0] = _sharedResultItem;
      // Fixed at 1 because the set always holds just the one shared item.
      rs.totalMatchedObjectCount = 1;
      rs.queryName = spec.name;
      return rs;
   }
      
   private Response createResponse(List<ResultSet> results) {
      Response response = new Response();
      response.resultSet = results.toArray(new ResultSet[results.size()]);
      return response;
   }   
}

/*
 * Answers data queries for objects of type "vsphere:client" with one fixed client reference. For
 * each QuerySpec, getData asks processConstraints, which recurses through composite constraints
 * via processCompositeConstraint, whether the constraint tree targets that type. Each matching
 * query gets a one-item ResultSet built by createResultSet, and createResponse packs those sets
 * into the Response. The single ResultItem is held in a static field, so every instance and every
 * result set returns the same object, built at construction from object id "0".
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

@type("vsphere:client")
public class ClientDataAdapter
   implements DataProviderAdapter {

   public static final String OBJECT_TYPE = "vsphere:client";

   private VimObjectReferenceService _objectRefService;
   /**
    * Static but assigned in each constructor call, so every instance hands out the item created by
    * the most recently constructed adapter.
    */
   private static ResultItem _sharedResultItem;

   public ClientDataAdapter(VimObjectReferenceService objectRefService) {
      if(objectRefService == null) {
         throw new IllegalArgumentException("VimObjectReferenceService cannot be null.");
      }
      this._objectRefService = objectRefService;

      // Built eagerly, so the reference service must already be able to produce a reference when
      // the adapter is constructed.
      _sharedResultItem = createResultItem();
   }

   public Response getData(RequestSpec request) {
      if(request == null) {
         throw new IllegalArgumentException("RequestSpec cannot be null.");
      }

      List<ResultSet> result =  new ArrayList<ResultSet>();
      for(QuerySpec qSpec : request.querySpec) {
         // A query that does not match is dropped rather than answered with an empty set, so
         // result sets need not line up with query specs by position; queryName identifies each
         // one.
         if(processConstraints(qSpec.resourceSpec.constraint)) {
            result.add(createResultSet(qSpec));
         }
      }
      return createResponse(result);
   }

   private Boolean processConstraints(Constraint constraint) {
      // Only targetType is compared here; the identity's target object is not checked, so any
      // identity constraint of this type matches.
      if(constraint instanceof ObjectIdentityConstraint) {
         ObjectIdentityConstraint objectIdentity = (ObjectIdentityConstraint) constraint;
         if(ClientDataAdapter.OBJECT_TYPE.equals(objectIdentity.targetType)) {
            return true;
         }
      } else if(constraint instanceof CompositeConstraint) {
         //composite constraint
         CompositeConstraint compositeConstraint = (CompositeConstraint) constraint;
         return processCompositeConstraint(compositeConstraint);
      } else if(constraint.getClass().getSimpleName().equals(Constraint.class.getSimpleName())) {
         // plain constraint that only specifies a target type
         if(ClientDataAdapter.OBJECT_TYPE.equals(constraint.targetType)) {
            // Reached only when the class's simple name equals Constraint's, so a subclass such as
            // a property constraint falls through to false even when it targets this type.
            return true;
         }
      }

      return false;
   }

   /**
    * Any conjoiner other than OR is handled as AND. An empty nested list gives false under OR and
    * true under AND. Example: [identity of "vsphere:client", identity of another type] gives true
    * under OR and false under AND. The || and && short-circuit, so the remaining nested
    * constraints are skipped once the result is settled.
    */
   private Boolean processCompositeConstraint(CompositeConstraint compositeConstraint) {
      Boolean returnVal = false;
      if(compositeConstraint.conjoiner == Conjoiner.OR) {
         for(Constraint constraint : compositeConstraint.nestedConstraints) {
            returnVal = returnVal || processConstraints(constraint);
         }
      } else {
         //we have AND operator
         returnVal = true;
         for(Constraint constraint : compositeConstraint.nestedConstraints) {
            returnVal = returnVal && processConstraints(constraint);
         }
      }
      return returnVal;
   }

   private ResultItem createResultItem() {
      // Uses the fixed id "0" for the one client object.
      Object clientRef = _objectRefService.getReference(OBJECT_TYPE, "0", null);
      ResultItem item = new ResultItem();
      item.resourceObject = clientRef;
      return item;
   }

   private ResultSet createResultSet(QuerySpec originalQuery) {
      ResultSet res = new ResultSet();
      res.items = new ResultItem[1];

      // All the result items for all querySpecs point to a single shared instance.
      res.items[0] = _sharedResultItem;
      res.totalMatchedObjectCount = 1;
      // The query name is copied so the caller can match this set to its QuerySpec.
      res.queryName = originalQuery.name;
      return res;
   }

   private Response createResponse(List<ResultSet> resultSets) {
      Response response = new Response();
      // With no matching queries this yields a zero-length array.
      response.resultSet = resultSets.toArray(new ResultSet[resultSets.size()]);
      return response;
   }
}

package com.vmware.vsphere.client.h5.admin.services;

import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.ObjectIdentityConstraint;
import com.vmware.vise.data.query.ObjectReferenceService;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.RequestSpec;
import com.vmware.vise.data.query.Response;
import com.vmware.vise.data.query.util.QuerySpecBuilder;
import com.vmware.vsphere.client.h5.admin.model.PrivilegeNode;
import com.vmware.vsphere.client.h5.admin.model.PrivilegeNodeFactory;

import java.util.Collection;

/**
 * Service that retrieves the entire set of Privileges available for a specific
 * object. The service delegates the data fetching to the vise inventory
 * and then transforms the result into a tree of privilege groups.
 */
public class PrivilegeService {

   // The DataService retrieving the raw data from Inventory
   private final DataService dataService;

   private final QuerySpecBuilder querySpecBuilder;

   private final ObjectReferenceService objectReferenceService;

   public PrivilegeService(DataService dataService,
         QuerySpecBuilder querySpecBuilder,
         ObjectReferenceService objectReferenceService) {
      this.dataService = dataService;
      this.querySpecBuilder = querySpecBuilder;
      this.objectReferenceService = objectReferenceService;
   }

   /**
    * Retrieves the entire set of Privileges available for a specific object.
    * The method delegates the data fetching to the vise inventory and
    * then transforms the result into a tree of privilege groups.
    * Returns the root privilege nodes.
    */
   public Collection<PrivilegeNode> getPrivileges(String objectId) {

      RequestSpec requestSpec = new RequestSpec();

      // Request only the systemPrivileges property of the object
      ObjectIdentityConstraint identityConstraint =
            new ObjectIdentityConstraint();
      // Turns the client's object id string into the reference the query constraint targets.
      Object object = objectReferenceService.getReference(objectId);
      identityConstraint.target = object;
      // Asks for only the systemPrivileges property of that one object, which is what the factory
      // reads.
      QuerySpec querySpec = querySpecBuilder.buildQuerySpec(
            identityConstraint, new String[] {"systemPrivileges"});

      requestSpec.querySpec = new QuerySpec[] {querySpec};
      // fetch the privileges from Inventory
      Response response = dataService.getData(requestSpec);

      PrivilegeNodeFactory nodeFactory = new PrivilegeNodeFactory();
      // One query spec was sent, so only the first result set is read. A new factory is made for
      // each request and keeps no state between calls.
      return nodeFactory.fromResultSet(response.resultSet[0]);
   }
}

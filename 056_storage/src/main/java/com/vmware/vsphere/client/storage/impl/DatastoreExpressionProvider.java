package com.vmware.vsphere.client.storage.impl;

import com.vmware.vise.data.Constraint;
import com.vmware.vise.data.query.RelationalConstraint;
import com.vmware.vise.data.query.provider.ContextConstraint;
import com.vmware.vise.data.query.provider.ExpressionProvider;
import com.vmware.vise.data.query.provider.annotation.PropertyExpression;
import com.vmware.vise.data.query.provider.annotation.SourceRelationshipExpression;

/**
 * The datastore's host mounts under the names the storage code reads them by: {@code hostMount}
 * (the datastore's {@code host} mounts) and the relation {@code hostKey} (the hosts that mount
 * it). ContextConstraint is the datastore.
 */
public class DatastoreExpressionProvider implements ExpressionProvider {

   @PropertyExpression(
         type = "Datastore",
         property = "hostMount",
         targetProperty = "host")
   public Constraint getHostMount() {
      return ContextConstraint.getInstance();
   }

   @SourceRelationshipExpression(
         sourceType = "Datastore",
         property = "hostKey")
   public Constraint getHostKey() {
      // the hosts whose datastore list holds the datastore, i.e. the keys of its host mounts
      RelationalConstraint rcHosts = new RelationalConstraint();
      rcHosts.targetType = "HostSystem";
      rcHosts.relation = "datastore";
      rcHosts.hasInverseRelation = false;
      rcHosts.constraintOnRelatedObject = ContextConstraint.getInstance();
      return rcHosts;
   }
}

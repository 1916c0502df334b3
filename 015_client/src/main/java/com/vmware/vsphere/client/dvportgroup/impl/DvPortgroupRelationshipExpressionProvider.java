/*
 * Defines the vm property of a DistributedVirtualPortgroup as a relationship expression over the
 * vm relation, with a context constraint on the related object.
 */
package com.vmware.vsphere.client.dvportgroup.impl;

import com.vmware.vise.data.Constraint;
import com.vmware.vise.data.query.RelationalConstraint;
import com.vmware.vise.data.query.provider.ContextConstraint;
import com.vmware.vise.data.query.provider.ExpressionProvider;
import com.vmware.vise.data.query.provider.annotation.SourceRelationshipExpression;

public class DvPortgroupRelationshipExpressionProvider implements ExpressionProvider {

   @SourceRelationshipExpression(
         sourceType = "DistributedVirtualPortgroup",
         property = "vm")
   public Constraint getDvPortgroupVms() {
      RelationalConstraint rcDvPortgroupVms = new RelationalConstraint();
      rcDvPortgroupVms.relation = "vm";
      // The vm relation is marked as having an inverse, matching the settings of the AnyNetwork
      // and OpaqueNetwork relationship providers.
      rcDvPortgroupVms.hasInverseRelation = true;
      rcDvPortgroupVms.constraintOnRelatedObject = ContextConstraint.getInstance();
      return rcDvPortgroupVms;
   }

}

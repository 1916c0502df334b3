package com.vmware.vsphere.client.network.impl;

import com.vmware.vise.data.Constraint;
import com.vmware.vise.data.query.RelationalConstraint;
import com.vmware.vise.data.query.provider.ContextConstraint;
import com.vmware.vise.data.query.provider.ExpressionProvider;
import com.vmware.vise.data.query.provider.annotation.SourceRelationshipExpression;

/**
 * Contains {@link SourceRelationshipExpression} annotation for all of the supported properties of OpaqueNetwork.
 */
public class OpaqueNetworkRelationshipExpressionProvider implements ExpressionProvider {

   /**
    * Fetch the virtual machines related to each opaque network object.
    * 
    * @return the virtual machines related to the opaque network object.
    */
   @SourceRelationshipExpression(
         sourceType = "OpaqueNetwork",
         property = "vm")
   public Constraint getOpaqueNetworkVms() {
      // Resolves an opaque network's vm property through the vm relation traversed inversely, with
      // the related object limited by the context constraint as for AnyNetwork and portgroups.
      RelationalConstraint rcOpaqueNwVms = new RelationalConstraint();
      rcOpaqueNwVms.relation = "vm";
      rcOpaqueNwVms.hasInverseRelation = true;
      rcOpaqueNwVms.constraintOnRelatedObject = ContextConstraint.getInstance();
      return rcOpaqueNwVms;
   }
}

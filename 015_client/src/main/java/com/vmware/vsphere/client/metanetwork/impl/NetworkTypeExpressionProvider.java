/*
 * Declares two composite query types by joining plain target-type constraints with OR. AnyNetwork
 * matches an object of type Network, OpaqueNetwork or DistributedVirtualPortgroup. HostNetwork
 * matches only Network or OpaqueNetwork, leaving out distributed portgroups.
 */
package com.vmware.vsphere.client.metanetwork.impl;

import com.vmware.vise.data.Constraint;
import com.vmware.vise.data.query.CompositeConstraint;
import com.vmware.vise.data.query.Conjoiner;
import com.vmware.vise.data.query.provider.ExpressionProvider;
import com.vmware.vise.data.query.provider.annotation.TypeExpression;

/*
 * Defines the AnyNetwork and HostNetwork types as unions of network types.
 */
public class NetworkTypeExpressionProvider implements ExpressionProvider {

   @TypeExpression(type = "AnyNetwork")
   public Constraint getAnyNetworkType () {
      CompositeConstraint cc = new CompositeConstraint();
      // With OR, an object needs to satisfy just one nested constraint to count as this type.
      cc.conjoiner = Conjoiner.OR;

      // The array size must equal the number of slots filled below, or an unfilled slot stays
      // null.
      Constraint[] nestedConstraints = new Constraint[3];

      nestedConstraints[0] = new Constraint();
      nestedConstraints[0].targetType = "Network";

      nestedConstraints[1] = new Constraint();
      nestedConstraints[1].targetType = "OpaqueNetwork";

      nestedConstraints[2] = new Constraint();
      nestedConstraints[2].targetType = "DistributedVirtualPortgroup";

      cc.nestedConstraints = nestedConstraints;
      return cc;
   }


   @TypeExpression(type = "HostNetwork")
   public Constraint getHostNetworkType () {
      CompositeConstraint cc = new CompositeConstraint();
      cc.conjoiner = Conjoiner.OR;

      // Two slots, one fewer than AnyNetwork, because DistributedVirtualPortgroup is not part of
      // HostNetwork.
      Constraint[] nestedConstraints = new Constraint[2];

      nestedConstraints[0] = new Constraint();
      nestedConstraints[0].targetType = "Network";

      nestedConstraints[1] = new Constraint();
      nestedConstraints[1].targetType = "OpaqueNetwork";

      cc.nestedConstraints = nestedConstraints;
      return cc;
   }

}

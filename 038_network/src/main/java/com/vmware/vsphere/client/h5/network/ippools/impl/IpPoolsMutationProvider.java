/*
 * Validates a new or edited IP pool against the other pools in its datacenter, which are read as
 * the ipPools property of spec.datacenterRef. A duplicate name is a blocking error and is returned
 * at once. A requested network already bound to another pool only adds a warning message in
 * result.result. isNetworkAlreadyAssociated scans one pool's associations for one network
 * reference.
 */
package com.vmware.vsphere.client.h5.network.ippools.impl;

import com.vmware.vim.binding.vim.vApp.IpPool;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.query.client.exception.ValidationException;
import com.vmware.vise.core.model.mutation.ValidationResult;
import com.vmware.vise.data.mutation.MutationProvider;
import com.vmware.vise.data.query.util.QueryExecutor;
import com.vmware.vise.data.query.util.QuerySpecBuilder;
import com.vmware.vsphere.client.h5.network.ippools.data.ValidateNameAndNetworksSpec;
import com.vmware.vsphere.client.h5.network.util.NetworkStringUtil;
import com.vmware.vsphere.client.h5.network.util.NetworkUtil;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class IpPoolsMutationProvider implements MutationProvider {

   private static final Log _logger =
         LogFactory.getLog(IpPoolsMutationProvider.class);
   private static final String IP_POOLS_PROP_NAME = "ipPools";

   private final QueryExecutor _queryExecutor;
   private final QuerySpecBuilder _querySpecBuilder;

   public IpPoolsMutationProvider(QueryExecutor queryExecutor,
                                  QuerySpecBuilder querySpecBuilder) {
      _queryExecutor = queryExecutor;
      _querySpecBuilder = querySpecBuilder;
   }

   public ValidationResult validate(final ValidateNameAndNetworksSpec spec) throws Exception {
      ValidationResult result = new ValidationResult();
      IpPool[] ipPools = (IpPool[]) NetworkUtil.requestPropertyWithParam(_queryExecutor,
            _querySpecBuilder, spec.datacenterRef, IP_POOLS_PROP_NAME, null);
      // With no pools to compare against, the empty result is returned and the spec passes.
      if (ipPools == null) {
         return result;
      }

      boolean isNetworkAlreadyAssociated = false;
      for (IpPool ipPool : ipPools) {
         // The pool being edited is not compared against itself
         if (ipPool.id.equals(spec.ipPoolId)) {
            continue;
         }

         if (ipPool.getName().equals(spec.name)) {
            result.error =
                  new ValidationException(
                        NetworkStringUtil.getString("ippools.error.nameNotUnique"));
            return result;
         }

         // Once a match is found, the short-circuit OR skips further association scans, but the
         // outer loop continues so that a later name clash still returns an error.
         for (ManagedObjectReference networkRef : spec.networkRefs) {
            isNetworkAlreadyAssociated = isNetworkAlreadyAssociated
                  || isNetworkAlreadyAssociated(networkRef,
                        ipPool.getNetworkAssociation());
         }
      }

      // The overlap is reported as result text while error stays null, unlike the name clash.
      if (isNetworkAlreadyAssociated) {
         result.result =
               NetworkStringUtil.getString("ippools.error.networkOverride");
      }

      return result;
   }

   private boolean isNetworkAlreadyAssociated(ManagedObjectReference networkRef,
                                              IpPool.Association[] networkAssociations) {
      // A pool without network associations cannot conflict.
      if (networkAssociations == null) {
         return false;
      }
      for (IpPool.Association association : networkAssociations) {
         if (association.getNetwork().equals(networkRef)) {
            return true;
         }
      }
      return false;
   }
}

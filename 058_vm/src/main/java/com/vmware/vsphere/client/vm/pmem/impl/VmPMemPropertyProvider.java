/*
 * Lists a cluster's PMem virtual machines by building a query constraint and handing it, with the
 * injected query executor and spec builder, to VmPMemUtil.filterPMemVMs, which returns the
 * VmPmemData entries. Any exception is logged and turned into a null result.
 */
package com.vmware.vsphere.client.vm.pmem.impl;

import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.Constraint;
import com.vmware.vise.data.query.Comparator;
import com.vmware.vise.data.query.Conjoiner;
import com.vmware.vise.data.query.PropertyProviderBean;
import com.vmware.vise.data.query.QueryUtil;
import com.vmware.vise.data.query.type;
import com.vmware.vise.data.query.util.QueryExecutor;
import com.vmware.vise.data.query.util.QuerySpecBuilder;
import com.vmware.vsphere.client.vm.pmem.VmPmemData;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class VmPMemPropertyProvider implements PropertyProviderBean {
   private static final Log _logger = LogFactory.getLog(VmPMemPropertyProvider.class);
   
   private final QueryExecutor _queryExecutor;
   private final QuerySpecBuilder _querySpecBuilder;
   
   public VmPMemPropertyProvider(QueryExecutor queryExecutor, QuerySpecBuilder querySpecBuilder) {
      _queryExecutor = queryExecutor;
      _querySpecBuilder = querySpecBuilder;
   }
   
   @type("ClusterComputeResource")
   public VmPmemData[] getPMemVms(ManagedObjectReference clusterRef) {
      try {
          // get VMs for cluster
          Constraint vmsForCluster = QueryUtil.createConstraintForRelationship(
             clusterRef, "vm", VirtualMachine.class.getSimpleName());
          
          // Only VMs whose config.template equals false pass, so templates are never reported.
          Constraint normalVms = QueryUtil.createPropertyConstraint(VirtualMachine.class.getSimpleName(),
             "config.template", Comparator.EQUALS, false);
          
          // Joining with AND means a VM must both belong to the cluster and not be a template.
          Constraint normalVmsForCluster = QueryUtil.combineIntoSingleConstraint(
             new Constraint [] { vmsForCluster, normalVms }, Conjoiner.AND);
          
          return VmPMemUtil.filterPMemVMs(normalVmsForCluster, _queryExecutor, _querySpecBuilder);
      } catch (Exception ex) {
          _logger.error("Failed to retrieve PMem VMs.", ex);
          // A failure yields null rather than an empty array, so callers must handle null
          // separately from no PMem VMs.
          return null;
      }
   }
}

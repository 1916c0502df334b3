package com.vmware.vsphere.client.cluster.rp;

import com.vmware.cis.data.api.PropertyPredicate;
import com.vmware.cis.data.api.QueryService;
import com.vmware.cis.data.api.ResourceItem;
import com.vmware.cis.data.api.ResultSet;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.query.commands.DataFetchCommand;
import com.vmware.vise.vim.security.AuthorizationUtil;
import com.vmware.vsphere.client.cluster.rp.RestoreRpTreeValidationResult.ValidationResultType;
import com.vmware.vsphere.client.cluster.util.Util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.apache.commons.lang3.Validate;

/**
 * Validates whether a given RP tree can be restored on a respective cluster.
 * Verifies the following conditions before a RP tree restoration be triggered :
 *
 * - Serialized RP snapshot must be from the selected cluster: We store the Managed Object Reference to the compute
 * resource in the metadata of the MorTree, and this must be equal to the selected cluster on which restore RP tree is
 * initiated.
 *
 * - DRS has to be enabled on the selected cluster
 *
 * - No child RPs are present under the root RP of the selected cluster
 *
 * - If there are any VMs that are to be moved under RPs, the user has sufficient privileges to move them there
 */
public class RestoreRpTreeValidator {

   /**
    * The privilege needed on each VM that the restore moves into a pool.
    */
   private static final String[] REQUIRED_VMS_PRIVILEGES = {"Resource.AssignVMToPool"};
   private static final String PROPERTY_NAME = "name";

   private final ManagedObjectReference _clusterRef;
   private final MorTree<ManagedObjectReference, RpInfo> _rpTree;
   private final DataFetchCommand _dataFetchCommand;
   private final QueryService _queryService;

   public RestoreRpTreeValidator(
         ManagedObjectReference clusterRef,
         MorTree<ManagedObjectReference, RpInfo> rpTree,
         DataFetchCommand dataFetchCommand,
         QueryService queryService) {

      Validate.notNull(clusterRef);
      Validate.notNull(rpTree);
      Validate.notNull(dataFetchCommand);
      Validate.notNull(queryService);

      this._clusterRef = clusterRef;
      this._rpTree = rpTree;
      this._dataFetchCommand = dataFetchCommand;
      this._queryService = queryService;
   }

   /**
    * Checks run in order and the first failure is returned, so later checks are skipped. It throws
    * when cluster or root pool data cannot be fetched.
    */
   public RestoreRpTreeValidationResult validate() throws Exception {

      // Verify monitored (selected) cluster equals the cluster metadata defined in the managed object reference in
      // the tree object
      if (!_clusterRef.equals(_rpTree.getMetadata())) {
         return new RestoreRpTreeValidationResult(
               ValidationResultType.DIFFERENT_CLUSTER_ERROR
         );
      }

      // Verify DRS is enabled
      ClusterDataModel clusterData = Util.getDataModel(ClusterDataModel.class, _clusterRef, _dataFetchCommand);
      // Missing data is treated as an error rather than as a validation result.
      if (clusterData == null) {
         throw new Exception("Error retrieving data for cluster: " + _clusterRef);
      }

      if (!clusterData.drsEnabled) {
         return new RestoreRpTreeValidationResult(
               ValidationResultType.DRS_DISABLED_ERROR
         );
      }

      // Verify there are no child RPs on root
      if (clusterData.childRps != null && clusterData.childRps.length > 0) {
         return new RestoreRpTreeValidationResult(
               ValidationResultType.HAS_CHILD_RP_ERROR
         );
      }

      // If there are any VMs to be moved to RPs, check if the user has the required privileges to do so
      List<String> vmsToMoveInToRps = getVmsToMoveInToRps();
      // The list contains only VMs lacking the privilege, so an empty list means all moves are
      // allowed.
      if (!vmsToMoveInToRps.isEmpty()) {
         return new RestoreRpTreeValidationResult(
               ValidationResultType.VMS_WITH_MISSING_PRIVILEGES_ERROR,
               vmsToMoveInToRps
         );
      }
      return new RestoreRpTreeValidationResult(
            ValidationResultType.SUCCESS
      );
   }

   /*
    * Retrieves names of the VMs that are being moved in the tree and lack the required privileges
    */
   private List<String> getVmsToMoveInToRps() throws Exception {

      // Getting the VMs already present on the root RP of the selected cluster
      RpDataModel rootRpData = Util.getDataModel(RpDataModel.class, _rpTree.getRootMor(), _dataFetchCommand);
      if (rootRpData == null) {
         throw new Exception("Error retrieving data for cluster root resource pool: " + _rpTree.getRootMor());
      }

      List<String> vmsToMoveInToRpsNames = new ArrayList<String>();

      if (rootRpData.vms != null && rootRpData.vms.length > 0) {
         // A hash set gives constant-time lookups for every VM visited during traversal.
         final Collection<ManagedObjectReference> presentVmsSet = new HashSet<ManagedObjectReference>();
         Collections.addAll(presentVmsSet, rootRpData.vms);

         // Getting the VM ids that are being moved in the RP tree (if any)
         final List<ManagedObjectReference> vmsToMoveInToRpsIds = new ArrayList<ManagedObjectReference>();
         _rpTree.traverse(new MorTree.Visitor<RpInfo>() {

            @Override
            public boolean visit(ManagedObjectReference mor,
                  RpInfo info,
                  RpInfo parentInfo,
                  List<ManagedObjectReference> children) throws Exception {
               // Any node with a null parentInfo is treated as the root and skipped.
               if (parentInfo == null) {
                  // skip the root node
                  return true;
               }
               for (ManagedObjectReference vm : info.getVms()) {
                  if (presentVmsSet.contains(vm)) {
                     vmsToMoveInToRpsIds.add(vm);
                  }
               }
               return true;
            }
         });

         // The query runs only when at least one VM would move.
         if (!vmsToMoveInToRpsIds.isEmpty()) {

            // Checking if the user has the required privileges for these VMs
            ResultSet resultSet = _queryService.select(
                                 "grantedPrivileges",
                                 PROPERTY_NAME)
                           .from(VirtualMachine.class.getSimpleName())
                           .where("@modelKey",
                                 PropertyPredicate.ComparisonOperator.IN,
                                 vmsToMoveInToRpsIds)
                           .fetch();

            // One item per VM matched by @modelKey among the ids collected above.
            for (ResourceItem item : resultSet.getItems()) {
               String[] grantedPriv = (String[]) item.get("grantedPrivileges");
               if (!AuthorizationUtil.isPrivilegeGranted(REQUIRED_VMS_PRIVILEGES, grantedPriv)) {
                  vmsToMoveInToRpsNames.add((String) item.get(PROPERTY_NAME));
               }
               // display no more than six names of VMs on which the user has not sufficient rights
               if (vmsToMoveInToRpsNames.size() == 6) {
                  break;
               }
            }
         }
      }

      return vmsToMoveInToRpsNames;
   }
}

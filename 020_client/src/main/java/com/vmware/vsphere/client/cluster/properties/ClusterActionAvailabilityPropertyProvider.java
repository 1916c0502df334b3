/*
 * Computes the CanCreateCluster property for datacenters and folders by checking the relevant host
 * folder for the create-cluster privilege and for disabled methods. getCanCreateCluster chooses
 * the query target: a datacenter is followed to its hostFolder, a host folder is queried by its
 * own identity, and any other folder returns true without a query. createQuerySpec and
 * createPropertySpec build a single query that asks for hasPrivileges, parameterized with
 * Host.Inventory.CreateCluster, together with disabledMethod. canCreateCluster folds the result
 * into one boolean. The query executor and spec builder are injected through setters and must be
 * set before the getter runs.
 */
package com.vmware.vsphere.client.cluster.properties;

import com.vmware.vim.binding.vim.Datacenter;
import com.vmware.vim.binding.vim.Folder;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.Constraint;
import com.vmware.vise.data.ParameterSpec;
import com.vmware.vise.data.PropertySpec;
import com.vmware.vise.data.ResourceSpec;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.data.query.internal.PropertyProviderBean;
import com.vmware.vise.data.query.type;
import com.vmware.vise.data.query.util.QueryExecutor;
import com.vmware.vise.data.query.util.QuerySpecBuilder;
import com.vmware.vise.vim.commons.ManagedObjectUtil;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Property provider to give information about the availability of
 * various cluster-related actions. The following properties are calculated:
 * 1. CanCreateCluster
 */
public class ClusterActionAvailabilityPropertyProvider implements PropertyProviderBean {
   private static final String HOST_FOLDER = "hostFolder";
   private static final String DISABLED_METHOD = "disabledMethod";
   private static final String HAS_PRIVILEGES = "hasPrivileges";
   private static final String HOST_INVENTORY_CREATE_CLUSTER = "Host.Inventory.CreateCluster";
   private static final String CREATE_CLUSTER_EX = "CreateClusterEx";

   /**
    * Set by setQueryExecutor and setQuerySpecBuilder. Both are used only on the datacenter and
    * host-folder paths.
    */
   private QueryExecutor _queryExecutor;
   private QuerySpecBuilder _queryBuilder;

   public void setQueryExecutor(QueryExecutor queryExecutor) {
      this._queryExecutor = queryExecutor;
   }

   public void setQuerySpecBuilder(QuerySpecBuilder queryBuilder) {
      this._queryBuilder = queryBuilder;
   }

   /**
    * The framework calls this getter only for Datacenter and Folder references.
    */
   @type("Datacenter, Folder")
   public boolean getCanCreateCluster(ManagedObjectReference moRef) throws Exception {
      boolean isDatacenter = ManagedObjectUtil.isOfType(
         moRef, Datacenter.class.getSimpleName());

      Constraint constraint = null;
      if (isDatacenter) {
         // The relationship constraint moves the query from the datacenter to its host folder, so
         // the privilege is checked where clusters are actually created.
         constraint = _queryBuilder.createConstraintForRelationship(
            moRef, HOST_FOLDER, Folder.class.getSimpleName());
      } else if (ManagedObjectUtil.isHostFolder(moRef)) {
         constraint = _queryBuilder.createObjectIdentityConstraint(moRef);
      } else {
         // Folders that are not host folders are not checked and report true.
         return true;
      }

      QuerySpec query = createQuerySpec(constraint);
      ResultSet resultSet = _queryExecutor.getData(query);

      boolean canCreateCluster = canCreateCluster(resultSet);
      return canCreateCluster;
   }

   private QuerySpec createQuerySpec(Constraint constraint) {
      ResourceSpec rSpec = new ResourceSpec();
      rSpec.constraint = constraint;
      rSpec.propertySpecs = new PropertySpec[] {
         createPropertySpec()
      };

      QuerySpec qSpec = new QuerySpec();
      qSpec.resourceSpec = rSpec;
      // Only identifies the query; it does not affect which data is returned.
      qSpec.name = "host-folder-privilege-and-disabled-methods-query";

      return qSpec;
   }

   private PropertySpec createPropertySpec() {
      ParameterSpec paramSpec = new ParameterSpec();
      // Binding the privilege name as the parameter makes hasPrivileges report whether this one
      // privilege is held.
      paramSpec.propertyName = HAS_PRIVILEGES;
      paramSpec.parameter = new String[] {
         HOST_INVENTORY_CREATE_CLUSTER
      };

      PropertySpec propSpec = new PropertySpec();
      propSpec.propertyNames = new String[] {
         HAS_PRIVILEGES,
         DISABLED_METHOD
      };
      propSpec.parameters = new ParameterSpec[] {
            paramSpec
      };
      // Limits the results to Folder objects, which matches both constraint paths.
      propSpec.type = Folder.class.getSimpleName();

      return propSpec;
   }

   private boolean canCreateCluster(ResultSet resultSet) {
      // Both flags start true, so a null or empty result set, or a property missing from it,
      // allows creation.
      boolean hasPrivilege = true;
      boolean isCreateClusterAllowed = true;

      if (resultSet != null
            && !ArrayUtils.isEmpty(resultSet.items)) {
         // When several items come back, the last value seen for each property wins.
         for (ResultItem item : resultSet.items) {
            for (PropertyValue pv : item.properties) {
               if (HAS_PRIVILEGES.equalsIgnoreCase(pv.propertyName)) {
                  hasPrivilege = (Boolean) pv.value;
               } else if (DISABLED_METHOD.equalsIgnoreCase(pv.propertyName)) {
                  List disabledMethods = Arrays.asList((String[]) pv.value);
                  // Creation is blocked when CreateClusterEx is among the folder's disabled
                  // methods.
                  isCreateClusterAllowed = !disabledMethods.contains(CREATE_CLUSTER_EX);
               }
            }
         }
      }

      // Both conditions must hold: the privilege is granted and the method is not disabled.
      return hasPrivilege && isCreateClusterAllowed;
   }
}

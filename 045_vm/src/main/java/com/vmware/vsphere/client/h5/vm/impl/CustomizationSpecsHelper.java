package com.vmware.vsphere.client.h5.vm.impl;

import com.vmware.cis.data.api.PropertyPredicate;
import com.vmware.cis.data.api.QueryService;
import com.vmware.cis.data.api.ResourceItem;
import com.vmware.cis.data.api.ResultSet;
import com.vmware.cis.data.query.util.QueryServiceFactory;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.vim.security.AuthorizationUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Helper class which encapsulates the logic to determine if a client user has
 * a specific permissions: CustomizeSpec, ReadCustomizeSpec or ModifyCustomizeSpec.
 */
public class CustomizationSpecsHelper {

   private static final String PROP_GRANTED_PRIV = "grantedPrivileges";
   private static final String CUSTOMIZE_PRIV = "VirtualMachine.Provisioning.Customize";
   private static final String READ_SPEC_PRIV = "VirtualMachine.Provisioning.ReadCustSpecs";
   private static final String MODIFY_SPEC_PRIV = "VirtualMachine.Provisioning.ModifyCustSpecs";

   private QueryServiceFactory _queryServiceFactory;

   public CustomizationSpecsHelper(QueryServiceFactory queryServiceFactory) {
      this._queryServiceFactory = queryServiceFactory;
   }

   /**
    * Checks if the user has customize spec privilege granted on virtual machine level.
    *
    * @param vmRef Reference to the virtual machine.
    * @return True if the CustomizeSpec privilege is granted on the virtual machine.
    * False otherwise.
    */
   public boolean isCustomizeSpecPrivilegeGrantedOnVm(ManagedObjectReference vmRef) {
      // grantedPrivileges is the only property selected, so it is at index 0.
      String[] vmGrantedPrivs = (String[]) fetchPropertiesForMor(vmRef, PROP_GRANTED_PRIV).get(0);
      return AuthorizationUtil.isPrivilegeGranted(new String[] { CUSTOMIZE_PRIV }, vmGrantedPrivs);
   }

   /**
    * Checks if the user has CustomizeSpec Read and Modify privileges granted
    * on vCenter level.
    *
    * @param vcRef Reference to a vCenter instance.
    * @return The result of granted ReadCustomizeSpec and ModifyCustomizeSpec privileges
    * checks on vCenter level.
    */
   public List<Boolean> areCustSpecsPrivilegesGrantedOnVcenter(ManagedObjectReference vcRef) {
      // The returned list is positional: index 0 is the read-spec check and index 1 the
      // modify-spec check.
      String[] vcGrantedPrivs = (String[]) fetchPropertiesForMor(vcRef, PROP_GRANTED_PRIV).get(0);

      List<Boolean> result = new ArrayList<Boolean>();
      result.add(AuthorizationUtil
            .isPrivilegeGranted(new String[] { READ_SPEC_PRIV }, vcGrantedPrivs));

      result.add(AuthorizationUtil
            .isPrivilegeGranted(new String[] { MODIFY_SPEC_PRIV }, vcGrantedPrivs));

      return result;
   }

   /**
    * Returns the requested property values of the VM found by model key.
    */
   public List<Object> fetchVmProperties(ManagedObjectReference vmRef,
         String... properties) {
      return fetchPropertiesForMor(vmRef, properties);
   }

   /**
    * Selects by model key and reads only the first result item.
    */
   private List<Object> fetchPropertiesForMor(ManagedObjectReference mor, String... properties) {
      QueryService queryService = _queryServiceFactory.getQueryService();

      ResultSet propertiesResult = queryService.select(properties)
            .from(mor.getType())
            .where("@modelKey", PropertyPredicate.ComparisonOperator.EQUAL, mor)
            .fetch();

      return ((ResourceItem) propertiesResult.getItems().get(0)).getPropertyValues();
   }
}

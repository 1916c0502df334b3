package com.vmware.vsphere.client.provisioning.util;

import com.vmware.vim.binding.vim.ComputeResource;
import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vim.cluster.ConfigInfoEx;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.util.QueryUtil;
import com.vmware.vise.vim.commons.ManagedObjectUtil;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Checks of the compute resource a template is deployed on.
 */
public final class ProvisioningResourcePoolUtil {
   private static final String HOST_PARENT_PROPERTY = "parent";
   private static final String HOST_CONNECTION_STATE_PROPERTY = "runtime.connectionState";

   private ProvisioningResourcePoolUtil() {
   }

   /**
    * The properties of the target's compute resource: of the target itself, or of the compute
    * resource a host target belongs to.
    */
   public static PropertyValue[] getComputeResourceProperties(ManagedObjectReference target,
         DataService dataService, String[] properties) throws Exception {
      ManagedObjectReference computeResource = target;
      if (ManagedObjectUtil.isOfType(target, HostSystem.class)) {
         computeResource = QueryUtil.getProperty(dataService, target, HOST_PARENT_PROPERTY);
         if (computeResource == null) {
            return new PropertyValue[0];
         }
      }
      return QueryUtil.getProperties(dataService, computeResource, properties);
   }

   /**
    * @return whether one of the hosts is connected; false for none
    */
   public static boolean atLeastOneHostConnected(DataService dataService,
         ManagedObjectReference[] hosts) throws Exception {
      if (ArrayUtils.isEmpty(hosts)) {
         return false;
      }
      PropertyValue[] states = QueryUtil.getProperty(dataService, hosts, HOST_CONNECTION_STATE_PROPERTY);
      if (states != null) {
         for (PropertyValue state : states) {
            if (state != null && HostSystem.ConnectionState.connected.equals(state.value)) {
               return true;
            }
         }
      }
      return false;
   }

   /**
    * The message that the target has no connected host: the host itself, or every host of the
    * cluster or compute resource.
    */
   public static String getHostsNotConnectionError(ManagedObjectReference target,
         ComputeResource.ConfigInfo computeResourceConfig) {
      if (ManagedObjectUtil.isOfType(target, HostSystem.class)
            || !(computeResourceConfig instanceof ConfigInfoEx)) {
         return ProvisioningServiceUtil.getLocalizedString("error.hostNotConnected");
      }
      return ProvisioningServiceUtil.getLocalizedString("error.noConnectedHosts");
   }

   /**
    * @return whether the configuration is that of a cluster whose DRS is off
    */
   public static boolean isDrsDisabled(ComputeResource.ConfigInfo computeResourceConfig) {
      if (!(computeResourceConfig instanceof ConfigInfoEx)) {
         return false;
      }
      ConfigInfoEx clusterConfig = (ConfigInfoEx) computeResourceConfig;
      return clusterConfig.drsConfig == null || !Boolean.TRUE.equals(clusterConfig.drsConfig.enabled);
   }
}

/*
 * Builds the health-check settings for a distributed switch. The method fetches the switch's name
 * and health-check configs through the injected query binding service. It then copies the enable
 * flag, a localized enabled/disabled label and the interval of the VLAN/MTU and teaming configs
 * into a new DvsHealthCheckSettingsData. Any label still unset is finally replaced with the
 * localized "na" string, so both labels are always filled.
 */
package com.vmware.vsphere.client.h5.network.dvs.healthcheck;

import com.vmware.cis.data.api.binding.QueryBindingService;
import com.vmware.vim.binding.vim.DistributedVirtualSwitch.HealthCheckConfig;
import com.vmware.vim.binding.vim.dvs.VmwareDistributedVirtualSwitch.TeamingHealthCheckConfig;
import com.vmware.vim.binding.vim.dvs.VmwareDistributedVirtualSwitch.VlanMtuHealthCheckConfig;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.annotation.ModelMetadata;
import com.vmware.vise.data.query.internal.PropertyProviderBean;
import com.vmware.vsphere.client.h5.network.dvs.healthcheck.model.DvsHealthCheckSettingsData;
import com.vmware.vsphere.client.h5.network.dvs.healthcheck.model.DvsHealthCheckSettingsQueryBinding;
import com.vmware.vsphere.client.h5.network.util.NetworkStringUtil;

import org.apache.commons.lang.ArrayUtils;

/** 
* This class is for dvs health check manage tab
* 
*/
public class DvsHealthCheckManagePropertyProvider implements PropertyProviderBean {

   /**
    * Set once by the constructor and used on every call to run the typed query against the switch.
    */
   private QueryBindingService _queryBindingService;
   
   public DvsHealthCheckManagePropertyProvider(QueryBindingService queryBindingService) {
      _queryBindingService = queryBindingService;
   }

   /**
    * Returns data for vlan mtu and teaming & failover healthCheckConfig specific to the corresponding object mor.
    */
   @ModelMetadata(type = "VmwareDistributedVirtualSwitch", propertyNamespace = "dvsHealthCheckManage", property = "dvsHealthCheckSettingsData")
   public DvsHealthCheckSettingsData getDvsHealthCheckSettingsData(ManagedObjectReference dvsMor) {
      DvsHealthCheckSettingsQueryBinding dvsHealthCheckSettingsQueryBinding = _queryBindingService
               .prepare(DvsHealthCheckSettingsQueryBinding.class).fetch(dvsMor);
      // check dvsHealthCheckSettingsQueryBinding is valid
      DvsHealthCheckSettingsData dvsHealthCheckSettingsData = new DvsHealthCheckSettingsData();
      // All three conditions must hold before anything is copied; a null binding, a null or empty
      // config array or a missing name leaves the result with only the "na" labels set at the end.
      if (dvsHealthCheckSettingsQueryBinding != null
               && ArrayUtils.isNotEmpty(dvsHealthCheckSettingsQueryBinding.healthCheckConfig)
               && dvsHealthCheckSettingsQueryBinding.name != null) {
         dvsHealthCheckSettingsData.name = dvsHealthCheckSettingsQueryBinding.name;
         for (HealthCheckConfig config : dvsHealthCheckSettingsQueryBinding.healthCheckConfig) {
            // Null entries or entries without an enable flag are skipped, so that kind's label
            // stays null and later becomes "na". A later entry of the same kind overwrites an
            // earlier one.
            if (config != null && config.enable != null) {
               // 1.1 vlan mtu healthCheckConfig setting.
               if (config instanceof VlanMtuHealthCheckConfig) {
                  dvsHealthCheckSettingsData.vlanMtuEnabled = config.enable;
                  // For example, enable true gives the localized "enabled" string and false gives
                  // "disabled".
                  dvsHealthCheckSettingsData.vlanMtuEnabledLabel = config.enable.booleanValue() ? NetworkStringUtil
                           .getString("enabled") : NetworkStringUtil.getString("disabled");
                  dvsHealthCheckSettingsData.vlanMtuInterval = config.interval;
               }
               // 1.2 teaming & failover healthCheckConfig setting.
               if (config instanceof TeamingHealthCheckConfig) {
                  dvsHealthCheckSettingsData.teamingAndFailoverEnabled = config.enable;
                  dvsHealthCheckSettingsData.teamingAndFailoverEnabledLabel = config.enable
                           .booleanValue() ? NetworkStringUtil.getString("enabled") : NetworkStringUtil
                           .getString("disabled");
                  dvsHealthCheckSettingsData.teamingAndFailoverInterval = config.interval;
               }
            }
         }
      }
      // 1.3 empty label setting.
      dvsHealthCheckSettingsData.vlanMtuEnabledLabel = dvsHealthCheckSettingsData.vlanMtuEnabledLabel != null ? dvsHealthCheckSettingsData.vlanMtuEnabledLabel
               : NetworkStringUtil.getString("na");
      // As with the VLAN/MTU label just above, the teaming label falls back to "na" when no usable
      // teaming config was found.
      dvsHealthCheckSettingsData.teamingAndFailoverEnabledLabel = dvsHealthCheckSettingsData.teamingAndFailoverEnabledLabel != null ? dvsHealthCheckSettingsData.teamingAndFailoverEnabledLabel
               : NetworkStringUtil.getString("na");

      return dvsHealthCheckSettingsData;
   }
}

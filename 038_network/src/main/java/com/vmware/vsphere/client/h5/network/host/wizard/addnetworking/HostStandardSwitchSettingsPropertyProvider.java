/*
 * Suggests a name for a new standard switch on a host. It reads the host's existing virtual
 * switches through the query executor and returns the first name made of the vSwitch prefix and a
 * counter that no existing switch uses.
 */
package com.vmware.vsphere.client.h5.network.host.wizard.addnetworking;

import com.vmware.vim.binding.vim.host.VirtualSwitch;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.annotation.ModelMetadata;
import com.vmware.vise.data.query.internal.PropertyProviderBean;
import com.vmware.vise.data.query.util.QueryExecutor;

import java.util.HashSet;
import java.util.Set;

public class HostStandardSwitchSettingsPropertyProvider implements PropertyProviderBean {

   private static final String V_SWITCH = "vSwitch";
   private static final String CONFIG_NETWORK_VSWITCH = "config.network.vswitch";
   private QueryExecutor _queryExecutor;

   public HostStandardSwitchSettingsPropertyProvider(QueryExecutor queryExecutor) {
      this._queryExecutor = queryExecutor;
   }

   @ModelMetadata(type = "HostSystem", propertyNamespace = "host", property = "uniqueStandardSwitchName")
   public String getUniqueStandardSwitchName(ManagedObjectReference host) throws Exception {
      VirtualSwitch[] vSwitches = (VirtualSwitch[]) _queryExecutor
            .getProperty(host, CONFIG_NETWORK_VSWITCH);

      // A null switch array counts as no switches, so the search then returns vSwitch0.
      Set<String> vSwitchNames = new HashSet<String>();
      if (vSwitches != null) {
         for (VirtualSwitch vSwitch : vSwitches) {
            vSwitchNames.add(vSwitch.name);
         }
      }

      int index = 0;
      // The loop always ends because the set of taken names is finite. For example, with vSwitch0
      // and vSwitch2 taken, index 0 is skipped and vSwitch1 is returned, so gaps are filled before
      // higher numbers are used.
      while (true) {
         String name = String.format("%s%d", V_SWITCH, index);
         if (!vSwitchNames.contains(name)) {
            return name;
         }

         index++;
      }
   }
}

/*
 * Builds the properties model for creating a distributed portgroup from the switch data fetched
 * for it. The model says whether network resource pools apply, which pools can be picked, and
 * carries the PVLAN config. The public entry point creates an empty model and fills it in two
 * steps. Each step returns early on null input, so a null input gives a model left at its
 * defaults. The pool step chooses one of two source arrays by NIOC version, sorts the pools by
 * name ignoring case, and puts a "none" entry with key "-1" first.
 */
package com.vmware.vsphere.client.h5.network.dvportgroup.create;

import com.vmware.vim.binding.vim.dvs.NetworkResourcePool;
import com.vmware.vim.binding.vim.dvs.VmVnicNetworkResourcePool;
import com.vmware.vsphere.client.h5.network.dvportgroup.create.model.CreateDvPortgroupProperties;
import com.vmware.vsphere.client.h5.network.dvportgroup.create.model.CreateDvPortgroupPropertiesData;
import com.vmware.vsphere.client.h5.network.util.NetworkStringUtil;
import com.vmware.vsphere.client.h5.network.util.NetworkUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.apache.commons.lang3.ArrayUtils;

public class CreateDvPortgroupParser {

   /**
    * Holds only static helpers, so it cannot be instantiated.
    */
   private CreateDvPortgroupParser() {

   }

   /**
    * Always returns a non-null model; when dvPortgroupData is null, no pool or PVLAN field is set.
    */
   public static CreateDvPortgroupProperties getCreateDvPortgroupProperties(
         CreateDvPortgroupPropertiesData dvPortgroupData) {
      final CreateDvPortgroupProperties properties = new CreateDvPortgroupProperties();
      setNetworkResourcePool(dvPortgroupData, properties);
      setVlanSettings(dvPortgroupData, properties);
      return properties;
   }

   private static void setNetworkResourcePool(final CreateDvPortgroupPropertiesData dvPortgroupData,
         final CreateDvPortgroupProperties properties) {
      if (dvPortgroupData == null) {
         return;
      }

      // Network resource pools are supported only for version two and three of NIOC
      if (dvPortgroupData.networkResourceManagementSupported && dvPortgroupData.niocVersion != null
            && (dvPortgroupData.niocVersion.intValue() == 2 || dvPortgroupData.niocVersion.intValue() == 3)) {
         properties.isNetworkResourcePoolSupported = true;
         // VmVnicNetworkResourcePools are supported only for the third version of NIOC
         properties.isVmVnicResourcePoolSupported = dvPortgroupData.niocVersion.intValue() == 3;

         ArrayList<CreateDvPortgroupProperties.NetworkResourcePool> networkResourcePools = new ArrayList<>();

         // Select the default value
         properties.networkResourcePoolKey = "-1";

         // Depending on the NIOC version, we set the type of resources
         if (properties.isVmVnicResourcePoolSupported) {

            if (!ArrayUtils.isEmpty(dvPortgroupData.vmVnicNetworkResourcePools)) {
               for (VmVnicNetworkResourcePool vmVnicResourcePool : dvPortgroupData.vmVnicNetworkResourcePools) {
                  networkResourcePools.add(createResourcePool(vmVnicResourcePool.key, vmVnicResourcePool.name));
               }
            }

         } else {

            if (!ArrayUtils.isEmpty(dvPortgroupData.networkResourcePools)) {
               for (NetworkResourcePool networkResourcePool : dvPortgroupData.networkResourcePools) {
                  // System pools are dropped from the choices; this filter applies only on the
                  // NIOC 2 path.
                  if (!NetworkUtil.isSystemNetworkResourcePool(networkResourcePool.key)) {
                     networkResourcePools.add(createResourcePool(networkResourcePool.key, networkResourcePool.name));
                  }
               }
            }
         }

         // Sort the network resource pools by name
         if (networkResourcePools.size() > 1) {
            Collections.sort(networkResourcePools, new Comparator<CreateDvPortgroupProperties.NetworkResourcePool>() {
               @Override
               public int compare(CreateDvPortgroupProperties.NetworkResourcePool nrp1,
                     CreateDvPortgroupProperties.NetworkResourcePool nrp2) {
                  return nrp1.name.compareToIgnoreCase(nrp2.name);
               }
            });
         }

         // Create and add the default value;
         CreateDvPortgroupProperties.NetworkResourcePool defaultResourcePool =
               new CreateDvPortgroupProperties.NetworkResourcePool();
         defaultResourcePool.key = "-1";
         defaultResourcePool.name = NetworkStringUtil.getString("dvpg.policy.iorm.pool.none");
         // Inserting at index 0 after the sort keeps "none" first whatever its localized name.
         networkResourcePools.add(0, defaultResourcePool);

         properties.networkResourcePools = networkResourcePools;
      } else {
         // On this path networkResourcePools and networkResourcePoolKey are left unset.
         properties.isNetworkResourcePoolSupported = false;
      }
   }

   private static void setVlanSettings(final CreateDvPortgroupPropertiesData dvPortgroupData,
         final CreateDvPortgroupProperties properties) {
      if (dvPortgroupData == null) {
         return;
      }

      // The PVLAN config is assigned as the same reference, not rebuilt.
      properties.pvlanConfig = dvPortgroupData.pvlanConfig;
   }

   private static CreateDvPortgroupProperties.NetworkResourcePool createResourcePool(String key, String name) {
      CreateDvPortgroupProperties.NetworkResourcePool resourcePool =
            new CreateDvPortgroupProperties.NetworkResourcePool();

      resourcePool.key = key;
      resourcePool.name = name;

      return resourcePool;
   }

}

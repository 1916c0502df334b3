/*
 * Builds the command specs for creating a distributed switch: the switch itself, enabling resource
 * management, and a default portgroup. The NIOC version and LACP API version depend on the chosen
 * switch version and come from a dotted-number comparison of that version string. Uplink names
 * come from a localized template. buildDvsCreateCommandSpec needs a non-null selectedVersion,
 * because the version comparator throws on null.
 */
package com.vmware.vsphere.client.h5.network.dvs.create;

import com.vmware.vim.binding.vim.DistributedVirtualSwitch;
import com.vmware.vim.binding.vim.dvs.DistributedVirtualPortgroup;
import com.vmware.vim.binding.vim.dvs.ProductSpec;
import com.vmware.vim.binding.vim.dvs.VmwareDistributedVirtualSwitch;
import com.vmware.vsphere.client.dvs.api.spec.DvsChangeResMgmtCommandSpec;
import com.vmware.vsphere.client.dvs.api.spec.DvsCreateCommandSpec;
import com.vmware.vsphere.client.dvs.api.spec.DvsCreatePortgroupCommandSpec;
import com.vmware.vsphere.client.h5.network.dvs.create.model.DvsCreateWizardMutationSpec;
import com.vmware.vsphere.client.h5.network.util.NetworkStringUtil;

import java.util.ArrayList;
import java.util.List;

public class DvsCreateWizardSpecBuilder {

   /**
    * Default portgroups use early binding and start with 8 ports, with autoExpand set in
    * buildDvsCreatePortgroupCommandSpec.
    */
   private static final String DEFAULT_PORT_BINDING = DistributedVirtualPortgroup.PortgroupType.earlyBinding.toString();
   private static final int DEFAULT_NUMBER_OF_PORTS = 8;


   public DvsCreateCommandSpec buildDvsCreateCommandSpec(DvsCreateWizardMutationSpec spec) {
      DvsCreateCommandSpec dvsCreateCommandSpec =
         new DvsCreateCommandSpec();

      dvsCreateCommandSpec.mor = spec.parentEntityMor;

      dvsCreateCommandSpec.createSpec = new DistributedVirtualSwitch.CreateSpec();

      // Create product spec
      dvsCreateCommandSpec.createSpec.productInfo = new ProductSpec();
      dvsCreateCommandSpec.createSpec.productInfo.version = spec.selectedVersion;

      // Create config spec
      dvsCreateCommandSpec.createSpec.configSpec = new VmwareDistributedVirtualSwitch.ConfigSpec();
      dvsCreateCommandSpec.createSpec.configSpec.name = spec.uniqueDvsName;
      // The cast succeeds because configSpec was just created as a
      // VmwareDistributedVirtualSwitch.ConfigSpec. The offload id is set only when provided;
      // otherwise the field keeps its default.
      if (spec.networkOffloadSpecId != null) {
         ((VmwareDistributedVirtualSwitch.ConfigSpec)dvsCreateCommandSpec.createSpec.configSpec).networkOffloadSpecId =
            spec.networkOffloadSpecId;
      }

      // Set NIOC version
      dvsCreateCommandSpec.createSpec.configSpec.networkResourceControlVersion =
         getNiocVersion(spec.selectedVersion);

      // LACP API version
      ((VmwareDistributedVirtualSwitch.ConfigSpec)dvsCreateCommandSpec.createSpec.configSpec)
            .lacpApiVersion = getLacpApiVersion(spec.selectedVersion);

      // Uplink port policy
      dvsCreateCommandSpec.createSpec.configSpec.uplinkPortPolicy = getUplinkPortPolicy(spec.numberOfUplinks);

      return dvsCreateCommandSpec;
   }

   public DvsChangeResMgmtCommandSpec buildDvsChangeResMgmtCommandSpec() {
      DvsChangeResMgmtCommandSpec spec = new DvsChangeResMgmtCommandSpec();
      spec.isResMgmtEnabled = true;

      return spec;
   }

   public DvsCreatePortgroupCommandSpec buildDvsCreatePortgroupCommandSpec(String name) {

      DvsCreatePortgroupCommandSpec spec = new DvsCreatePortgroupCommandSpec();

      spec.configSpec = new DistributedVirtualPortgroup.ConfigSpec();
      spec.configSpec.name = name;
      spec.configSpec.type = DEFAULT_PORT_BINDING;
      spec.configSpec.autoExpand = true;
      spec.configSpec.numPorts = DEFAULT_NUMBER_OF_PORTS;

      return spec;
   }

   /**
    * Returns the NIOC version for the provided dvs version.
    */
   private String getNiocVersion(String dvsVersion) {
      VersionComparator comparator = new VersionComparator(dvsVersion);

      // Example: "5.1.0" gets version2, while "6.0.0" and "7.0.3" get version3. Anything below
      // 5.0.0 gets null, and so does anything between 5.5.0 and 6.0.0 such as "5.5.1", which is
      // above 5.5.0 but below 6.0.0.
      if (comparator.isGreaterThanOrEqualTo("5.0.0") && comparator.isLesserThanOrEqualTo("5.5.0")) {
         return DistributedVirtualSwitch.NetworkResourceControlVersion.version2.toString();
      } else if (comparator.isGreaterThanOrEqualTo("6.0.0")) {
         return DistributedVirtualSwitch.NetworkResourceControlVersion.version3.toString();
      } else {
         return null;
      }
   }

   /**
    * Returns the LACP API version for the provided dvs version.
    */
   private String getLacpApiVersion(String dvsVersion) {
      VersionComparator comparator = new VersionComparator(dvsVersion);

      // Only an exact match counts: "5.1" compares lower than "5.1.0" because it has fewer parts,
      // so it falls through to null. "5.5.0" and above get multipleLag, and anything else gets
      // null.
      if (comparator.isEqualTo("5.1.0")) {
         return VmwareDistributedVirtualSwitch.LacpApiVersion.singleLag.toString();
      } else if (comparator.isGreaterThanOrEqualTo("5.5.0")) {
         return VmwareDistributedVirtualSwitch.LacpApiVersion.multipleLag.toString();
      } else {
         return null;
      }
   }

   private DistributedVirtualSwitch.UplinkPortPolicy getUplinkPortPolicy(int numberOfUplinks) {
      List<String> uplinkPortNames = new ArrayList<String>(numberOfUplinks);
      // Each {0} in the template is replaced with the 1-based index, so 3 uplinks give the
      // template filled with 1, 2 and 3, in that order.
      String uplinkNameTemplate = NetworkStringUtil.getString("dvs.uplink.nameTemplate");
      for (int i = 0; i < numberOfUplinks; i++) {
         uplinkPortNames.add(i, uplinkNameTemplate.replaceAll("\\{0\\}", Integer.toString(i + 1)));
      }

      DistributedVirtualSwitch.NameArrayUplinkPortPolicy policy =
            new DistributedVirtualSwitch.NameArrayUplinkPortPolicy();
      policy.uplinkPortName = uplinkPortNames.toArray(new String[uplinkPortNames.size()]);

      return policy;
   }

   /**
    * Holds one dotted version and compares it against others part by part as integers.
    */
   private class VersionComparator {
      private String _version;

      VersionComparator(String version) {
         if (version == null) {
            throw new IllegalArgumentException("Version cannot be null");
         }

         _version = version;
      }

      boolean isGreaterThanOrEqualTo(String toCompare) {
         return compare(_version, toCompare) >= 0;
      }

      boolean isLesserThanOrEqualTo(String toCompare) {
         return compare(_version, toCompare) <= 0;
      }

      boolean isEqualTo(String toCompare) {
         return compare(_version, toCompare) == 0;
      }

      /**
       * Parts are compared numerically, so "5.10.0" is greater than "5.9.0". When all shared parts
       * are equal, the string with more parts is greater, so "6.0" is less than "6.0.0". A
       * non-numeric part makes Integer.valueOf throw NumberFormatException.
       */
      private int compare(String s1, String s2) {
         String splitter = "\\.";
         String[] aParts = s1.split(splitter);
         String[] bParts = s2.split(splitter);

         for (int i = 0; i < Math.min(aParts.length, bParts.length); i++) {
            if (Integer.valueOf(aParts[i]) < Integer.valueOf(bParts[i])) {
               return -1;
            } else if (Integer.valueOf(aParts[i]) > Integer.valueOf(bParts[i])) {
               return 1;
            }
         }

         if (aParts.length == bParts.length) {
            return 0;
         } else {
            return aParts.length > bParts.length ? 1 : -1;
         }
      }
   }
}

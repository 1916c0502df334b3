/*
 * Reports PTP service and firewall client status from the queried host config and resolves the
 * host's PTP virtual NIC data. The status getters pass the queried ServiceInfo and FirewallInfo to
 * TimeConfigUtil under a single key. The vnic getters do not use queried fields. Each call goes
 * through getPtpNetConfig, which fetches the host and its virtual NIC manager as managed objects
 * through the provider reference. getPtpVnicData matches the selected vnic key against the
 * candidate list built by getAllVnicsData.
 */
package com.vmware.vsphere.client.h5.host.model;

import com.vmware.cis.data.api.binding.IdentifiableQueryBinding;
import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vim.host.ConfigManager;
import com.vmware.vim.binding.vim.host.FirewallInfo;
import com.vmware.vim.binding.vim.host.Service;
import com.vmware.vim.binding.vim.host.ServiceInfo;
import com.vmware.vim.binding.vim.host.VirtualNic;
import com.vmware.vim.binding.vim.host.VirtualNicManager;
import com.vmware.vim.binding.vim.host.VirtualNicManagerInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vsphere.client.h5.host.config.spec.PtpTimeConfigVnicSpec;
import com.vmware.vsphere.client.h5.host.util.HostStringUtil;
import com.vmware.vsphere.client.h5.host.util.TimeConfigUtil;

import java.util.ArrayList;
import java.util.List;

@QueryBinding("HostSystem")
public class PtpTimeConfigData extends IdentifiableQueryBinding {

   /**
    * This key is used both for the service lookups and for the firewall client lookups below.
    */
   private static final String PTP_SERVICE_KEY = "ptpd";

   @Property("HostSystem/config/service")
   public transient ServiceInfo services;

   @Property("HostSystem/config/firewall")
   public transient FirewallInfo firewallInfo;

   @Property("HostSystem/capability/precisionTimeProtocolSupported")
   public boolean isPrecisionTimeProtocolSupported;

   public String getPtpServiceStatus() {
      return TimeConfigUtil.getServiceStatus(services, PTP_SERVICE_KEY);
   }

   public String getPtpClientStatusLabel() {
      return TimeConfigUtil.getClientStatus(firewallInfo, PTP_SERVICE_KEY);
   }

   public boolean getPtpClientStatus() {
      return TimeConfigUtil.getClientEnabled(firewallInfo, PTP_SERVICE_KEY);
   }

   /**
    * Returns null when there is no PTP net config, and otherwise one spec per candidate vnic in
    * candidate order. getPtpNetConfig is called twice here, and each call resolves the managed
    * objects again.
    */
   public List<PtpTimeConfigVnicSpec> getAllVnicsData() {
      if (this.getPtpNetConfig() != null) {
         VirtualNic[] ptpVnics = this.getPtpNetConfig().getCandidateVnic();
         List<PtpTimeConfigVnicSpec> ptpVnicsData = new ArrayList<>(ptpVnics.length);
         for (VirtualNic vnic : ptpVnics) {
            PtpTimeConfigVnicSpec ptpVnic = new PtpTimeConfigVnicSpec();
            ptpVnic.vnic = vnic.device;
            ptpVnic.ipAddress = vnic.spec.ip.ipAddress;
            ptpVnic.subnetMask = vnic.spec.ip.subnetMask;
            // The stored key is what getPtpVnicData compares against the selected vnic entry.
            ptpVnic.vnicKey = vnic.key;
            ptpVnicsData.add(ptpVnic);
         }
         return ptpVnicsData;
      }
      return null;
   }

   /**
    * Falls back to the placeholder spec when there is no PTP config, no selection, or no match.
    * Only the first selected entry is used. For example, with selected ["k1"] and candidates keyed
    * k0 and k1, the k1 spec is returned.
    */
   public PtpTimeConfigVnicSpec getPtpVnicData() {
      PtpTimeConfigVnicSpec empty = this.emptyData();

      VirtualNicManager.NetConfig ptpNetConfig = this.getPtpNetConfig();
      if (ptpNetConfig == null) {
         return empty;
      }

      String[] selectedVnic = ptpNetConfig.getSelectedVnic();
      if (selectedVnic == null) {
         return empty;
      }

      String ptpVnic = selectedVnic[0];
      if (ptpVnic != null) {
         List<PtpTimeConfigVnicSpec> allVnics = this.getAllVnicsData();
         for (PtpTimeConfigVnicSpec vnicData : allVnics) {
            if (ptpVnic.equals(vnicData.vnicKey)) {
               return vnicData;
            }
         }
      }
      return empty;
   }

   /**
    * The address, mask and device fields are filled with the localized string for the given label
    * key. vnicKey stays null.
    */
   private PtpTimeConfigVnicSpec emptyData() {
      String empty = HostStringUtil.getString("host.hardware.firmware.na.label");
      PtpTimeConfigVnicSpec emptyData = new PtpTimeConfigVnicSpec();
      emptyData.ipAddress = empty;
      emptyData.subnetMask = empty;
      emptyData.vnic = empty;
      return emptyData;
   }

   /**
    * Returns false when no ptpd service entry is found.
    */
   public boolean getPtpServiceState() {
      Service service = TimeConfigUtil.getService(services, PTP_SERVICE_KEY);
      return service == null ? false : service.isRunning();
   }

   // Returns the PTP net config of the host's virtual NIC manager, or null if there is none
   // or it cannot be retrieved.
   private VirtualNicManager.NetConfig getPtpNetConfig() {
      // Any exception during the lookup, such as a provider that is not a reference or a failed
      // fetch, becomes null. Callers then see it the same way as a host without a PTP net config.
      try {
         ManagedObjectReference hostMor = (ManagedObjectReference) this.provider;
         HostSystem hostSystem = (HostSystem) ManagedObjectUtil.getManagedObject(hostMor);
         ConfigManager configManager = hostSystem.getConfigManager();
         ManagedObjectReference vnicMgrMor = configManager.getVirtualNicManager();
         VirtualNicManager vNicManager = (VirtualNicManager) ManagedObjectUtil.getManagedObject(vnicMgrMor);

         VirtualNicManagerInfo info = vNicManager.getInfo();
         VirtualNicManager.NetConfig[] netConfig = info.netConfig;

         // Returns the first net config whose NIC type equals the name of the ptp enum constant.
         for (VirtualNicManager.NetConfig config : netConfig) {
            if (config.getNicType().equals(VirtualNicManager.NicType.ptp.name())) {
               return config;
            }
         }
         return null;
      } catch (Exception ex) {
         return null;
      }
   }

}

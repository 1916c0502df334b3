package com.vmware.vsphere.client.hostclient.impl;

import com.vmware.vim.binding.vim.ComputeResource;
import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vim.Network;
import com.vmware.vim.binding.vim.OpaqueNetwork;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.dvs.DistributedVirtualPortgroup;
import com.vmware.vim.binding.vim.dvs.DistributedVirtualSwitchManager;
import com.vmware.vim.binding.vim.host.ActiveDirectoryInfo;
import com.vmware.vim.binding.vim.host.AuthenticationStoreInfo;
import com.vmware.vim.binding.vim.host.CertificateManager;
import com.vmware.vim.binding.vim.host.VsanSystem;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.ModelMetadata;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.QueryUtil;
import com.vmware.vise.data.query.type;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vise.vim.commons.VimSessionUtil;
import com.vmware.vise.vim.commons.vcservice.VcService;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The property provider contains extension points for property retrieval on
 * HostSystem objects.
 */
public class HostSystemPropertyProvider extends HostClientPropertyProviderBase {

   private static final Log _logger = LogFactory.getLog(HostSystemPropertyProvider.class);

   public HostSystemPropertyProvider(DataService dataService){
      super(dataService);
   }

   /**
    * Returns the datacenter reference to which the inventory node belongs.
    *
    * @param hostRef the host to query for the property.
    *
    * @return the mo reference.
    */
   @type("HostSystem")
   public ManagedObjectReference getDc(ManagedObjectReference hostRef) {
      // A fixed reference is returned and hostRef is not consulted, so every host reports the same
      // datacenter.
      return HostClientTypes.DATACENTER;
   }

   /**
    * Returns the environment browser reference for compute resource. The
    * reference is loaded remotely then it is returned as a query result.
    *
    * @param hostRef the host to query for the property.
    *
    * @return the mo reference.
    */
   @type("HostSystem")
   public ManagedObjectReference getEnvironmentBrowser(ManagedObjectReference hostRef) throws Exception {
      // The compute resource is the fixed host client reference, not one derived from hostRef.
      ComputeResource resource = (ComputeResource)ManagedObjectUtil.getManagedObject(HostClientTypes.COMPUTE_RESOURCE);
      return resource.getEnvironmentBrowser();
   }

   /**
    * Returns the resource pool reference for compute resource.
    *
    * @param hostRef the host to query for the property.
    *
    * @return the mo reference.
    */
   @type("HostSystem")
   public ManagedObjectReference getResourcePool(ManagedObjectReference hostRef)
         throws Exception {
      // As with getDc, the same reference is returned whatever hostRef is.
      return HostClientTypes.RESOURCE_POOL;
   }

   /**
    * Returns the virtual machine folder reference for compute resource.
    *
    * @param hostRef the host to query for the property.
    *
    * @return the mo reference.
    */
   @type("HostSystem")
   public ManagedObjectReference getVmFolder(ManagedObjectReference hostRef) {
      return HostClientTypes.VM_FOLDER;
   }

   /**
    * Returns whether current inventory node is connected to a standalone host.
    *
    * @param hostRef the host to query for the property.
    *
    * @return always true.
    */
   @type("HostSystem")
   public boolean getIsStandalone(ManagedObjectReference hostRef) {
      // Constant true for any hostRef.
      return true;
   }

   /**
    * Queries the distributed virtual switch manager for the config target of
    * the host client's host.
    *
    * @param hostRef the host whose server provides the switch manager.
    *
    * @return the dvs config target.
    */
   @type("HostSystem")
   public DistributedVirtualSwitchManager.DvsConfigTarget getDvsServiceConfig(ManagedObjectReference hostRef) throws Exception {
      // Only the server GUID of hostRef is used, to pick the service. The config target is queried
      // for the host from getHostClientHostRef, not for hostRef itself.
      VcService service = VimSessionUtil.getService(hostRef.getServerGuid());
      ManagedObjectReference dvSwitchManagerRef = service.getServiceInstanceContent().dvSwitchManager;
      DistributedVirtualSwitchManager manager = (DistributedVirtualSwitchManager)ManagedObjectUtil.getManagedObject(dvSwitchManagerRef);
      DistributedVirtualSwitchManager.DvsConfigTarget configTarget = manager.queryDvsConfigTarget(
            ManagedObjectUtil.getHostClientHostRef(), null);
      return configTarget;
   }

   /**
    * Implements property poweredOnVMs.@length which is evaluated by counting
    * the VMs which are pointed to by the vm property and amongst them count only the
    * VMs which runtime.powerState is poweredOn.
    *
    * @param hostRef the host to query for the property.
    *
    * @return The count of the powered on virtual machines on the host.
    */
   @ModelMetadata(type = "HostSystem", property = "poweredOnVMs._length")
   public int getPoweredOnVMs(ManagedObjectReference hostRef) throws Exception {

      // Counts only the exact poweredOn state. With 5 VMs of which 3 are poweredOn, 1 suspended
      // and 1 poweredOff, the result is 3. A null value compares unequal and is not counted.
      int poweredOnVms = 0;

      HostSystem host = (HostSystem) ManagedObjectUtil
            .getManagedObject(hostRef);

      // Power states for all VMs of the host are read through the data service in one call rather
      // than one fetch per VM.
      PropertyValue[] powerStates = QueryUtil.getProperty(_dataService,
            host.getVm(), "runtime.powerState");

      for (PropertyValue powerStatePair : powerStates) {

         VirtualMachine.PowerState powerState = (VirtualMachine.PowerState) powerStatePair.value;
         if (powerState == VirtualMachine.PowerState.poweredOn) {
            poweredOnVms++;
         }
      }

      return poweredOnVms;
   }

    /**
     * Returns the list of all VMs which are normal or of type PrimaryFTVM.
     * It returns an array of managed object references
     * @param hostRef the host to query for the property.
     */
    @type("HostSystem")
    public ManagedObjectReference[] getAllNormalVMOrPrimaryFTVM(ManagedObjectReference hostRef) throws Exception {
        HostSystem host = (HostSystem) ManagedObjectUtil.getManagedObject(hostRef);

        ManagedObjectReference[] vmRefs = host.getVm();

        // Uses the same filter as getAllNormalVMOrPrimaryFTVMLength, so the reported length
        // matches the length of this array.
        List<ManagedObjectReference> result = getAllNormalVMOrPrimaryFTVM(vmRefs);

        return result.toArray(new ManagedObjectReference[result.size()]);
    }

    /**
     * Implements property allNormalVMOrPrimaryFTVM.@length which is evaluated by counting
     * the VMs of the host which are normal or primary FT VMs.
     * @param hostRef the host to query for the property.
     * @return the count of all normal host vms and a primary FT vm.
     */
    @ModelMetadata(type = "HostSystem", property = "allNormalVMOrPrimaryFTVM._length")
    public int getAllNormalVMOrPrimaryFTVMLength(ManagedObjectReference hostRef) throws Exception {

        HostSystem host = (HostSystem) ManagedObjectUtil.getManagedObject(hostRef);

        ManagedObjectReference[] vmRefs = host.getVm();

        // Must stay in step with getAllNormalVMOrPrimaryFTVM, which applies the same filter to the
        // same vm list.
        return getAllNormalVMOrPrimaryFTVM(vmRefs).size();
    }

    /**
     * Gets the data for the host storage system.
     * @param hostRef the host to query for the property.
     * @return storage system managed object reference constant from {@link HostClientTypes#STORAGE_SYSTEM}
     */
    @type("HostSystem")
    public ManagedObjectReference getStorageSystem(ManagedObjectReference hostRef) {
        return HostClientTypes.STORAGE_SYSTEM;
    }

    /**
     * Gets the data for the host diagnostics system.
     * @param hostRef the host to query for the property.
     * @return diagnostic system managed object reference constant from {@link HostClientTypes#DIAGNOSTIC_SYSTEM}
     */
    @type("HostSystem")
    public ManagedObjectReference getDiagnosticSystem(ManagedObjectReference hostRef) {
        return HostClientTypes.DIAGNOSTIC_SYSTEM;
    }

    /**
     * Gets the data for the host datastore system.
     * @param hostRef the host to query for the property.
     * @return datastore system managed object reference constant from {@link HostClientTypes#DATASTORE_SYSTEM}
     */
    @type("HostSystem")
    public ManagedObjectReference getDatastoreSystem(ManagedObjectReference hostRef) {
        return HostClientTypes.DATASTORE_SYSTEM;
    }

    /**
     * Gets all Standard Networks of the host.
     * @param hostRef the host to query for the property.
     * @return array of networks managed object references.
     */
    @type("HostSystem")
    public ManagedObjectReference[] getStandardnetwork(ManagedObjectReference hostRef) throws Exception {
        HostSystem host = (HostSystem) ManagedObjectUtil.getManagedObject(hostRef);
        ManagedObjectReference[] hostNetwork = host.getNetwork();
        // The standard, opaque and DVPG lists all filter the same host.getNetwork() array and
        // differ only in the class passed, so each network lands in the list for its type.
        return HostClientUtil.filterManagedObjectsByType(hostNetwork, Network.class);
    }

    /**
     * Gets all Opaque Networks of the host.
     * @param hostRef the host to query for the property.
     * @return array of networks managed object references.
     */
    @type("HostSystem")
    public ManagedObjectReference[] getOpaquenetwork(ManagedObjectReference hostRef) throws Exception {
        HostSystem host = (HostSystem) ManagedObjectUtil.getManagedObject(hostRef);
        ManagedObjectReference[] hostNetwork = host.getNetwork();
        return HostClientUtil.filterManagedObjectsByType(hostNetwork, OpaqueNetwork.class);
    }

    /**
     * Gets all Distributed Virtual Portgroups of the host.
     * @param hostRef the host to query for the property.
     * @return array of networks managed object references.
     */
    @type("HostSystem")
    public ManagedObjectReference[] getDvpg(ManagedObjectReference hostRef) throws Exception {
        HostSystem host = (HostSystem) ManagedObjectUtil.getManagedObject(hostRef);
        ManagedObjectReference[] hostNetwork = host.getNetwork();
        return HostClientUtil.filterManagedObjectsByType(hostNetwork, DistributedVirtualPortgroup.class);
    }

    /**
     * Returns the count of  {@link HostSystem#getNetwork()}s.
     * It is pretending to be a list so it needs to contain number of networks.
     * @param hostRef the host to query for the property.
     * @return the count of networks is returned
     */
    @ModelMetadata(type = "HostSystem", property = "allNetwork._length")
    public int getAllNetworkCount(ManagedObjectReference hostRef) throws Exception {
        ManagedObjectReference[] networks = getAllNetwork(hostRef);
        // Null from getAllNetwork is reported as a length of 0 rather than throwing.
        return networks == null ? 0 : networks.length;
    }

    /**
     * Gets the data for the host network property.
     * @param hostRef the host to query for the property.
     * @return array of networks associated with the host.
     */
    @type("HostSystem")
    public ManagedObjectReference[] getAllNetwork(ManagedObjectReference hostRef) throws Exception {
        HostSystem host = (HostSystem) ManagedObjectUtil.getManagedObject(hostRef);
        return host.getNetwork();
    }

    /**
     * Implements property inDomain which is evaluated by checking the
     * authenticationManagerInfo property which is nested into the HostSystem.
     * InDomain property is calculated based on the if there are any info.enabled
     * instances and the type of the authConfig is ActiveDirectoryInfo.
     *
     * @param hostRef the host to query for the property.
     *
     * @return inDomain property value
     */
    @type("HostSystem")
    public Boolean getInDomain(ManagedObjectReference hostRef) throws Exception {
        HostSystem host = (HostSystem) ManagedObjectUtil.getManagedObject(hostRef);
        // Returns TRUE at the first store that is both an ActiveDirectoryInfo and enabled. A
        // disabled directory or any other store type is skipped, and an empty array gives FALSE.
        AuthenticationStoreInfo[] authInfos = host.getConfig().getAuthenticationManagerInfo().authConfig;
        for (AuthenticationStoreInfo info : authInfos) {
            // show only enabled active directories
            if (info instanceof ActiveDirectoryInfo && info.enabled) {
                return Boolean.TRUE;
            }
        }
        return Boolean.FALSE;
    }

    /**
     * Implements data retrieval certificateStatus property which is evaluated by
     * using certificateManager.getCertificateInfo()
     *
     * @param hostRef the host to query for the property.
     *
     * @return certificateStatus property value
     */
    @type("HostSystem")
    public String getCertificateStatus(ManagedObjectReference hostRef) throws Exception {
      // Every certificate property fetches the certificate info again, and nothing is cached
      // between calls.
      CertificateManager.CertificateInfo certificateInfo = getCertificateInfo();
      return certificateInfo.getStatus();
    }

    /**
     * Implements data retrieval certificateSubject property which is evaluated by
     * using certificateManager.getCertificateInfo()
     *
     * @param hostRef the host to query for the property.
     *
     * @return certificateSubject property value
     */
    @type("HostSystem")
    public String getCertificateSubject(ManagedObjectReference hostRef) throws Exception {
       CertificateManager.CertificateInfo certificateInfo = getCertificateInfo();
       return certificateInfo.getSubject();
    }

    /**
     * Implements data retrieval certificateIssuer property which is evaluated by
     * using certificateManager.getCertificateInfo()
     *
     * @param hostRef the host to query for the property.
     *
     * @return certificateIssuer property value
     */
   @type("HostSystem")
   public String getCertificateIssuer(ManagedObjectReference hostRef) throws Exception {
      CertificateManager.CertificateInfo certificateInfo = getCertificateInfo();
      return certificateInfo.getIssuer();
   }

    /**
     * Implements data retrieval certificateValidFrom property which is evaluated by
     * using certificateManager.getCertificateInfo()
     *
     * @param hostRef the host to query for the property.
     *
     * @return certificateValidFrom property value
     */
    @type("HostSystem")
    public Date getCertificateValidFrom(ManagedObjectReference hostRef) throws Exception {
        CertificateManager.CertificateInfo certificateInfo = getCertificateInfo();
        Calendar notBefore = certificateInfo.getNotBefore();
        // A missing notBefore gives a null date instead of an exception, and the same holds for
        // notAfter below.
        return notBefore != null ? notBefore.getTime() : null;
    }

    /**
     * Implements data retrieval certificateValidTo property which is evaluated by
     * using certificateManager.getCertificateInfo()
     *
     * @param hostRef the host to query for the property.
     *
     * @return certificateValidTo property value
     */
    @type("HostSystem")
    public Date getCertificateValidTo(ManagedObjectReference hostRef) throws Exception {
        CertificateManager.CertificateInfo certificateInfo = getCertificateInfo();
        Calendar notAfter = certificateInfo.getNotAfter();
        return notAfter != null ? notAfter.getTime() : null;
    }

    private CertificateManager.CertificateInfo getCertificateInfo() throws Exception {
       // The fixed certificate manager reference is used, so hostRef plays no part in any
       // certificate property.
       CertificateManager certificateManager =
             (CertificateManager)ManagedObjectUtil.getManagedObject(
             HostClientTypes.CERTIFICATE_MANAGER);
       return certificateManager.getCertificateInfo();
    }

    /**
     * Implements property vsanEnabledOnHost which is evaluated by checking the
     * vsanSystem config enabled property which is nested into the vsanSystem object.
     * vsanEnabledOnHost property is calculated based on if vsan is enabled on the host or not.
     *
     * @param hostRef the host to query for the property.
     *
     * @return vsanEnabledOnHost property value
     */
    @type("HostSystem")
    public Boolean getVsanEnabledOnHost(ManagedObjectReference hostRef) throws Exception {
        // This lookup sits outside the try, so its failure reaches the caller. Only failures while
        // reading the config are turned into FALSE.
        VsanSystem vsanSystem = (VsanSystem) ManagedObjectUtil.getManagedObject(HostClientTypes.VSAN_SYSTEM);
        try {
            return vsanSystem.getConfig().enabled;
        } catch (Exception exp) {
            _logger.error("Failed to get vsan system enabled property", exp);
            //return default enabled=false
            return Boolean.FALSE;
        }
    }
}

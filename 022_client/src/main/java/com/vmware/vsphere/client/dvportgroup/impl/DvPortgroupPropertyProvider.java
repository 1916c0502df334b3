/*
 * Supplies extra properties for distributed virtual portgroups that the default view of the object
 * does not carry. Most methods follow one path: they read the portgroup's owning switch reference
 * and often its key through the DataService, return 0 or null when no switch reference comes back,
 * then resolve the switch managed object and ask it for ports, capability or resource pools. The
 * PVLAN lookup hands the switch reference to DvsUtil, and getIpPool delegates to IpPoolUtil. The
 * methods keep no state between calls and share only the injected DataService and the two
 * property-path constants.
 */
package com.vmware.vsphere.client.dvportgroup.impl;

import com.vmware.vim.binding.vim.DistributedVirtualSwitch;
import com.vmware.vim.binding.vim.dvs.DistributedVirtualPort;
import com.vmware.vim.binding.vim.dvs.NetworkResourcePool;
import com.vmware.vim.binding.vim.dvs.PortCriteria;
import com.vmware.vim.binding.vim.dvs.VmwareDistributedVirtualSwitch;
import com.vmware.vim.binding.vim.fault.DvsOperationBulkFault;
import com.vmware.vim.binding.vim.fault.NoPermission;
import com.vmware.vim.binding.vim.vApp.IpPool;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.ManagedObjectNotFound;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.internal.PropertyProviderBean;
import com.vmware.vise.data.query.type;
import com.vmware.vise.data.query.util.QueryUtil;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vise.vim.data.util.QueryDataUtil;
import com.vmware.vsphere.client.dvs.impl.DvsUtil;
import com.vmware.vsphere.client.ippool.util.IpPoolUtil;

import java.util.Arrays;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/** A property data provider for objects of type DistributedVirtualPortgroup
 *  that retrieves the value of different properties that are not part of the 
 *  default view of the object */
public class DvPortgroupPropertyProvider implements PropertyProviderBean {

    /**
     * Every property method runs its queries through this DataService.
     */
    public DvPortgroupPropertyProvider(DataService dataService) {
        this._dataService = dataService;
    }
    
    /**
     * Counts the ports in the portgroup that have nothing connected. It returns 0 when the
     * portgroup has disappeared, has no switch, or the caller lacks permission to list ports.
     * Example: a portgroup of 8 ports with 3 connected returns 5.
     */
    @type(value="DistributedVirtualPortgroup")
    public int getAvailablePorts(ManagedObjectReference dvPgRef) throws Exception {

        QueryUtil.PropertyValueMap resultMap = null; 
        // A ManagedObjectNotFound is only logged and leaves resultMap null, so the method returns
        // 0 instead of failing.
        try {
            resultMap = QueryDataUtil.getPropertiesValue(this._dataService
                    , new Object[] { dvPgRef }
                    , new String[] { 
                DVS_PROPERTY
                , KEY_PROPERTY });
        } catch (ManagedObjectNotFound e) {
            // this exception might be possible in case when the managed object
            // is destroyed and removed from the inventory while we are trying to fetch it's properties
            _logger.error("Error while trying to get availablePorts for dvPortGroup.Entity might have been deleted.", e);
        }
        
        if (resultMap == null) {
            return 0;
        }

        // The portgroup key is what restricts the port search to this portgroup.
        Object key = resultMap
                .getProperty(dvPgRef, KEY_PROPERTY).value;
        Object dvsRef = null;
        if (resultMap.getProperty(dvPgRef, DVS_PROPERTY) != null) {
            dvsRef = resultMap.getProperty(dvPgRef, DVS_PROPERTY).value;
        }
        
        if (dvsRef == null) {
            return 0;
        }

        // Setting connected to false selects only unattached ports, and setting inside to true
        // keeps only ports that belong to the listed portgroup.
        PortCriteria pc = new PortCriteria();
        pc.portgroupKey = new String[] {(String) key};
        pc.connected = false;
        pc.inside = true;

        String[] availablePortKeys = null;
        // A NoPermission leaves availablePortKeys null, which yields 0. Any other exception
        // propagates to the caller.
        try {
            DistributedVirtualSwitch dvs = (DistributedVirtualSwitch) ManagedObjectUtil
                    .getManagedObject((ManagedObjectReference) dvsRef); 
            availablePortKeys = dvs.fetchPortKeys(pc); 
        } catch (NoPermission perm) {
          // If we do not have permissions for that, we should be fine with 0
        }
        
        if (availablePortKeys == null) { 
            return 0;
        }

        return availablePortKeys.length;
    }

    /**
     * PVLAN entries are defined on the switch, so they are looked up for the owning switch. The
     * result is null when the portgroup has no switch reference.
     */
    @type(value="DistributedVirtualPortgroup")
    public VmwareDistributedVirtualSwitch.PvlanMapEntry[] getPvlanConfig(ManagedObjectReference dvPgRef) 
            throws Exception {
        QueryUtil.PropertyValueMap resultMap = QueryDataUtil.getPropertiesValue(
                        this._dataService
                        , new Object[] { dvPgRef }
                        , new String[] {
                    DVS_PROPERTY });

        Object dvsRef = null;
        if (resultMap.getProperty(dvPgRef, DVS_PROPERTY) != null) {
            dvsRef = resultMap.getProperty(dvPgRef, DVS_PROPERTY).value;
        }
        if (dvsRef == null) {
            return null;
        }
        
        return DvsUtil.getPvlanConfig(this._dataService, (ManagedObjectReference) dvsRef);
    }

    /**
     * Returns every port inside the portgroup. Because connected is left unset, both attached and
     * free ports are included.
     */
    @type(value="DistributedVirtualPortgroup")
    public DistributedVirtualPort[] getPorts(ManagedObjectReference dvPgRef) throws Exception {

        QueryUtil.PropertyValueMap resultMap = QueryDataUtil.getPropertiesValue(
                this._dataService
                , new Object[] { dvPgRef }
                , new String[] {
                            DVS_PROPERTY
                            , KEY_PROPERTY });

        Object key = resultMap
                .getProperty(dvPgRef, KEY_PROPERTY).value;

        Object dvsRef = null;
        if (resultMap.getProperty(dvPgRef, DVS_PROPERTY) != null) {
            dvsRef = resultMap.getProperty(dvPgRef, DVS_PROPERTY).value;
        }

        if (dvsRef == null) {
            return null;
        }

        DistributedVirtualSwitch dvs = (DistributedVirtualSwitch) ManagedObjectUtil
                .getManagedObject((ManagedObjectReference) dvsRef);

        PortCriteria pc = new PortCriteria();
        pc.inside = true;
        pc.portgroupKey = new String[] {(String)key};

        return dvs.fetchPorts(pc);
    }
    
    /**
     * Narrows the caller's port keys to ports that are connected and inside this portgroup, asks
     * the switch to refresh their state, then fetches those ports.
     */
    @type(value="DistributedVirtualPortgroup")
    public DistributedVirtualPort[] getRefreshedPorts(ManagedObjectReference dvPgRef, Object[] rawPortKeys) throws Exception {

        QueryUtil.PropertyValueMap resultMap = QueryDataUtil.getPropertiesValue(
                this._dataService
                , new Object[] { dvPgRef }
                , new String[] {
                            DVS_PROPERTY
                            , KEY_PROPERTY });

        Object key = resultMap
                .getProperty(dvPgRef, KEY_PROPERTY).value;

        Object dvsRef = null;
        if (resultMap.getProperty(dvPgRef, DVS_PROPERTY) != null) {
            dvsRef = resultMap.getProperty(dvPgRef, DVS_PROPERTY).value;
        }

        if (dvsRef == null) {
            return null;
        }

        DistributedVirtualSwitch dvs = (DistributedVirtualSwitch) ManagedObjectUtil
                .getManagedObject((ManagedObjectReference) dvsRef);

        // Copies the Object[] into a String[]. rawPortKeys must be non-null and hold only Strings,
        // or the copy throws.
        String[] portKeys = Arrays.copyOf(rawPortKeys, rawPortKeys.length, String[].class);
        PortCriteria pc = new PortCriteria();
        pc.connected = true;
        pc.inside = true;
        pc.portgroupKey = new String[] {(String)key};
        pc.portKey = portKeys;
        // The keys are replaced by the switch's answer, so only keys passing the connected and
        // inside filters are refreshed. Example: given 10, 11 and 12 where port 11 is unattached,
        // only 10 and 12 remain.
        portKeys = dvs.fetchPortKeys(pc);
        // A bulk fault from some hosts is logged at info level. The ports are still fetched with
        // whatever state the switch holds.
        try {
            dvs.refreshPortState(portKeys);
        } catch (DvsOperationBulkFault bulkFault) {
            _logger.info("Refreshing port state failed for some hosts",
                    bulkFault);
        }
        
        // Reuses the same criteria with the narrowed keys, so the returned ports are exactly those
        // the method tried to refresh.
        pc.portKey = portKeys;
        return dvs.fetchPorts(pc);
    }
    
    /**
     * Returns the owning switch's capability, or null when the portgroup has no switch reference.
     */
    @type(value="DistributedVirtualPortgroup")
    public DistributedVirtualSwitch.Capability getCapability(ManagedObjectReference dvPgRef) throws Exception {

        QueryUtil.PropertyValueMap resultMap = QueryDataUtil.getPropertiesValue(
                this._dataService
                , new Object[] { dvPgRef }
                , new String[] {
                            DVS_PROPERTY
                            , KEY_PROPERTY });

        Object dvsRef = null;
        if (resultMap.getProperty(dvPgRef, DVS_PROPERTY) != null) {
            dvsRef = resultMap.getProperty(dvPgRef, DVS_PROPERTY).value;
        }

        if (dvsRef == null) {
            return null;
        }

        DistributedVirtualSwitch sw = (DistributedVirtualSwitch) ManagedObjectUtil
                .getManagedObject((ManagedObjectReference) dvsRef);
        
        return sw.getCapability();
    }

    /**
     * Returns the network resource pools defined on the owning switch, or null when the portgroup
     * has no switch reference.
     */
    @type(value="DistributedVirtualPortgroup")
    public NetworkResourcePool[] getNetworkResourcePool(ManagedObjectReference dvPgRef) throws Exception {

        QueryUtil.PropertyValueMap resultMap = QueryDataUtil.getPropertiesValue(
                this._dataService
                , new Object[] { dvPgRef }
                , new String[] { DVS_PROPERTY });

        Object dvsRef = null;
        if (resultMap.getProperty(dvPgRef, DVS_PROPERTY) != null) {
            dvsRef = resultMap.getProperty(dvPgRef, DVS_PROPERTY).value;
        }

        if (dvsRef == null) {
            return null;
        }

        DistributedVirtualSwitch sw = (DistributedVirtualSwitch) ManagedObjectUtil
                .getManagedObject((ManagedObjectReference) dvsRef);

        return sw.getNetworkResourcePool();
    }
    
    /**
     * Serves both plain networks and portgroups. A null reference is rejected before delegating.
     */
    @type(value = "Network,DistributedVirtualPortgroup")
    public IpPool getIpPool(ManagedObjectReference moRef) throws Exception {
        if (moRef == null) {
            throw new IllegalArgumentException(
                    "The managed object reference cannot be null");
        }
        
        return IpPoolUtil.getIpPool(moRef, _dataService);
    }
    
    /** The key property for distributed virtual portgroup */
    private static final String KEY_PROPERTY = "config.key";
    /** The distributedVirtualSwitch property of dvs portgroup */
    private static final String DVS_PROPERTY = "config.distributedVirtualSwitch";
    
    /**
     * Receives the not-found error from getAvailablePorts and the bulk-fault notice from
     * getRefreshedPorts.
     */
    private static Log _logger = LogFactory.getLog(DvPortgroupPropertyProvider.class);

    private final DataService _dataService;
}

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
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.PropertyProviderBean;
import com.vmware.vise.data.query.QueryUtil;
import com.vmware.vise.data.query.type;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vise.vim.data.QueryDataUtil;
import com.vmware.vsphere.client.dvs.impl.DvsUtil;
import com.vmware.vsphere.client.ippool.util.IpPoolUtil;

import java.util.Arrays;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The PropertyProvider for distributed virtual port group
 */
public class DvPortgroupPropertyProvider implements PropertyProviderBean {
   // VMOMI property names
   private static final String KEY_PROPERTY = "config.key";
   /**
    * Both property paths are read from the portgroup itself in one query, so a method can get the
    * switch and the portgroup key in a single round trip.
    */
   private static final String DVS_PROPERTY = "config.distributedVirtualSwitch";

   /**
    * Used only to record partial port-state refresh failures in getRefreshedPorts.
    */
   private static Log _logger = LogFactory.getLog(DvPortgroupPropertyProvider.class);

   private final DataService _dataService;

   /**
    * Constructor
    *
    * @param dataService
    *           - The data service used to retrieve the properties
    */
   public DvPortgroupPropertyProvider(DataService dataService) {
      _dataService = dataService;
   }

   /**
    * <p>
    * Extends the DvPortgroup's business object with the following properties:
    * <ul>
    * <li>"availablePorts" - the number of available ports in this portgroup</li>
    * </ul>
    * </p>
    *
    * @param dvPgRef
    *           - Distributed virtual port group reference
    * @return The properties requested for
    * @throws Exception
    *            - If the properties fetch data from the server fails
    */
   @type("DistributedVirtualPortgroup")
   public int getAvailablePorts(ManagedObjectReference dvPgRef) throws Exception {
      // Asks for both properties in one call so the key and the switch reference come from the
      // same server read.
      QueryUtil.PropertyValueMap resultMap = QueryDataUtil.getPropertiesValue(_dataService,
            new Object[] { dvPgRef }, new String[] { DVS_PROPERTY, KEY_PROPERTY});

      Object key = resultMap.getProperty(dvPgRef, KEY_PROPERTY).value;
      Object dvsRef = resultMap.getProperty(dvPgRef, DVS_PROPERTY).value;

      // A portgroup that reports no switch has no ports to count, so it reports 0 instead of
      // querying.
      if (dvsRef == null) {
         return 0;
      }

      // Available ports are this portgroup's ports with connected = false, so ports already in use
      // are left out of the count.
      PortCriteria pc = new PortCriteria();
      pc.portgroupKey = new String[] {(String)key};
      pc.connected = false;
      pc.inside = true;
      String[] availablePortKeys = null;
      // Only NoPermission is swallowed: a user who cannot list ports sees 0, while any other
      // failure still reaches the caller.
      try {
         DistributedVirtualSwitch dvs = (DistributedVirtualSwitch) ManagedObjectUtil
               .getManagedObject((ManagedObjectReference) dvsRef);
         availablePortKeys = dvs.fetchPortKeys(pc);
      } catch (NoPermission np) {
         // ignore exception - port keys will be null
      }

      // A null key list, from the server or after a missing permission, counts the same as no
      // ports.
      if (availablePortKeys == null) {
         return 0;
      }

      return availablePortKeys.length;
   }

   /**
    * <p>
    * Extends the DvPortgroup's business object with the following properties:
    * <ul>
    * <li>"pvlanConfig" - pvlan map configuration</li>
    * </ul>
    * </p>
    *
    * @param dvPgRef
    *           - Distributed virtual port group reference
    * @return The properties requested for
    * @throws Exception
    *            - If the properties fetch data from the server fails
    */
   @type("DistributedVirtualPortgroup")
   public VmwareDistributedVirtualSwitch.PvlanMapEntry[] getPvlanConfig(ManagedObjectReference dvPgRef) throws Exception {
      QueryUtil.PropertyValueMap resultMap = QueryDataUtil.getPropertiesValue(_dataService,
            new Object[] { dvPgRef }, new String[] { DVS_PROPERTY });

      Object dvsRef = resultMap.getProperty(dvPgRef, DVS_PROPERTY).value;

      // Callers get null, not an empty array, when the portgroup has no switch.
      if (dvsRef == null) {
         return null;
      }

      return DvsUtil.getPvlanConfig(_dataService, (ManagedObjectReference) dvsRef);
   }

   /**
    * <p>
    * Extends the DvPortgroup's business object with the following properties:
    * <ul>
    * <li>"ports" - the ports of the port group</li>
    * </ul>
    * </p>
    *
    * @param dvPgRef
    *           - Distributed virtual port group reference
    * @return The properties requested for
    * @throws Exception
    *            - If the properties fetch data from the server fails
    */
   @type("DistributedVirtualPortgroup")
   public DistributedVirtualPort[] getPorts(ManagedObjectReference dvPgRef) throws Exception {
      QueryUtil.PropertyValueMap resultMap = QueryDataUtil.getPropertiesValue(_dataService,
            new Object[] { dvPgRef }, new String[] { DVS_PROPERTY, KEY_PROPERTY });

      Object key = resultMap.getProperty(dvPgRef, KEY_PROPERTY).value;
      Object dvsRef = resultMap.getProperty(dvPgRef, DVS_PROPERTY).value;

      if (dvsRef == null) {
         return null;
      }

      // The connected flag is left unset here, so ports are returned whether or not they are
      // connected.
      DistributedVirtualSwitch dvs = (DistributedVirtualSwitch) ManagedObjectUtil
            .getManagedObject((ManagedObjectReference) dvsRef);
      PortCriteria pc = new PortCriteria();
      pc.inside = true;
      pc.portgroupKey = new String[] { (String) key };

      return dvs.fetchPorts(pc);
   }

   /**
    * Fetches only the specified set of ports with managed objects and properties, after retrieving
    * their current state as well.
    *
    * @param dvPgRef
    *           - Distributed virtual port group reference
    * @param portKeys
    *           - The keys of the ports for which states should be retrieved
    * @return - The ports array with updated runtime information
    * @throws Exception
    */
   @type("DistributedVirtualPortgroup")
   public DistributedVirtualPort[] getRefreshedPorts(ManagedObjectReference dvPgRef,
         Object[] portKeys) throws Exception {
      // Get the DVS against which the operation is done and connect to it to
      // perform fetch
      QueryUtil.PropertyValueMap resultMap = QueryDataUtil.getPropertiesValue(_dataService,
            new Object[] { dvPgRef }, new String[] { DVS_PROPERTY, KEY_PROPERTY });

      Object key = resultMap.getProperty(dvPgRef, KEY_PROPERTY).value;
      Object dvsRef = resultMap.getProperty(dvPgRef, DVS_PROPERTY).value;

      if (dvsRef == null) {
         return null;
      }

      DistributedVirtualSwitch dvs = (DistributedVirtualSwitch) ManagedObjectUtil
            .getManagedObject((ManagedObjectReference) dvsRef);

      // Each key must be a String. A key of any other type makes the copy throw
      // ArrayStoreException, and a null array throws NullPointerException.
      String[] keys = Arrays.copyOf(portKeys, portKeys.length, String[].class);
      PortCriteria pc = new PortCriteria();
      // Only connected ports among the requested keys are kept, so a requested key that is not
      // connected is dropped from the result.
      pc.connected = true;
      pc.inside = true;
      pc.portgroupKey = new String[] { (String) key };
      pc.portKey = keys;

      // make a first run of fetch to retrieve only the ports that will be used
      keys = dvs.fetchPortKeys(pc);

      // invoke refresh on the retrieved ports and use the result to do the load
      try {
         // A bulk fault from some hosts is logged and ignored, so the fetch below still runs and
         // may return state that was not refreshed.
         dvs.refreshPortState(keys);
      } catch (DvsOperationBulkFault bulkFault) {
         // do not fail the operation if some hosts cannot be refreshed
         _logger.info("Refreshing port state failed for some hosts", bulkFault);
      }

      // fetch all ports with the managed objects as well
      pc.portKey = keys;

      // The same criteria, now limited to the keys from the first fetch, return the ports whose
      // state was just refreshed.
      return dvs.fetchPorts(pc);
   }

   /**
    * <p>
    * Extends the DvPortgroup's business object with the following properties:
    * <ul>
    * <li>"capability" - DVS capability data object</li>
    * </ul>
    * </p>
    *
    * @param dvPgRef
    *           - Distributed virtual port group reference
    * @return The properties requested for
    * @throws Exception
    *            - If the properties fetch data from the server fails
    */
   @type("DistributedVirtualPortgroup")
   public DistributedVirtualSwitch.Capability getCapability(ManagedObjectReference dvPgRef) throws Exception {
      QueryUtil.PropertyValueMap resultMap = QueryDataUtil.getPropertiesValue(_dataService,
            new Object[] { dvPgRef }, new String[] { DVS_PROPERTY, KEY_PROPERTY });

      Object dvsRef = resultMap.getProperty(dvPgRef, DVS_PROPERTY).value;

      // When no switch is reported, this returns null rather than an empty capability.
      if (dvsRef == null) {
         return null;
      }

      DistributedVirtualSwitch sw = (DistributedVirtualSwitch) ManagedObjectUtil
            .getManagedObject((ManagedObjectReference) dvsRef);
      return sw.getCapability();
   }

   /**
    * <p>
    * Extends the DvPortgroup's business object with the following properties:
    * <ul>
    * <li>"networkResourcePool" - the list of network resource pools</li>
    * </ul>
    * </p>
    *
    * @param dvPgRef
    *           - Distributed virtual port group reference
    * @return The properties requested for
    * @throws Exception
    *            - If the properties fetch data from the server fails
    */
   @type("DistributedVirtualPortgroup")
   public NetworkResourcePool[] getNetworkResourcePool(ManagedObjectReference dvPgRef)
         throws Exception {
      QueryUtil.PropertyValueMap resultMap = QueryDataUtil.getPropertiesValue(_dataService,
            new Object[] { dvPgRef }, new String[] { DVS_PROPERTY });

      Object dvsRef = resultMap.getProperty(dvPgRef, DVS_PROPERTY).value;

      // When the portgroup has no switch, this returns null, not an empty pool list.
      if (dvsRef == null) {
         return null;
      }

      DistributedVirtualSwitch sw = (DistributedVirtualSwitch) ManagedObjectUtil
            .getManagedObject((ManagedObjectReference) dvsRef);
      return sw.getNetworkResourcePool();
   }

  /**
  * <p>
  * Extends the distributed virtual port group and network business objects with the following
  * property:
  * <ul>
  * <li>"ipPool" - the IP pool of this distributed virtual port group</li>
  * </ul>
  * </p>
  *
  * @param moRef
  *           - Reference of the distributed virtual port group or network
  * @return The properties requested for
  * @throws Exception
  *            - If the properties fetch data from the server fails
  */
  @type("Network,DistributedVirtualPortgroup")
  public IpPool getIpPool(ManagedObjectReference moRef) throws Exception {
      // Unlike the other getters, this one rejects a null reference before any query runs.
      if (moRef == null) {
         throw new IllegalArgumentException("The managed object reference cannot be null");
      }

      return IpPoolUtil.getIpPool(moRef, _dataService);
   }
}

package com.vmware.vsphere.client.cluster;

import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vim.cluster.DasFdmAvailabilityState;
import com.vmware.vim.binding.vim.cluster.DasFdmHostState;
import com.vmware.vise.data.query.PropertyValue;

import java.util.HashMap;
import java.util.Map;

/**
 * The HA related properties of one host, collected from the property values that a related-objects
 * query returns for it (name, summary.runtime.dasHostState, summary.runtime.connectionState,
 * summary.runtime.standbyMode, summary.runtime.inMaintenanceMode).
 */
public class HostHaObject {
   private static final String DAS_HOST_STATE_PROPERTY = "summary.runtime.dasHostState";
   private static final String CONNECTION_STATE_PROPERTY = "summary.runtime.connectionState";
   private static final String STANDBY_MODE_PROPERTY = "summary.runtime.standbyMode";
   private static final String MAINTENANCE_MODE_PROPERTY = "summary.runtime.inMaintenanceMode";

   private final Map<String, Object> _values = new HashMap<String, Object>();

   /**
    * Keeps the value under its property name; a later value of the same property replaces it.
    */
   public void set(PropertyValue propertyValue) {
      _values.put(propertyValue.propertyName, propertyValue.value);
   }

   /**
    * @return the value of the property, null when none was set
    */
   public Object get(String propertyName) {
      return _values.get(propertyName);
   }

   public DasFdmHostState getDasState() {
      return (DasFdmHostState) _values.get(DAS_HOST_STATE_PROPERTY);
   }

   /**
    * @return the availability state of the host's HA agent, null when the host has no HA state
    */
   public DasFdmAvailabilityState getHaState() {
      DasFdmHostState dasState = getDasState();
      if (dasState == null || dasState.state == null) {
         return null;
      }
      return DasFdmAvailabilityState.valueOf(dasState.state);
   }

   public HostSystem.ConnectionState getConnectionState() {
      return toEnum(HostSystem.ConnectionState.class, _values.get(CONNECTION_STATE_PROPERTY));
   }

   public HostSystem.StandbyMode getStandbyMode() {
      return toEnum(HostSystem.StandbyMode.class, _values.get(STANDBY_MODE_PROPERTY));
   }

   public Boolean isInMaitenanceMode() {
      return (Boolean) _values.get(MAINTENANCE_MODE_PROPERTY);
   }

   /**
    * The manager server reports some of the states as their names: those are read as the constant.
    */
   private static <E extends Enum<E>> E toEnum(Class<E> enumClass, Object value) {
      if (value == null || enumClass.isInstance(value)) {
         return enumClass.cast(value);
      }
      return Enum.valueOf(enumClass, value.toString());
   }
}

/*
 * Bundles the results of one sensor retrieval into a single transfer object. The alert list and
 * the counts start non-null and empty, while the other lists stay null until filled.
 */
package com.vmware.vsphere.client.h5.host.hardware.ciminfo.model;

import com.vmware.vim.binding.vim.host.Service;

import java.util.ArrayList;
import java.util.List;

/**
 * Transfer data object for sensor retrieval service
 */
public class HostCimData {

   public List<Sensor> sensors;
   public List<Sensor> alertsAndWarnings = new ArrayList<Sensor>();
   public SensorCounts sensorCounts = new SensorCounts();
   public List<SystemEventData> systemEventLog;
   public Service sfcbdService;
   public List<StorageSensorData> storageSensorsData;
   public List<DpuSensorData> dpuSensorsData;
}

package com.vmware.vsphere.client.h5.host.hardware.ciminfo.model;

import java.util.ArrayList;
import java.util.List;

/**
* Contains all sensor information for a specific host.
*/
public class HostCimData {
    /**
    * Health data for included sensors pair (parentId, sensorFamily).
    */
    public List<Sensor> sensors;

    /**
    * List with all alerts and warnings for the host.
    */
    public List<Sensor> alertsAndWarnings = new ArrayList<Sensor>();

    /**
    * Counts for warning and alert status.
    */
    public SensorCounts sensorCounts = new SensorCounts();

    /**
     * System event log
     */
    public List<SystemEventData> systemEventLog;

    /**
     * Unlike alertsAndWarnings and sensorCounts, this field and sensors, systemEventLog and
     * chassis start as null until filled.
     */
    public BiosData bios;

    public List<ChassisData> chassis;

}

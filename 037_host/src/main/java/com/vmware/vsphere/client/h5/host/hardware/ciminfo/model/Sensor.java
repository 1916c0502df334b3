/*
 * Holds one hardware sensor's data in public fields. setStatus turns a raw status string into a
 * HealthStatus, and getStatus and getStatusMessage build a SensorStatus from that status's key and
 * its message from the cim-messages group, with an empty key giving an empty message. clone gives
 * a shallow copy, so lists such as details and selEntriesList stay shared with the original.
 */
package com.vmware.vsphere.client.h5.host.hardware.ciminfo.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.vmware.vise.util.StringUtil;
import com.vmware.vsphere.client.h5.host.hardware.ciminfo.CimMessageReader;

import java.util.Collections;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Sensor data.
 */
public class Sensor implements Cloneable {
    private static final Log logger = LogFactory.getLog(Sensor.class);

    /**
     * Hardware status
     */
    public HealthStatus healthStatus = HealthStatus.HEALTH_STATUS_NOT_DEFINED;

    public String rateUnits;

    /**
     * A Sensor can belong to Field Replaceable Unit.
     */
    public String fru;

    public String name;

    public String reading;

    public String sensorType;

    public String sensorId;

    public String parentId;

    public List<SensorDetails> details;

    public String id;

    public Long timestamp;

    public Long selEntries;

    public List<SystemEventData> selEntriesList;

    /**
     * Always a one-element list; SensorGroup overrides this to return one entry per counted
     * status.
     */
    public List<SensorStatus> getStatus() {
        return Collections.singletonList(getSensorStatus(healthStatus));
    }

    public String getStatusMessage() {
        // Returns the message of the single status from getStatus; for NOT_DEFINED that message is
        // empty.
        return getSensorStatus(healthStatus) != null ? getStatus().get(0).statusMessage : "";
    }

    public void setStatus(String value) {
        this.healthStatus = HealthStatus.getHealthStatus(value);
    }

    /**
     * Private, so SensorGroup keeps its own copy of this helper and does not override it.
     */
    private SensorStatus getSensorStatus(HealthStatus healthStatus) {
        final String statusKey = healthStatus.getStatusKey();
        return new SensorStatus(statusKey, getStatusMessage(statusKey));
    }

    private String getStatusMessage(String statusKey) {
        return StringUtil.isNullOrEmpty(statusKey) ? ""
                : CimMessageReader.getMessage(statusKey);
    }

    /**
     * Ignored by JSON serialization so that these derived flags are not written out.
     */
    @JsonIgnore
    public boolean hasAlert() {
        return HealthStatus.HEALTH_STATUS_ALERT == this.healthStatus;
    }

    @JsonIgnore
    public boolean hasWarning() {
        return HealthStatus.HEALTH_STATUS_WARNING == this.healthStatus;
    }

    @Override
    public Sensor clone() {
        Sensor result = null;
        try {
            // Object.clone copies every field; list fields are copied as references, not
            // duplicated.
            Sensor duplicateSensor = (Sensor) super.clone();
            duplicateSensor.healthStatus = this.healthStatus;
            result = duplicateSensor;
        } catch (CloneNotSupportedException e) {
            logger.error("Cannot clone sensor", e);
        }

        return result;
    }

    @Override
    public String toString() {
        // Details are appended through their own toString with no separator between them.
        String info = "Id: " + this.id + "\n" + "Parent id:" + this.parentId + "\nName: " + this.name
            + "\nSensor type: " + this.sensorType + "\nReading: " + this.reading;
        if (details != null && !details.isEmpty()) {
            info += "\nHas details";
            for (SensorDetails detail : details) {
                info += detail.toString();
            }
        } else {
            info += "\nNo details";
        }
        info += "\n";

        return info;
    }
}

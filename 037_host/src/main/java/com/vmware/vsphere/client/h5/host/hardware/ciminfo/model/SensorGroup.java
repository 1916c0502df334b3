/*
 * Summarizes the sensors under one group. updateStatus is called once for each member and raises
 * the warning or alert counter, and getStatus then reports one alert entry and one warning entry,
 * each with a count message, instead of the group's own status. With no counted warnings or alerts
 * it falls back to the group's own healthStatus. The counters only grow; no code here resets them.
 */
package com.vmware.vsphere.client.h5.host.hardware.ciminfo.model;

import com.vmware.vise.util.StringUtil;
import com.vmware.vsphere.client.h5.host.hardware.ciminfo.CimMessageReader;

import java.util.ArrayList;
import java.util.List;

public class SensorGroup extends Sensor {
    private int alertCount;
    private int warningCount;


    @Override
    public List<SensorStatus> getStatus() {
        ArrayList<SensorStatus> statuses = new ArrayList<SensorStatus>();

        // Example: a group whose members were all OK reports just its own status, as a plain
        // Sensor would.
        if (alertCount == 0 && warningCount == 0) {
            statuses.add(getSensorStatus(healthStatus));
            return statuses;
        }

        // The alert entry comes before the warning entry; with 2 alerts and 1 warning the list is
        // the alert key with the "nAlerts" message for 2, then the warning key with the
        // "oneWarning" message.
        if (alertCount > 0) {
            // Only the status key is kept; its usual message is replaced by the count message.
            String alertStatus = getSensorStatus(HealthStatus.HEALTH_STATUS_ALERT).status;
            String statusMessage = getAlertsMessage(alertCount);
            SensorStatus alertStatusGroup = new SensorStatus(alertStatus, statusMessage);
            statuses.add(alertStatusGroup);
        }

        if (warningCount > 0) {
            String warningStatus = getSensorStatus(HealthStatus.HEALTH_STATUS_WARNING).status;
            String statusMessage = getWarningsMessage(warningCount);
            SensorStatus warningStatusGroup = new SensorStatus(warningStatus, statusMessage);
            statuses.add(warningStatusGroup);
        }

        return statuses;
    }

    private SensorStatus getSensorStatus(HealthStatus healthStatus) {
        final String statusKey = healthStatus.getStatusKey();
        return new SensorStatus(statusKey, getStatusMessage(statusKey));
    }

    private String getStatusMessage(String statusKey) {
        return StringUtil.isNullOrEmpty(statusKey) ? ""
                : CimMessageReader.getMessage(statusKey);
    }

    /**
     * Adds at most one to a counter per call; other statuses are ignored, and passing the same
     * sensor twice counts it twice.
     */
    public void updateStatus(Sensor sensor) {
        if (sensor.hasWarning()) {
            warningCount++;
        } else if (sensor.hasAlert()) {
            alertCount++;
        }
    }

    public int getWarningCount() {
        return warningCount;
    }

    public int getAlertCount() {
        return alertCount;
    }

    /**
     * A count of 1 uses the singular key; any other count uses "nWarnings" with the count as its
     * parameter.
     */
    private String getWarningsMessage(int count) {
        if (count == 1) {
            return CimMessageReader.getMessage("oneWarning");

        }

        return CimMessageReader.getMessage("nWarnings", String.valueOf(count));
    }

    /**
     * Same rule as for warnings, using the "oneAlert" and "nAlerts" keys.
     */
    private String getAlertsMessage(int count) {
        if (count == 1) {
            return CimMessageReader.getMessage("oneAlert");

        }

        return CimMessageReader.getMessage("nAlerts", String.valueOf(count));
    }
}

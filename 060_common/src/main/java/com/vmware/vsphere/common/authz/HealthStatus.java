package com.vmware.vsphere.common.authz;

import com.vmware.vapi.Message;

import org.apache.commons.lang.Validate;

/**
 * Provides information about the currently operational state of a
 * PropertyGroupComponent.
 */
public final class HealthStatus {

    /**
     * Possible status code values.
     *
     */
    public enum StatusCode {
        RED, YELLOW, GREEN
    }

    private final HealthStatus.StatusCode statusCode;
    private final Message message;

    /**
     * Public constructor.
     *
     * @param statusCode The status of the PropertyGroupComponent.
     * @param message The message describing the degraded state, or null if
     *           state is GREEN.
     */
    public HealthStatus(HealthStatus.StatusCode statusCode, Message message) {
        Validate.notNull(statusCode);

        if (statusCode != StatusCode.GREEN) {
            Validate.notNull(message);
        }

        this.statusCode = statusCode;
        this.message = message;
    }

    /**
     * @return The status of the PropertyGroupComponent.
     */
    public HealthStatus.StatusCode getStatusCode() {
        return statusCode;
    }

    /**
     * @return The message describing the degraded state, or null if
     *          there is no degraded state.
     */
    public Message getMessage() {
        return message;
    }
}

package com.vmware.vise.reporting.service.data;

/**
 * Something the user can download.
 */
public interface Downloadable {
}

package com.vmware.vise.core.model.scheduler;

/**
 * A week of a month.
 */
public enum WeekOfMonth {
   first, second, third, fourth, last
}

package com.vmware.vise.core.model.scheduler;

/**
 * A day of the week.
 */
public enum DayOfWeek {
   monday, tuesday, wednesday, thursday, friday, saturday, sunday
}

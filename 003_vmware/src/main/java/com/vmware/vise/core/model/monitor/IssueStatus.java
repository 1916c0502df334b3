package com.vmware.vise.core.model.monitor;

/**
 * The severity of an issue.
 */
public enum IssueStatus {
   INFO, QUESTION, WARNING, ERROR
}

package com.vmware.vise.store;

/**
 * Conditions that user data must all meet.
 */
public class SearchCriteria {

   public SearchCondition[] conditions;
}

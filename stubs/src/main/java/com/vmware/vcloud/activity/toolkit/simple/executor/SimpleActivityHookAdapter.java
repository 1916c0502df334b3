// Stands in for the maker's library: only what this project calls.
package com.vmware.vcloud.activity.toolkit.simple.executor;

import com.vmware.vcloud.activity.toolkit.simple.RejectedActivityExecutionException;
import com.vmware.vcloud.activity.toolkit.simple.SimpleActivity;

/** A hook of the {@link SimpleActivityExecutor}; every step does nothing unless overridden. */
public class SimpleActivityHookAdapter {

   /** Called in the submitting thread before the activity is scheduled. */
   public <T> void beforeScheduled(SimpleActivity<T> activity) throws RejectedActivityExecutionException {
   }

   /** Called in the running thread before the activity runs. */
   public <T> void setupThread(SimpleActivity<T> activity) {
   }
}

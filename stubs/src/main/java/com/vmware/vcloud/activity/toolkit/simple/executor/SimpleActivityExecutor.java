// Stands in for the maker's library: only what this project calls.
package com.vmware.vcloud.activity.toolkit.simple.executor;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import com.vmware.vcloud.activity.toolkit.simple.SimpleActivity;

/** Runs activities on a thread pool, calling its hooks around them. */
public class SimpleActivityExecutor {

   private final ExecutorService executor;
   private final List<? extends SimpleActivityHookAdapter> hooks;

   public SimpleActivityExecutor(ExecutorService executor, List<? extends SimpleActivityHookAdapter> hooks) {
      this.executor = executor;
      this.hooks = hooks;
   }

   public <T> Future<T> submit(SimpleActivity<T> activity) {
      for (SimpleActivityHookAdapter hook : hooks) {
         hook.beforeScheduled(activity);
      }
      return executor.submit(() -> {
         for (SimpleActivityHookAdapter hook : hooks) {
            hook.setupThread(activity);
         }
         return activity.run();
      });
   }
}

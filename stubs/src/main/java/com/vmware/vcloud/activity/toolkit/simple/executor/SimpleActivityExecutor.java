// Stands in for the maker's library: only what this project calls.
package com.vmware.vcloud.activity.toolkit.simple.executor;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

import com.vmware.vcloud.activity.toolkit.simple.SimpleActivity;

/**
 * Runs activities on a thread pool, calling its hooks around them. A bean of an application context,
 * it hands each activity it is given the beans of that context (its {@code @Autowired} members) before
 * scheduling it.
 */
public class SimpleActivityExecutor implements ApplicationContextAware {

   private final ExecutorService executor;
   private final List<? extends SimpleActivityHookAdapter> hooks;
   private ApplicationContext context;

   public SimpleActivityExecutor(ExecutorService executor, List<? extends SimpleActivityHookAdapter> hooks) {
      this.executor = executor;
      this.hooks = hooks;
   }

   @Override
   public void setApplicationContext(ApplicationContext context) {
      this.context = context;
   }

   public <T> Future<T> submit(SimpleActivity<T> activity) {
      if (context != null) {
         context.getAutowireCapableBeanFactory().autowireBean(activity);
      }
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

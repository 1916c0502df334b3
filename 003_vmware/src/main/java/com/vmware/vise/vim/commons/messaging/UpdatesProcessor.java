package com.vmware.vise.vim.commons.messaging;

import com.vmware.vim.binding.vmodl.query.PropertyCollector;
import com.vmware.vise.vim.commons.vcservice.VcService;

/**
 * Turns the property changes of a manager server into the updates of a topic.
 */
public interface UpdatesProcessor<T> {
   /**
    * @return the filter of the changes the topic needs; null when the topic is
    *       not the processor's
    */
   PropertyCollector.FilterSpec createFilterSpec(String topic, VcService service);

   PartialUpdate<T> process(String topic, PropertyCollector.FilterUpdate updateSet);
}

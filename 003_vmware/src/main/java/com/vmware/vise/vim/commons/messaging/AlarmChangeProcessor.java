/*
 * Defines one step: a batch of alarm changes and a correlation id become one partial update of
 * type T.
 */
package com.vmware.vise.vim.commons.messaging;

import com.vmware.cdc.vcenter.AlarmChange;

import java.util.Collection;

/**
 * Turns alarm changes into updates.
 */
public interface AlarmChangeProcessor<T> {
   PartialUpdate<T> process(Collection<AlarmChange> changes, String correlationId);
}

/*
 * Step that may change a databus message, or return null to drop it.
 */
package com.calvatro.horse.common.util;

import com.calvatro.horse.model.messageBus.DatabusMessage;

public interface DatabusFilter {

    DatabusMessage doFilter(DatabusMessage msg);
}

/*
 * Gets each databus message that its filter let through, for processing.
 */
package com.calvatro.horse.common.util;

import com.calvatro.horse.model.messageBus.DatabusMessage;

public interface DatabusHandle {

    void handle(DatabusMessage msg);
}

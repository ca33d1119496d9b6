/*
 * Declares no methods, so implementing it imposes no contract.
 */
package com.calvatro.horse.common.util;

public interface Sender {

}

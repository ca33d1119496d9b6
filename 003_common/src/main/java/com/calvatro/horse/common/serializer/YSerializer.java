/*
 * Turns objects into byte arrays and back, typed by the target class.
 */
package com.calvatro.horse.common.serializer;

public interface YSerializer {

    <T> T fromBytes(Class<T> clazz, byte[] bytes);

    byte[] toBytes(Object obj);
}

/*
 * Declares two reload operations: one with no argument and one keyed by a type string.
 */
package com.calvatro.horse.data.manager;

public interface DBCacheManagerMBean {

	void reloadAll();

	void reload(String type);

}

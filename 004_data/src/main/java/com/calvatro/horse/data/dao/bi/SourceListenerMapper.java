/*
 * MyBatis mapper that loads a Listener by id and turns one off by id.
 */
package com.calvatro.horse.data.dao.bi;

import com.calvatro.horse.model.sourceListener.Listener;

import org.apache.ibatis.annotations.Param;

public interface SourceListenerMapper {
    Listener getListenerById(@Param("id") Long id);

    int offListenerById(@Param("id") Long id);
}

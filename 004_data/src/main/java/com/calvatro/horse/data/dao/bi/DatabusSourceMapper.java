/*
 * Lists databus sources from bi.data_development_source that are not deleted, have type 1 and are
 * listening, using inline MyBatis SQL.
 */
package com.calvatro.horse.data.dao.bi;

import com.calvatro.horse.model.messageBus.DataBusSourcePO;

import java.util.List;

import org.apache.ibatis.annotations.Select;

public interface DatabusSourceMapper {
    @Select("select id,code,config,type,is_deleted from bi.data_development_source where is_deleted = 0 and type = 1 and is_listening = 1")
    List<DataBusSourcePO> listSource();
}

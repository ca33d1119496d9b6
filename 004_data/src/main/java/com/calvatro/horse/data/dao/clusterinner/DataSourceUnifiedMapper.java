/*
 * MyBatis mapper for data source rows: create and update take a whole Source, and the annotated
 * query fetches one row.
 */
package com.calvatro.horse.data.dao.clusterinner;

import com.calvatro.horse.model.clusterinner.Source;

import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

public interface DataSourceUnifiedMapper {


    public int createDataSource(Source source);

    public int updateDataSource(Source source);
    /**
     * Matches env and code in bi.data_source; with a single Source result, no match gives null and
     * several matches make MyBatis throw.
     */
    @Select({
            "SELECT `id`, `name`, `type`, `config`,", "`description`,`code` , `env` ",
            "FROM bi.`data_source`",
            "where env = #{env} and code = #{code}"
    })
    public Source queryDataSource(@Param("env") String env, @Param("code")String code);

}

/*
 * MyBatis mapper returning the ids of active jobs as longs.
 */
package com.calvatro.horse.data.dao.clusterinner;

import java.util.List;

public interface GriffinDataQualityMapper {
    public List<Long> getAllActiveJob();
}

/*
 * MyBatis mapper returning the full list of channel code records, with no parameters.
 */
package com.calvatro.horse.data.dao.ouser;

import com.calvatro.horse.data.model.insight.ChannelCodeDTO;

import java.util.List;

public interface ChannelCodeMapper {

    public List<ChannelCodeDTO> getChannelCodeList();

}

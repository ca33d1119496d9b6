package com.calvatro.horse.data.model.insight;

/**
 * Result row of ChannelCodeMapper.getChannelCodeList; nothing calls that method, so it has no
 * fields yet.
 */
public class ChannelCodeDTO {
}

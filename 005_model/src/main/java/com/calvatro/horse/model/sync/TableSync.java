package com.calvatro.horse.model.sync;

import java.io.Serializable;

/**
 * Row of BIRealtimeMapper.getTableSyncByKey/updateById; nothing calls those methods, so it has no fields yet.
 */
public class TableSync implements Serializable {
    private static final long serialVersionUID = 1L;
}

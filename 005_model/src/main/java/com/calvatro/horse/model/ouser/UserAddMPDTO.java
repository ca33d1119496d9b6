package com.calvatro.horse.model.ouser;

import java.io.Serializable;

/**
 * Parameter of BIRealtimeMapper.insertUserAddCartMP; nothing calls that method, so it has no fields yet.
 */
public class UserAddMPDTO implements Serializable {
    private static final long serialVersionUID = 1L;
}

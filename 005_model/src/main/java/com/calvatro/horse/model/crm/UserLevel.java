package com.calvatro.horse.model.crm;

import java.io.Serializable;

/**
 * Result row of UserMemberShipLevelMapper.getUserLevelInfoByUserId; nothing calls that method, so it has no fields yet.
 */
public class UserLevel implements Serializable {
    private static final long serialVersionUID = 1L;
}

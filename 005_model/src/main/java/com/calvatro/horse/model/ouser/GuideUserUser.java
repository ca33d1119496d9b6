package com.calvatro.horse.model.ouser;

import java.io.Serializable;

/**
 * Result row of GuideUserMapper.getGuideUserUserByUserId; nothing calls that method, so it has no fields yet.
 */
public class GuideUserUser implements Serializable {
    private static final long serialVersionUID = 1L;
}

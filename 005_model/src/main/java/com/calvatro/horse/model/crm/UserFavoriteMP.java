package com.calvatro.horse.model.crm;

import java.io.Serializable;

/**
 * A product a user marked as favourite, listed in TUserBehavior.userFavoriteIds; nothing fills
 * that list yet, so it has no fields.
 */
public class UserFavoriteMP implements Serializable {
    private static final long serialVersionUID = 1L;
}

/*
 * Pairs a user id with a store id as a Serializable value with no other logic.
 */
package com.calvatro.horse.spark.model;

import java.io.Serializable;

public class UserConsume implements Serializable {
    private Long UserId;
    private Long StoreId;

    public UserConsume() {
    }

    public UserConsume(Long userId, Long storeId) {
        // The fields are capitalised, so the lower-case parameters do not shadow them and need no
        // this prefix.
        UserId = userId;
        StoreId = storeId;
    }

    public Long getUserId() {
        return UserId;
    }

    public void setUserId(Long userId) {
        UserId = userId;
    }

    public Long getStoreId() {
        return StoreId;
    }

    public void setStoreId(Long storeId) {
        StoreId = storeId;
    }
}

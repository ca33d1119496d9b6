package com.calvatro.horse.data.model.message;

/**
 * Parameter of OrderUpdateStoreMapper.insertOrderUpdateMessage; nothing calls that method, so it
 * has no fields yet.
 */
public class OrderUpdateMessage {
}

/*
 * Constant holder only: six operation names as lowercase strings, usable by any implementing type.
 */
package com.calvatro.horse.model.crm;

public interface OperationEnum {

    public static final String JOIN = "join";
    public static final String PICK = "pick";
    public static final String SUB = "sub";
    public static final String SWITCH = "switch";
    public static final String UNION = "union";
    public static final String SPLIT = "split";
}

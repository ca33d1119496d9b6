package com.calvatro.horse.model.hue;

import java.io.Serializable;

/**
 * The id of a Hue user or of a Hue directory document (-1 = none).
 */
public class HueDirPO implements Serializable {
    private static final long serialVersionUID = 1L;

    private Integer id;

    public HueDirPO() {
    }

    public HueDirPO(Integer id) {
        this.id = id;
    }

    public Integer getId() {
        return id;
    }
}

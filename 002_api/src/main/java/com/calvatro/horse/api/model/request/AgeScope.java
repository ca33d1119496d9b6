package com.calvatro.horse.api.model.request;

import java.io.Serializable;

/**
 * Age range of a search; either end may be null to leave that side open.
 */
public class AgeScope implements Serializable {
    private Integer startAge;
    private Integer endAge;

    public Integer getStartAge() { return startAge; }

    public void setStartAge(Integer startAge) { this.startAge = startAge; }

    public Integer getEndAge() { return endAge; }

    public void setEndAge(Integer endAge) { this.endAge = endAge; }
}

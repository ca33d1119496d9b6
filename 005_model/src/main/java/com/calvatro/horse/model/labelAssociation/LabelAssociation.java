/*
 * Holds one association between two labels, A and B, for a company, together with a relevance
 * value, a deletion flag and paging fields. Each label is carried three ways: a Long id, a String
 * id and a name. All three are plain fields that no setter keeps in step with the others. pageNum
 * and pageSize start at 1 and 10, so an instance built without setting them already has paging
 * values.
 */
package com.calvatro.horse.model.labelAssociation;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * [标签中心]标签关联关系
 */
public class LabelAssociation implements Serializable {
    /**
     * Fixed so that serialized instances stay readable after compatible changes. Changing it makes
     * earlier serialized data fail with InvalidClassException.
     */
    private static final long serialVersionUID = 4599866404985108257L;

    /**
     * id
     */
    private Long id;

    /**
     * 公司ID
     */
    private Long companyId;

    /**
     * labelIdA
     */
    private Long labelIdA;
    /**
     * labelIdAStr
     */
    private String labelIdAStr;

    /**
     * labelNameA
     */
    private String labelNameA;

    /**
     * labelIdB
     */
    private Long labelIdB;
    /**
     * labelIdBStr
     */
    private String labelIdBStr;

    /**
     * labelNameB
     */
    private String labelNameB;

    /**
     * 关联度
     */
    private BigDecimal relevanceValue;

    /**
     * 是否删除
     */
    private Integer isDeleted;

    /**
     * Defaults to page 1, and setPageNum accepts null, zero or negative numbers without checking.
     */
    private Integer pageNum = 1;

    /**
     * Defaults to 10 rows per page, with no bound enforced by the setter.
     */
    private Integer pageSize = 10;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getCompanyId() {
        return companyId;
    }

    public void setCompanyId(Long companyId) {
        this.companyId = companyId;
    }

    public Long getLabelIdA() {
        return labelIdA;
    }

    public void setLabelIdA(Long labelIdA) {
        this.labelIdA = labelIdA;
    }

    public Long getLabelIdB() {
        return labelIdB;
    }

    public void setLabelIdB(Long labelIdB) {
        this.labelIdB = labelIdB;
    }

    /**
     * BigDecimal equals also compares scale, so 0.5 and 0.50 are not equal under equals even
     * though compareTo returns 0.
     */
    public BigDecimal getRelevanceValue() {
        return relevanceValue;
    }

    public void setRelevanceValue(BigDecimal relevanceValue) {
        this.relevanceValue = relevanceValue;
    }

    /**
     * Boxed Integer, so it may be null, and unboxing a null value into an int throws
     * NullPointerException.
     */
    public Integer getIsDeleted() {
        return isDeleted;
    }

    public void setIsDeleted(Integer isDeleted) {
        this.isDeleted = isDeleted;
    }

    public Integer getPageNum() {
        return pageNum;
    }

    public void setPageNum(Integer pageNum) {
        this.pageNum = pageNum;
    }

    public Integer getPageSize() {
        return pageSize;
    }

    public void setPageSize(Integer pageSize) {
        this.pageSize = pageSize;
    }

    public String getLabelNameA() {
        return labelNameA;
    }

    public void setLabelNameA(String labelNameA) {
        this.labelNameA = labelNameA;
    }

    public String getLabelNameB() {
        return labelNameB;
    }

    public void setLabelNameB(String labelNameB) {
        this.labelNameB = labelNameB;
    }

    public String getLabelIdAStr() {
        return labelIdAStr;
    }

    /**
     * Setting the string form leaves labelIdA untouched; callers that need both must set each one.
     */
    public void setLabelIdAStr(String labelIdAStr) {
        this.labelIdAStr = labelIdAStr;
    }

    public String getLabelIdBStr() {
        return labelIdBStr;
    }

    public void setLabelIdBStr(String labelIdBStr) {
        this.labelIdBStr = labelIdBStr;
    }

    /**
     * Covers every field, including paging. String fields appear in single quotes, so a null name
     * prints as 'null'.
     */
    @Override
    public String toString() {
        return "LabelAssociation{" +
                "id=" + id +
                ", companyId=" + companyId +
                ", labelIdA=" + labelIdA +
                ", labelIdAStr='" + labelIdAStr + '\'' +
                ", labelNameA='" + labelNameA + '\'' +
                ", labelIdB=" + labelIdB +
                ", labelIdBStr='" + labelIdBStr + '\'' +
                ", labelNameB='" + labelNameB + '\'' +
                ", relevanceValue=" + relevanceValue +
                ", isDeleted=" + isDeleted +
                ", pageNum=" + pageNum +
                ", pageSize=" + pageSize +
                '}';
    }
}

/*
 * Holds one pairing between a client product on its site and an opponent product on its site.
 * Along with the pairing it carries a similarity score, status flags, merchant details, prices,
 * categories and brand occurrence statistics. Equality rests only on four fields: client product
 * code, client site id, opponent product code and opponent site id. So sets and maps treat two
 * candidates for the same pair as one, whatever their score or flags.
 */
package com.calvatro.horse.spark.model;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Set;

public class MatchCandidate implements Serializable {
	/** 商家id */
    private Long merchantId;
	/** 本品站点ID */
    private Long siteId;
    /** 本品商品id */
    private Long productId;
	/** 本品商品名称 */
    private String productName;
	/** 本品商品编码 */
    private String productCode;
	/** 竞品商品编码 */
    private String opponProductCode;
	/** 竞品商品名称 */
    private String opponProductName;
	/** 竞品商品url */
    private String opponProductUrl;
	/** 竞品站点id */
    private Long opponSiteId;
	/** 自算相似度分数 */
    private Float score;
	/** 创建人 */
    private String creatorId;
	/**
	 * 是否手工标识
	 */
    private Boolean isManual;
	/**
	 * 是否算法产生
	 */
    private Boolean isAuto;

	/**
	 * 是否冠军,true为冠军商品,false为非冠军商品
	 */
    private Boolean isChampion;

	/**
	 * 是否候选，true为候选商品,false为非候选商品
	 */
    private Boolean isCandidate;
	/**
	 * 是否人工确认
	 */
    private Boolean isConfirm;

	/**
	 * 是否删除
	 */
    private Boolean isDelete;
	/**
	 * 标准公式是否通过符号过滤，true为通过，false为未通过
	 */
    private Boolean formulaYmbols;

	/**
	 * 标准公式数字过滤结果
	 */
    private Integer formulaNumber;
	/** 备注 **/
    private String remarks;
	/**
	 * 是否在本品库有效
	 */
    private Boolean dataStatus;
	/** 是否条码匹配 */
    private Boolean isBarcode;
	/** 候选商品是否存疑 */
    private Boolean isDoubt;
	/** 是否搜索匹配 */
    private Boolean isSearch;
	/** spark执行ID */
    private String instanceId;
    /**
     * Like the other Boolean flags, this one stays null until set, and it is printed by toString.
     */
    private Boolean isInshop;
	
	/**
	 * 商家编码
	 */
    private String merchantCode;
	/**
	 * 商家名称
	 */
    private String merchantName;
	/**
	 * 竞品是否对标
	 */
    private Boolean isMatch;

	/**
	 * Prices are BigDecimal, whose equals also compares scale, so 1.0 and 1.00 differ under equals
	 * but not under compareTo. Neither price takes part in equals, hashCode or toString.
	 */
	private BigDecimal proPrice;
	private BigDecimal oppoPrice;
	/** job批次ID */
	private String jobid;
	/** 竞商品被匹配的标品品牌 */
	private Set<String> proBrands;
	/** 竞品在该标品品牌下的平均出现次数 */
	private double proAvgCount;
	/** 竞品的出现总次数 */
	private String proTotalCount;
	/** 竞品在该标品品牌下的平均平次 */
	private double proAvgPing;
	/** 竞品的出现的总平次 */
	private double proTotalPing;

	/** 标品商品被匹配的竞品品牌 */
	private Set<String> oppoBrands;
	/** 标品在该竞品品牌下的平均出现次数 */
	private double oppoAvgCount;
	/** 标品的出现总次数 */
	private String oppoTotalCount;
	/** 标品在该竞品品牌下的平均平次 */
	private double oppoAvgPing;
	/** 标品的出现的总平次 */
	private double oppoTotalPing;
	/** 竞品的第一张图 */
	private String oppoImageUrl;

	/**
	 * Both category sets are stored by reference as passed in and are left out of toString, equals
	 * and hashCode.
	 */
	private Set<String> proCategories;

	private Set<String> oppoCategories;

	public BigDecimal getProPrice() {
		return proPrice;
	}

	public void setProPrice(BigDecimal proPrice) {
		this.proPrice = proPrice;
	}

	public BigDecimal getOppoPrice() {
		return oppoPrice;
	}

	public void setOppoPrice(BigDecimal oppoPrice) {
		this.oppoPrice = oppoPrice;
	}

	public Set<String> getProCategories() {
		return proCategories;
	}

	public void setProCategories(Set<String> proCategories) {
		this.proCategories = proCategories;
	}

	public Set<String> getOppoCategories() {
		return oppoCategories;
	}

	public void setOppoCategories(Set<String> oppoCategories) {
		this.oppoCategories = oppoCategories;
	}

	/**
	 * Mixes the four identity fields with multiplier 31, counting a null field as 0, so the result
	 * agrees with equals. With all four null the result is 1, 31, 961, 29791 and finally 923521.
	 * Changing any identity field while the candidate is in a hash set or is a map key makes it
	 * unreachable.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((opponProductCode == null) ? 0 : opponProductCode.hashCode());
		result = prime * result + ((opponSiteId == null) ? 0 : opponSiteId.hashCode());
		result = prime * result + ((productCode == null) ? 0 : productCode.hashCode());
		result = prime * result + ((siteId == null) ? 0 : siteId.hashCode());
		return result;
	}

	/**
	 * Compares the four identity fields pairwise, where null equals only null. The instanceof
	 * check lets subclass instances compare equal too. A candidate scored 0.9 equals one scored
	 * 0.4 for the same pair.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (!(obj instanceof MatchCandidate))
			return false;
		MatchCandidate other = (MatchCandidate) obj;
		if (opponProductCode == null) {
			if (other.opponProductCode != null)
				return false;
		} else if (!opponProductCode.equals(other.opponProductCode))
			return false;
		if (opponSiteId == null) {
			if (other.opponSiteId != null)
				return false;
		} else if (!opponSiteId.equals(other.opponSiteId))
			return false;
		if (productCode == null) {
			if (other.productCode != null)
				return false;
		} else if (!productCode.equals(other.productCode))
			return false;
		if (siteId == null) {
			if (other.siteId != null)
				return false;
		} else if (!siteId.equals(other.siteId))
			return false;
		return true;
	}

	/**
	 * Lists most fields but omits proPrice, oppoPrice, oppoImageUrl, proCategories and
	 * oppoCategories. Text fields are quoted, so a null prints as 'null'.
	 */
	@Override
	public String toString() {
		return "MatchCandidate{" + "merchantId=" + merchantId +
				", siteId=" + siteId +
				", productId=" + productId +
				", productName='" + productName + '\'' +
				", productCode='" + productCode + '\'' +
				", opponProductCode='" + opponProductCode + '\'' +
				", opponProductName='" + opponProductName + '\'' +
				", opponProductUrl='" + opponProductUrl + '\'' +
				", opponSiteId=" + opponSiteId +
				", score=" + score +
				", creatorId='" + creatorId + '\'' +
				", isManual=" + isManual +
				", isAuto=" + isAuto +
				", isChampion=" + isChampion +
				", isCandidate=" + isCandidate +
				", isConfirm=" + isConfirm +
				", isDelete=" + isDelete +
				", formulaYmbols=" + formulaYmbols +
				", formulaNumber=" + formulaNumber +
				", remarks='" + remarks + '\'' +
				", dataStatus=" + dataStatus +
				", isBarcode=" + isBarcode +
				", isDoubt=" + isDoubt +
				", isSearch=" + isSearch +
				", instanceId='" + instanceId + '\'' +
				", isInshop=" + isInshop +
				", merchantCode='" + merchantCode + '\'' +
				", merchantName='" + merchantName + '\'' +
				", isMatch=" + isMatch +
				", jobid='" + jobid + '\'' +
				", proBrands=" + proBrands +
				", proAvgCount=" + proAvgCount +
				", proTotalCount=" + proTotalCount +
				", proAvgPing=" + proAvgPing +
				", proTotalPing=" + proTotalPing +
				", oppoBrands=" + oppoBrands +
				", oppoAvgCount=" + oppoAvgCount +
				", oppoTotalCount=" + oppoTotalCount +
				", oppoAvgPing=" + oppoAvgPing +
				", oppoTotalPing=" + oppoTotalPing +
				'}';
	}

	public Long getMerchantId() {
		return merchantId;
	}

	public void setMerchantId(Long merchantId) {
		this.merchantId = merchantId;
	}

	public Long getSiteId() {
		return siteId;
	}

	public void setSiteId(Long siteId) {
		this.siteId = siteId;
	}

	public Long getProductId() {
		return productId;
	}

	public void setProductId(Long productId) {
		this.productId = productId;
	}

	public String getProductName() {
		return productName;
	}

	public void setProductName(String productName) {
		this.productName = productName;
	}

	public String getProductCode() {
		return productCode;
	}

	/**
	 * One of the four identity fields, so set it before the candidate goes into a hash set or
	 * becomes a map key.
	 */
	public void setProductCode(String productCode) {
		this.productCode = productCode;
	}

	public String getOpponProductCode() {
		return opponProductCode;
	}

	public void setOpponProductCode(String opponProductCode) {
		this.opponProductCode = opponProductCode;
	}

	public String getOpponProductName() {
		return opponProductName;
	}

	public void setOpponProductName(String opponProductName) {
		this.opponProductName = opponProductName;
	}

	public String getOpponProductUrl() {
		return opponProductUrl;
	}

	public void setOpponProductUrl(String opponProductUrl) {
		this.opponProductUrl = opponProductUrl;
	}

	public Long getOpponSiteId() {
		return opponSiteId;
	}

	public void setOpponSiteId(Long opponSiteId) {
		this.opponSiteId = opponSiteId;
	}

	/**
	 * Returns a Float that stays null until set. Assigning it to a primitive float unboxes it and
	 * throws NullPointerException when it is null.
	 */
	public Float getScore() {
		return score;
	}

	public void setScore(Float score) {
		this.score = score;
	}

	public String getCreatorId() {
		return creatorId;
	}

	public void setCreatorId(String creatorId) {
		this.creatorId = creatorId;
	}

	/**
	 * Boolean flags like this one have three states: null until set, true or false. A caller must
	 * handle null separately before unboxing.
	 */
	public Boolean getIsManual() {
		return isManual;
	}

	public void setIsManual(Boolean isManual) {
		this.isManual = isManual;
	}

	public Boolean getIsAuto() {
		return isAuto;
	}

	public void setIsAuto(Boolean isAuto) {
		this.isAuto = isAuto;
	}

	public Boolean getIsChampion() {
		return isChampion;
	}

	public void setIsChampion(Boolean isChampion) {
		this.isChampion = isChampion;
	}

	public Boolean getIsCandidate() {
		return isCandidate;
	}

	public void setIsCandidate(Boolean isCandidate) {
		this.isCandidate = isCandidate;
	}

	public Boolean getIsConfirm() {
		return isConfirm;
	}

	public void setIsConfirm(Boolean isConfirm) {
		this.isConfirm = isConfirm;
	}

	public Boolean getIsDelete() {
		return isDelete;
	}

	public void setIsDelete(Boolean isDelete) {
		this.isDelete = isDelete;
	}

	/**
	 * Null here means no symbol filter result was recorded, which is distinct from false.
	 */
	public Boolean getFormulaYmbols() {
		return formulaYmbols;
	}

	public void setFormulaYmbols(Boolean formulaYmbols) {
		this.formulaYmbols = formulaYmbols;
	}

	/**
	 * Holds the number filter result as a nullable Integer, and no range is enforced here.
	 */
	public Integer getFormulaNumber() {
		return formulaNumber;
	}

	public void setFormulaNumber(Integer formulaNumber) {
		this.formulaNumber = formulaNumber;
	}

	public String getRemarks() {
		return remarks;
	}

	public void setRemarks(String remarks) {
		this.remarks = remarks;
	}

	public Boolean getDataStatus() {
		return dataStatus;
	}

	public void setDataStatus(Boolean dataStatus) {
		this.dataStatus = dataStatus;
	}

	public Boolean getIsBarcode() {
		return isBarcode;
	}

	public void setIsBarcode(Boolean isBarcode) {
		this.isBarcode = isBarcode;
	}

	public Boolean getIsDoubt() {
		return isDoubt;
	}

	public void setIsDoubt(Boolean isDoubt) {
		this.isDoubt = isDoubt;
	}

	public Boolean getIsSearch() {
		return isSearch;
	}

	public void setIsSearch(Boolean isSearch) {
		this.isSearch = isSearch;
	}

	public String getInstanceId() {
		return instanceId;
	}

	public void setInstanceId(String instanceId) {
		this.instanceId = instanceId;
	}

	public Boolean getIsInshop() {
		return isInshop;
	}

	public void setIsInshop(Boolean isInshop) {
		this.isInshop = isInshop;
	}

	public String getMerchantCode() {
		return merchantCode;
	}

	public void setMerchantCode(String merchantCode) {
		this.merchantCode = merchantCode;
	}

	public String getMerchantName() {
		return merchantName;
	}

	public void setMerchantName(String merchantName) {
		this.merchantName = merchantName;
	}

	public Boolean getIsMatch() {
		return isMatch;
	}

	public void setIsMatch(Boolean isMatch) {
		this.isMatch = isMatch;
	}

	/**
	 * Neither jobid nor instanceId takes part in equals. So candidates from different runs for the
	 * same pair count as equal.
	 */
	public String getJobid() {
		return jobid;
	}

	public void setJobid(String jobid) {
		this.jobid = jobid;
	}

	/**
	 * Returns the stored set itself, so changes a caller makes to it show up in this candidate.
	 */
	public Set<String> getProBrands() {
		return proBrands;
	}

	public void setProBrands(Set<String> proBrands) {
		this.proBrands = proBrands;
	}

	/**
	 * The average and ping statistics are primitive doubles. They read 0.0 when never set, which
	 * cannot be told apart from a real zero.
	 */
	public double getProAvgCount() {
		return proAvgCount;
	}

	public void setProAvgCount(double proAvgCount) {
		this.proAvgCount = proAvgCount;
	}

	/**
	 * The total count is held as a String, unlike the double averages, so any arithmetic with it
	 * needs parsing by the caller.
	 */
	public String getProTotalCount() {
		return proTotalCount;
	}

	public void setProTotalCount(String proTotalCount) {
		this.proTotalCount = proTotalCount;
	}

	public double getProAvgPing() {
		return proAvgPing;
	}

	public void setProAvgPing(double proAvgPing) {
		this.proAvgPing = proAvgPing;
	}

	public double getProTotalPing() {
		return proTotalPing;
	}

	public void setProTotalPing(double proTotalPing) {
		this.proTotalPing = proTotalPing;
	}

	/**
	 * Counterpart of proBrands for the opponent side, and it also returns the stored set itself.
	 */
	public Set<String> getOppoBrands() {
		return oppoBrands;
	}

	public void setOppoBrands(Set<String> oppoBrands) {
		this.oppoBrands = oppoBrands;
	}

	public double getOppoAvgCount() {
		return oppoAvgCount;
	}

	public void setOppoAvgCount(double oppoAvgCount) {
		this.oppoAvgCount = oppoAvgCount;
	}

	/**
	 * Like proTotalCount, this total is a String rather than a number.
	 */
	public String getOppoTotalCount() {
		return oppoTotalCount;
	}

	public void setOppoTotalCount(String oppoTotalCount) {
		this.oppoTotalCount = oppoTotalCount;
	}

	public double getOppoAvgPing() {
		return oppoAvgPing;
	}

	public void setOppoAvgPing(double oppoAvgPing) {
		this.oppoAvgPing = oppoAvgPing;
	}

	public double getOppoTotalPing() {
		return oppoTotalPing;
	}

	public void setOppoTotalPing(double oppoTotalPing) {
		this.oppoTotalPing = oppoTotalPing;
	}

	/**
	 * Not included in toString, equals or hashCode, so it has no effect on deduplication of
	 * candidates.
	 */
	public String getOppoImageUrl() {
		return oppoImageUrl;
	}

	public void setOppoImageUrl(String oppoImageUrl) {
		this.oppoImageUrl = oppoImageUrl;
	}
}

/*
 * Holds a benchmark site's id, its client site id and a set of opponent brand names, filled either
 * directly or from a comma string.
 */
package com.calvatro.horse.spark.model;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class BenchmarkSite {

	private Long id;
	private Long clientSiteId;
	private Set<String> opponBrandSet;
	
	public Long getId() {
		return id;
	}
	public void setId(Long id) {
		this.id = id;
	}
	public Long getClientSiteId() {
		return clientSiteId;
	}
	public void setClientSiteId(Long clientSiteId) {
		this.clientSiteId = clientSiteId;
	}
	public Set<String> getOpponBrandSet() {
		return opponBrandSet;
	}
	public void setOpponBrandSet(Set<String> opponBrandSet) {
		this.opponBrandSet = opponBrandSet;
	}
	@Deprecated
	public String getOpponBrand() {
		return "";
	}
	/**
	 * Blank input gives an immutable empty set that rejects later adds. Otherwise the string is
	 * split on commas without trimming, so "a, b" yields {"a", " b"}.
	 */
	public void setOpponBrand(String opponBrand) {
		if(StringUtils.isBlank(opponBrand)){
			opponBrandSet = Collections.emptySet();
		}else{
			String[] brands = opponBrand.split(",");
			opponBrandSet = new HashSet<String>(Arrays.asList(brands));
		}
	}
	
}

/*
 * Holds one word entry with its part-of-speech tag, sense id, vector text, entropy, and synonym
 * and antonym lists. Each list is kept twice, as a comma string and as a set, and the setter for
 * either form rebuilds the other. The add methods go through the set setters, so the string stays
 * in step.
 */
package com.calvatro.horse.spark.model;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class BaseKeyword implements Serializable{

	/**
	 * Not part of equals or hashCode, so two entries with different ids but the same keyword, pos
	 * and wsd are equal.
	 */
	private Long id;
	/**词语*/
	private String keyword;
	/**词性*/
		private String pos;
	/**词义标识*/
	private String wsd;
	/**词向量*/
	private String vector;
	/**同义词（逗号分隔）*/
	private String synonyms;
	/**同义词（set形式）*/
	private Set<String> synonymSet;
	/**反义词（逗号分隔）*/
	private String antonyms;
	/**反义词（set形式）*/
	private Set<String> antonymSet;
	/**熵值*/
	private Float entropy;
	public Long getId() {
		return id;
	}
	public void setId(Long id) {
		this.id = id;
	}
	public String getKeyword() {
		return keyword;
	}
	public void setKeyword(String keyword) {
		this.keyword = keyword;
	}
	public String getPos() {
		return pos;
	}
	public void setPos(String pos) {
		this.pos = pos;
	}
	public String getWsd() {
		return wsd;
	}
	public void setWsd(String wsd) {
		this.wsd = wsd;
	}
	public String getVector() {
		return vector;
	}
	public void setVector(String vector) {
		this.vector = vector;
	}
	public String getSynonyms() {
		return synonyms;
	}
	/**
	 * The string is stored as given, while the set gets the split, standardized, non-empty parts.
	 * Example: " Big  Cat ,,dog" gives {"big cat","dog"}. An empty string gives an empty set, and
	 * null clears both forms.
	 */
	public void setSynonyms(String synonyms) {
		this.synonyms = synonyms;
		if(synonyms==null){
			this.synonymSet = null;
		}else{
			Set<String> set = new HashSet<>();
			String[] names = synonyms.split(",");
			for(String name : names) {
				name = standardizeName(name);
				if(name.length()>0){
					set.add(name);
				}
			}
			this.synonymSet = set;
		}
	}
	public Set<String> getSynonymSet() {
		return synonymSet;
	}
	/**
	 * The set is stored as given, and the string is rebuilt from it in iteration order with each
	 * name standardized. Example: {"a","b"} builds ",a,b", and the leading comma is cut to give
	 * "a,b". An empty set yields "" and null yields null.
	 */
	public void setSynonymSet(Set<String> synonymSet) {
		this.synonymSet = synonymSet;
		if(synonymSet==null){
			this.synonyms = null;
		}else{
			StringBuffer buf = new StringBuffer();
			for(String name : synonymSet) {
				buf.append(",").append(standardizeName(name));
			}
			if(buf.length()>0){
				this.synonyms = buf.substring(1);
			}else{
				this.synonyms = "";
			}
		}
	}
	
	/**
	 * Blank input is ignored. Otherwise the standardized name joins the set, which is created if
	 * absent, and setSynonymSet then re-derives the comma string.
	 */
	public void addSynonym(String synonym) {
		if(StringUtils.isNotBlank(synonym)) {
			if(this.synonymSet==null) {
				this.synonymSet = new HashSet<>();
			}
			this.synonymSet.add(standardizeName(synonym));
			this.setSynonymSet(this.synonymSet);
		}
	}
	
	public String getAntonyms() {
		return antonyms;
	}
	/**
	 * Parses the same way as setSynonyms, but fills the antonym pair.
	 */
	public void setAntonyms(String antonyms) {
		this.antonyms = antonyms;
		if(antonyms==null){
			this.antonymSet = null;
		}else{
			Set<String> set = new HashSet<>();
			String[] names = antonyms.split(",");
			for(String name : names) {
				name = standardizeName(name);
				if(name.length()>0){
					set.add(name);
				}
			}
			this.antonymSet = set;
		}
	}
	public Set<String> getAntonymSet() {
		return antonymSet;
	}
	/**
	 * Rebuilds the antonym string the same way setSynonymSet does for synonyms.
	 */
	public void setAntonymSet(Set<String> antonymSet) {
		this.antonymSet = antonymSet;
		if(antonymSet==null){
			this.antonyms = null;
		}else{
			StringBuffer buf = new StringBuffer();
			for(String name : antonymSet) {
				buf.append(",").append(standardizeName(name));
			}
			if(buf.length()>0){
				this.antonyms = buf.substring(1);
			}else{
				this.antonyms = "";
			}
		}
	}
	
	/**
	 * Works like addSynonym, including the rebuild of the comma string.
	 */
	public void addAntonym(String antonym) {
		if(StringUtils.isNotBlank(antonym)) {
			if(this.antonymSet==null) {
				this.antonymSet = new HashSet<>();
			}
			this.antonymSet.add(standardizeName(antonym));
			this.setAntonymSet(this.antonymSet);
		}
	}
	
	public Float getEntropy() {
		return entropy;
	}
	public void setEntropy(Float entropy) {
		this.entropy = entropy;
	}

	/**
	 * Trims, lowercases and collapses each whitespace run to one space, so "  Big   Cat " becomes
	 * "big cat". A null input passes through as null.
	 */
	public static String standardizeName(String brandName) {
		if(brandName==null)
			return null;
		
		return brandName.trim().toLowerCase().replaceAll("\\s+", " ");
	}
	@Override
	public String toString() {
		return String.format("BaseKeyword [keyword=%s, pos=%s, wsd=%s]", keyword, pos, wsd);
	}
	/**
	 * Hashes the same three fields equals compares, so equal entries hash alike. Changing any of
	 * them while the entry sits in a hash set or is used as a map key hides it.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((keyword == null) ? 0 : keyword.hashCode());
		result = prime * result + ((pos == null) ? 0 : pos.hashCode());
		result = prime * result + ((wsd == null) ? 0 : wsd.hashCode());
		return result;
	}
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (!(obj instanceof BaseKeyword))
			return false;
		BaseKeyword other = (BaseKeyword) obj;
		if (keyword == null) {
			if (other.keyword != null)
				return false;
		} else if (!keyword.equals(other.keyword))
			return false;
		if (pos == null) {
			if (other.pos != null)
				return false;
		} else if (!pos.equals(other.pos))
			return false;
		if (wsd == null) {
			if (other.wsd != null)
				return false;
		} else if (!wsd.equals(other.wsd))
			return false;
		return true;
	}
	
		
}

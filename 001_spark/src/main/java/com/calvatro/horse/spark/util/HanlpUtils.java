/*
 * Splits text into words with a new HanLP segmenter and returns null for null or blank input.
 */
package com.calvatro.horse.spark.util;

import com.hankcs.hanlp.HanLP;
import com.hankcs.hanlp.seg.common.Term;

import java.util.Arrays;
import java.util.List;

public class HanlpUtils {

	public static List<String> getwords(String str) {
		StringBuilder builder = new StringBuilder();
		if (str != null && !str.trim().isEmpty()) {

			List<Term> terms = HanLP.newSegment().seg(str);
			terms.forEach(term -> builder.append("|" + term.word));
		} else {
			return null;
		}
		// substring(1) removes the leading "|". A word that itself contains "|" is split again
		// into more than one item.
		return Arrays.asList(builder.toString().substring(1).split("\\|"));
	}
}

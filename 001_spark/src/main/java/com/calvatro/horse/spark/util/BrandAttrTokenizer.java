/*
 * Turns a product brand attribute into brand tokens. The map form reads the first non-null value
 * from three brand keys and passes its text to the string form. The string form lower-cases the
 * text, cuts it at a stop marker, then splits it at a bracket pair or a slash.
 */
package com.calvatro.horse.spark.util;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class BrandAttrTokenizer {

    private static final  String STOPWORDS = "♥关注";
    /**
     * The match is greedy and accepts ASCII or full-width brackets, so it runs from the first
     * opening bracket to the last closing one.
     */
    private static final Pattern PATTERN =  Pattern.compile("[\\(（].+[\\)）]");

    private static final String[] EMPTY = new String[0];

    public static  String[] tokenize( Map<String, Object> productAttrMap) {


        if(productAttrMap == null){
            return EMPTY;
        }

        Object value = productAttrMap.get("商品品牌");
        if(value ==null){
            value = productAttrMap.get("品牌");
        }
        if(value == null){
            value = productAttrMap.get("产品品牌");
        }
        if(value != null){
            return tokenize(value.toString());
        }
        return EMPTY;
    }

    public static String[] tokenize(String brandAttrValue) {

        if(StringUtils.isNotBlank(brandAttrValue)){
            brandAttrValue = brandAttrValue.toLowerCase();
            // Text from the marker onward is dropped. For example, "acme♥关注" becomes "acme".
            int stopIndex = brandAttrValue.indexOf(STOPWORDS);
           if(stopIndex >=0){
               brandAttrValue = brandAttrValue.substring(0,stopIndex).trim();
           }

            Matcher m = PATTERN.matcher(brandAttrValue);
            if(m.find()) {
                // "nike（耐克）" gives ["nike", "耐克"]. Each bracket is one character, so start+1 and
                // end-1 strip exactly the brackets.
                return new String[]{brandAttrValue.substring(0, m.start()).trim(), brandAttrValue.substring(m.start() + 1, m.end() - 1)};
            }
            int slashIndex = brandAttrValue.indexOf("/");
            // Requiring an index above zero means a leading slash does not split. "a/b" gives
            // ["a", "b"], and neither part is trimmed.
            if(slashIndex > 0) {
                return new String[]{brandAttrValue.substring(0,slashIndex),brandAttrValue.substring(slashIndex+1)};
            }

            return new String[]{brandAttrValue};
        }

        return EMPTY;
    }
}

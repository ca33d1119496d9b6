/*
 * Extracts amounts with units from a number term followed directly by a unit term, and claims both
 * indices. For example, [500, ml] gives amount 500.0 and unit ml.
 */
package com.calvatro.horse.spark.parser;

import com.hankcs.hanlp.seg.common.Term;
import com.calvatro.horse.spark.match.Unit;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

public class UnitParser extends AbstractParser<Set<Unit>> {

    static final Pattern NUMBER = Pattern.compile("\\d+(\\.\\d+)?");
    static final Pattern USELESS_ZERO = Pattern.compile("\\d+\\.0+");
    static final Pattern SUFFIX = Pattern.compile("(kg|千克|公斤|g|克|mg|毫克|l|升|ml|毫升|转|兆|tb|gb|mb|m|厘米|cm|英寸|寸|米|片|ma|mah|hz)");

    @Override
    public Set<Unit> parse(List<Term> terms, Set<Integer> ignoreIndices) {
        Set<Unit> ret = new HashSet<Unit>();
        // number holds the value of the previous term while that term was an unclaimed number. A
        // claimed term or any non-unit term clears it, so the unit must immediately follow the
        // number.
        Double number = null;
        for (int i = 0; i < terms.size(); ++i) {
            if (ignoreIndices.contains(i)) {
                number = null;
            } else if (number == null) {
                if (NUMBER.matcher(terms.get(i).word).matches()) {
                    try {
                        number = Double.parseDouble(terms.get(i).word);
                    } catch (NumberFormatException nfe) {
                        number = null;
                    }
                }
            } else if (SUFFIX.matcher(terms.get(i).word.toLowerCase()).matches()) {
                Unit unit = new Unit();
                unit.setAmount(number);
                unit.setUnit(terms.get(i).word);
                ret.add(unit);
                ignoreIndices.add(i - 1);
                ignoreIndices.add(i);
                number = null;
            } else {
                number = null;
            }
        }
        return ret;
    }
}

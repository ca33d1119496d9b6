/*
 * Parses an "amount unit" string into a number and a unit word. It prints the value back with the
 * amount rounded when that is close to a whole number, and it compares units with amounts cut to
 * three decimals.
 */
package com.calvatro.horse.spark.match;

public class Unit {

    private Double amount;

    private String unit;

    /**
     * Splits on single spaces. "1.5 kg" gives 1.5 and "kg", and further terms are dropped. "500"
     * gives amount 500 with a null unit. An input with no terms, such as a lone space, yields
     * null.
     */
    public static Unit fromString(String amountUnit) {
        String[] terms = amountUnit.split(" ");
        Unit ret = new Unit();
        if (terms.length >= 2) {
            // A non-numeric first term among two or more leaves the amount null and keeps the whole
            // input as the unit, like the single-term case.
            try {
                ret.amount = Double.parseDouble(terms[0]);
                ret.unit = terms[1];
            } catch (NumberFormatException nfe) {
                ret.amount = null;
                ret.unit = amountUnit;
            }
            return ret;
        }
        if (terms.length == 1) {
            try {
                ret.amount = Double.parseDouble(terms[0]);
            } catch (NumberFormatException nfe) {
                ret.amount = null;
                ret.unit = terms[0];
            }
            return ret;
        }
        return null;
    }

    public String getAmountString() {
        if (amount == null) {
            return "";
        }
        // Adding 0.499 before truncating rounds to the nearest whole number for non-negative
        // amounts. The whole number is used when it is within 10% of the amount, so 2.95 prints
        // "3", but 1.5 (truncated to 1, off by 33%) prints "1.5".
        long v = (long)(amount + 0.499);
        if (Math.abs(amount - v) / amount < 0.1) {
            return Long.toString(v);
        }
        return Double.toString(amount);
    }

    public Double getAmount() {
        return amount;
    }

    public void setAmount(Double amount) {
        this.amount = amount;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    @Override
    public String toString() {
        // Trimming drops the separating space when the amount or the unit is missing, so a
        // unit-only value prints just the unit.
        return (getAmountString() +" "+(unit != null ? unit : "") ).trim();
    }

    @Override
    public int hashCode() {
        // Amounts are hashed through the same three-decimal text that equals compares, so values
        // that are equal under equals get equal hash codes. For example, 1.0 and 1.0004 both
        // become "1.000".
        String amount = this.amount != null ? String.format("%1.3f", this.amount) : null;
        final int prime = 31;
        int result = 1;
        result = prime * result + ((amount == null) ? 0 : amount.hashCode());
        result = prime * result + ((unit == null) ? 0 : unit.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        if (!(obj instanceof Unit)) return false;
        Unit other = (Unit) obj;
        String amount1 = this.amount != null ? String.format("%1.3f", this.amount) : null;
        String amount2 = other.amount != null ? String.format("%1.3f", other.amount) : null;
        if (amount1 == null) {
            if (amount2 != null) return false;
        } else if (!amount1.equals(amount2))
            return false;
        if (unit == null) {
            if (other.unit != null) return false;
        } else if (!unit.equals(other.unit))
            return false;
        return true;
    }
}

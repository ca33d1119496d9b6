// Stands in for the maker's one-variable statistics (com.calvatro.util.math.OneVarStat): count, mean
// and population standard deviation of the numbers added.
package com.calvatro.util.math;

public class OneVarStat {

    private long n;
    private double mean;
    private double m2;

    /** Welford's update of the running mean and sum of squared deviations. */
    public void add(double x) {
        n++;
        double delta = x - mean;
        mean += delta / n;
        m2 += delta * (x - mean);
    }

    public double getMean() {
        return mean;
    }

    /** 0 before anything is added. */
    public double getStdDev() {
        return n == 0 ? 0 : Math.sqrt(m2 / n);
    }
}

package com.calvatro.horse.common.util.decay;

public class GaussScoreFunction implements ScoreDecayFunction {

    @Override
    public double evaluate(double value, double scale) {
        // The largest score is 1, at value 0.
        return Math.exp(0.5 * Math.pow(value, 2) / scale);
    }

    @Override
    public double processScale(double scale, double decay) {
        // With decay in (0,1) this is negative; evaluate(scale, result) then returns exactly decay.
        return 0.5 * Math.pow(scale, 2) / Math.log(decay);
    }
}

/*
 * Exponential decay: processScale gives ln(decay)/scale, so evaluating at a distance equal to the
 * user's scale returns exactly decay.
 */
package com.calvatro.horse.common.util.decay;

public class ExponentialDecayScoreFunction implements ScoreDecayFunction {


    @Override

    public double evaluate(double value, double scale) {

        return Math.exp(scale * value);

    }


    @Override

    public double processScale(double scale, double decay) {

        return Math.log(decay) / scale;

    }

}

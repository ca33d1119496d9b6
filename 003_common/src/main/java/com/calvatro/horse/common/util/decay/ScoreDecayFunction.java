package com.calvatro.horse.common.util.decay;

/**
 * Implementations turn a distance into a score; processScale converts the user scale and decay
 * into the constant evaluate uses.
 */
public interface ScoreDecayFunction {

    /**
     * Evaluate score based on the distance and scale
     * @param value this is the distance
     * @param scale this is the scale
     * @return the score value based on the given value and the parameters
     */
    double evaluate(double value, double scale);

    /**
     * Called once per evaluation before evaluate.
     */
    double processScale(double scale, double decay);

}

package com.calvatro.horse.common.util.decay;

public class LinearDecayScoreFunction implements ScoreDecayFunction {

    @Override
    public double evaluate(double value, double scale) {
        // Falls in a straight line from 1 at value 0 to 0 at value scale, and stays 0 beyond.
        return Math.max(0.0, (scale - value) / scale);
    }

    @Override
    public double processScale(double scale, double decay) {
        // The score is decay at the user scale: value 365, scale 365, decay 0.5 gives 0.5.
        return scale / (1.0 - decay);
    }
}

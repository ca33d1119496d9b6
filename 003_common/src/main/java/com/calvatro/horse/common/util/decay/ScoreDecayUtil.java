/*
 * Scores a value by how far it lies from an origin, using a decay function looked up by name in a
 * static map. evaluate converts the user's scale and decay into the function's own scale. It then
 * takes the distance from origin minus offset, clamped at zero, and passes it to the function. The
 * shorter overloads fill in offset 0 and decay 0.5.
 */
package com.calvatro.horse.common.util.decay;

import java.util.HashMap;
import java.util.Map;

public class ScoreDecayUtil {
    public static final String LINEAR_DECAY = "LinearDecay";
    public static final String EXPONENTIAL_DECAY = "ExponentialDecay";
    public static final String GAUSS_DECAY = "GaussDecay";
    public static final double DEFAULT_DECAY = 0.5;
    public static final double DEFAULT_OFFSET = 0;


    private static ScoreDecayUtil scoreDecayUtil = new ScoreDecayUtil();
    private static Map<String, ScoreDecayFunction> functionMap = new HashMap<String, ScoreDecayFunction>() {{

        put(LINEAR_DECAY, new LinearDecayScoreFunction());
        put(EXPONENTIAL_DECAY, new ExponentialDecayScoreFunction());
        put(GAUSS_DECAY, new GaussScoreFunction());

    }};

    public static ScoreDecayUtil getInstance() {
        return scoreDecayUtil;
    }

    public double evaluate(String function, double value, double userSuppiedScale, double origin) {
        return evaluate(function, value, userSuppiedScale, origin, DEFAULT_OFFSET, DEFAULT_DECAY);
    }

    public double evaluate(String function, double value, double userSuppiedScale, double origin, double offset) {
        return evaluate(function, value, userSuppiedScale, origin, offset, DEFAULT_DECAY);
    }


    public double evaluate(String function, double value, double userSuppiedScale, double origin, double offset, double decay) {
        ScoreDecayFunction scoreDecayFunction = functionMap.get(function);
        // An unknown or null function name scores 0.0 rather than throwing.
        if (scoreDecayFunction == null) {
            return 0.0d;
        }
        double scale = scoreDecayFunction.processScale(userSuppiedScale, decay);


        // E.g. with the values in main, |1460 - 1095| - 0 = 365, and exponential decay then gives
        // exp(ln 0.5 / 365 * 365) = 0.5.
        value = Math.max(0.0d, Math.abs(value - origin) - offset);
        return scoreDecayFunction.evaluate(value, scale);
    }

    public static void main(String[] args) {
        double value = 1460;
        double userSuppiedScale = 365;
        double decay = DEFAULT_DECAY;
        double origin = 1095;
        double offset = 0;

        System.out.println(ScoreDecayUtil.getInstance().evaluate(ScoreDecayUtil.GAUSS_DECAY, value, userSuppiedScale, origin, offset));

        System.out.println(ScoreDecayUtil.getInstance().evaluate(ScoreDecayUtil.EXPONENTIAL_DECAY, value, userSuppiedScale, origin, offset));

        System.out.println(ScoreDecayUtil.getInstance().evaluate(ScoreDecayUtil.LINEAR_DECAY, value, userSuppiedScale, origin, offset));

    }

    /**
     * Maps a distance into (0, 1]: 0 gives 1, and 9 gives 1 / (3 + 1) = 0.25; a negative value
     * gives NaN from the square root.
     */
    public static double getNormalizeDistance(double value) {
        return 1 / (getDistance(value) + 1);
    }

    public static double getDistance(double value) {
        return Math.pow(value, 0.5);
    }


}

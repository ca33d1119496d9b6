// Stands in for OpenForecast's SimpleExponentialSmoothingModel: the level follows each value by the
// share alpha of its error; every forecast is the last level.
package net.sourceforge.openforecast.models;

import net.sourceforge.openforecast.DataSet;

import java.util.ArrayList;
import java.util.List;

public class SimpleExponentialSmoothingModel extends SmoothingModel {

    private final double alpha;
    private double level;

    public SimpleExponentialSmoothingModel(double alpha) {
        this.alpha = alpha;
    }

    /** The model of the alpha in 0.1 .. 0.9 whose one-step forecasts of data err least. */
    public static SimpleExponentialSmoothingModel getBestFitModel(DataSet data) {
        List<SimpleExponentialSmoothingModel> candidates = new ArrayList<>();
        for (double alpha : CONSTANTS) {
            candidates.add(new SimpleExponentialSmoothingModel(alpha));
        }
        return best(data, candidates);
    }

    @Override
    double smooth(double[] y, int periods) {
        level = y[0];
        double sse = 0;
        for (int t = 1; t < y.length; t++) {
            double error = y[t] - level;
            sse += error * error;
            level += alpha * error;
        }
        return sse;
    }

    @Override
    double ahead(int steps) {
        return level;
    }
}

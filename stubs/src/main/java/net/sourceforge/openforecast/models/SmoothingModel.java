// Part of the OpenForecast stand-in (not a class of its own there): what the three exponential
// smoothing models share. A model is fitted to a series in time order, keeps its state after the
// last point, and forecasts the points of another data set by their distance in time from it.
package net.sourceforge.openforecast.models;

import net.sourceforge.openforecast.DataPoint;
import net.sourceforge.openforecast.DataSet;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public abstract class SmoothingModel {

    /** Grid of the smoothing constants the best fit tries. */
    static final double[] CONSTANTS = {0.1, 0.2, 0.3, 0.4, 0.5, 0.6, 0.7, 0.8, 0.9};

    private String timeVariable;
    private double lastTime;
    private double sse = Double.NaN;

    /** Smooths y, keeps the state after its last value and answers the sum of squared one-step errors. */
    abstract double smooth(double[] y, int periods);

    /** The forecast steps periods after the last value smoothed. */
    abstract double ahead(int steps);

    void init(DataSet data) {
        timeVariable = data.getTimeVariable();
        List<DataPoint> points = new ArrayList<>();
        data.forEach(points::add);
        points.sort(Comparator.comparingDouble(p -> p.getIndependentValue(timeVariable)));
        double[] y = points.stream().mapToDouble(DataPoint::getDependentValue).toArray();
        lastTime = points.get(points.size() - 1).getIndependentValue(timeVariable);
        sse = smooth(y, data.getPeriodsPerYear());
    }

    /** Sets each point's dependent value to the forecast at its time; points must lie after the series fitted. */
    public DataSet forecast(DataSet points) {
        if (timeVariable == null) {
            throw new IllegalStateException("the model is not fitted to a data set");
        }
        for (DataPoint point : points) {
            long steps = Math.round(point.getIndependentValue(timeVariable) - lastTime);
            if (steps < 1) {
                throw new IllegalArgumentException("a forecast point lies within the series fitted");
            }
            point.setDependentValue(ahead((int) steps));
        }
        return points;
    }

    /** The sum of squared one-step-ahead errors over the series fitted. */
    public double getSSE() {
        return sse;
    }

    /** Fits each candidate to data and keeps the one with the least squared error. */
    static <M extends SmoothingModel> M best(DataSet data, List<M> candidates) {
        M best = null;
        for (M model : candidates) {
            model.init(data);
            if (best == null || model.getSSE() < best.getSSE()) {
                best = model;
            }
        }
        return best;
    }
}

// Stands in for OpenForecast's DataSet: the points of a series, the name of its time variable and
// the number of periods in a season (periods per year), which the smoothing models read.
package net.sourceforge.openforecast;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DataSet implements Iterable<DataPoint> {

    private final List<DataPoint> points = new ArrayList<>();
    private String timeVariable;
    private int periodsPerYear;

    public boolean add(DataPoint point) {
        return points.add(point);
    }

    public int size() {
        return points.size();
    }

    @Override
    public Iterator<DataPoint> iterator() {
        return points.iterator();
    }

    public String getTimeVariable() {
        return timeVariable;
    }

    public void setTimeVariable(String timeVariable) {
        this.timeVariable = timeVariable;
    }

    public int getPeriodsPerYear() {
        return periodsPerYear;
    }

    public void setPeriodsPerYear(int periodsPerYear) {
        this.periodsPerYear = periodsPerYear;
    }
}

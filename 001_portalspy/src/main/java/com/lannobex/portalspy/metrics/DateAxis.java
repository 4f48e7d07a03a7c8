package com.lannobex.portalspy.metrics;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.chart.Axis;

/**
 * A time axis for XY charts. Auto-ranges over the data, or shows the range between
 * its lower and upper bound when auto-ranging is off (e.g. when zoomed).
 */
public class DateAxis extends Axis<Date> {

    private static final long SECOND = 1000L;
    private static final long MINUTE = 60 * SECOND;
    private static final long HOUR = 60 * MINUTE;
    private static final long DAY = 24 * HOUR;
    /** Tick intervals to choose from */
    private static final long[] INTERVALS = {
        SECOND, 5 * SECOND, 15 * SECOND, 30 * SECOND,
        MINUTE, 5 * MINUTE, 15 * MINUTE, 30 * MINUTE,
        HOUR, 3 * HOUR, 6 * HOUR, 12 * HOUR,
        DAY, 2 * DAY, 7 * DAY, 14 * DAY, 30 * DAY, 91 * DAY, 365 * DAY
    };
    /** Minimum space between two ticks, in pixels */
    private static final double MIN_TICK_SPACING = 90;

    private final ObjectProperty<Date> lowerBound = new SimpleObjectProperty<Date>(this, "lowerBound");
    private final ObjectProperty<Date> upperBound = new SimpleObjectProperty<Date>(this, "upperBound");

    /* range found in the data */
    private long dataMin = Long.MAX_VALUE;
    private long dataMax = Long.MIN_VALUE;
    /* range shown */
    private long lower;
    private long upper;
    private SimpleDateFormat tickFormat = new SimpleDateFormat("HH:mm");

    public DateAxis() {
        long now = System.currentTimeMillis();
        lower = now - HOUR;
        upper = now;
        lowerBound.addListener(o -> boundsChanged());
        upperBound.addListener(o -> boundsChanged());
    }

    public final ObjectProperty<Date> lowerBoundProperty() {
        return lowerBound;
    }

    public final Date getLowerBound() {
        return lowerBound.get();
    }

    public final void setLowerBound(Date date) {
        lowerBound.set(date);
    }

    public final ObjectProperty<Date> upperBoundProperty() {
        return upperBound;
    }

    public final Date getUpperBound() {
        return upperBound.get();
    }

    public final void setUpperBound(Date date) {
        upperBound.set(date);
    }

    private void boundsChanged() {
        if (!isAutoRanging()) {
            invalidateRange();
            requestAxisLayout();
        }
    }

    @Override
    public void invalidateRange(List<Date> data) {
        super.invalidateRange(data);
        dataMin = Long.MAX_VALUE;
        dataMax = Long.MIN_VALUE;
        for (Date d : data) {
            if (d != null) {
                dataMin = Math.min(dataMin, d.getTime());
                dataMax = Math.max(dataMax, d.getTime());
            }
        }
    }

    @Override
    protected Object autoRange(double length) {
        long min = dataMin;
        long max = dataMax;
        if (min > max) {
            // no data
            long now = System.currentTimeMillis();
            min = now - HOUR;
            max = now;
        } else if (min == max) {
            min -= MINUTE;
            max += MINUTE;
        }
        return new long[] {min, max};
    }

    @Override
    protected void setRange(Object range, boolean animate) {
        long[] r = (long[]) range;
        lower = r[0];
        upper = r[1];
        if (isAutoRanging()) {
            // keep the bounds telling what is shown (does not change the range while auto-ranging)
            setLowerBound(new Date(lower));
            setUpperBound(new Date(upper));
        }
    }

    @Override
    protected Object getRange() {
        if (!isAutoRanging() && getLowerBound() != null && getUpperBound() != null
                && getLowerBound().before(getUpperBound())) {
            lower = getLowerBound().getTime();
            upper = getUpperBound().getTime();
        }
        return new long[] {lower, upper};
    }

    @Override
    public double getZeroPosition() {
        return Double.NaN;
    }

    @Override
    public double getDisplayPosition(Date value) {
        double fraction = (double) (value.getTime() - lower) / (double) Math.max(1, upper - lower);
        return getSide().isHorizontal() ? fraction * getWidth() : (1 - fraction) * getHeight();
    }

    @Override
    public Date getValueForDisplay(double displayPosition) {
        double fraction = getSide().isHorizontal() ? displayPosition / Math.max(1, getWidth())
                : 1 - displayPosition / Math.max(1, getHeight());
        return new Date(lower + Math.round(fraction * (upper - lower)));
    }

    @Override
    public boolean isValueOnAxis(Date value) {
        return value != null && value.getTime() >= lower && value.getTime() <= upper;
    }

    @Override
    public double toNumericValue(Date value) {
        return value == null ? 0 : value.getTime();
    }

    @Override
    public Date toRealValue(double value) {
        return new Date((long) value);
    }

    @Override
    protected List<Date> calculateTickValues(double length, Object range) {
        long[] r = (long[]) range;
        long span = Math.max(1, r[1] - r[0]);
        int maxTicks = Math.max(2, (int) (length / MIN_TICK_SPACING));
        long interval = INTERVALS[INTERVALS.length - 1];
        for (long i : INTERVALS) {
            if (span / i <= maxTicks) {
                interval = i;
                break;
            }
        }
        tickFormat = new SimpleDateFormat(interval < MINUTE ? "HH:mm:ss"
                : interval < DAY ? (span > DAY ? "MMM d HH:mm" : "HH:mm")
                : interval < 365 * DAY ? "MMM d" : "yyyy");

        // ticks fall on whole intervals of local time
        long offset = TimeZone.getDefault().getOffset(r[0]);
        long first = ((r[0] + offset + interval - 1) / interval) * interval - offset;
        List<Date> ticks = new ArrayList<Date>();
        for (long t = first; t <= r[1]; t += interval) {
            ticks.add(new Date(t));
        }
        return ticks;
    }

    @Override
    protected String getTickMarkLabel(Date value) {
        return tickFormat.format(value);
    }
}

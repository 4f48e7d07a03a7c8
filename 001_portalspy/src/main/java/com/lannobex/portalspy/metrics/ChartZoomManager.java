package com.lannobex.portalspy.metrics;

import java.util.Date;

import javafx.event.EventHandler;
import javafx.geometry.Bounds;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.chart.Axis;
import javafx.scene.chart.NumberAxis;
import javafx.scene.chart.XYChart;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.StackPane;
import javafx.scene.shape.Rectangle;

/**
 * Zooms an XY chart shown in a StackPane: dragging a rectangle over the plot
 * area shows only the selected ranges, a double click shows all again.
 * The selection rectangle is a child of the StackPane, aligned top left.
 */
public class ChartZoomManager {

    /** Smallest selection (in pixels) that zooms */
    private static final double MIN_SELECTION = 5;

    private final StackPane pane;
    private final Rectangle selectRect;
    private final XYChart<?, Number> chart;
    private Point2D start;

    private final EventHandler<MouseEvent> pressed = this::pressed;
    private final EventHandler<MouseEvent> dragged = this::dragged;
    private final EventHandler<MouseEvent> released = this::released;
    private final EventHandler<MouseEvent> clicked = this::clicked;

    /**
     * Constructor
     * @param pane The pane showing the chart and the selection rectangle
     * @param selectRect The selection rectangle
     * @param chart The chart to zoom (X axis a DateAxis, Y axis a NumberAxis)
     */
    public ChartZoomManager(StackPane pane, Rectangle selectRect, XYChart<?, Number> chart) {
        this.pane = pane;
        this.selectRect = selectRect;
        this.chart = chart;
    }

    /** Starts listening to the mouse on the pane. */
    public void start() {
        stop();
        pane.addEventHandler(MouseEvent.MOUSE_PRESSED, pressed);
        pane.addEventHandler(MouseEvent.MOUSE_DRAGGED, dragged);
        pane.addEventHandler(MouseEvent.MOUSE_RELEASED, released);
        pane.addEventHandler(MouseEvent.MOUSE_CLICKED, clicked);
    }

    /** Stops listening to the mouse on the pane. */
    public void stop() {
        pane.removeEventHandler(MouseEvent.MOUSE_PRESSED, pressed);
        pane.removeEventHandler(MouseEvent.MOUSE_DRAGGED, dragged);
        pane.removeEventHandler(MouseEvent.MOUSE_RELEASED, released);
        pane.removeEventHandler(MouseEvent.MOUSE_CLICKED, clicked);
        start = null;
        setSelection(Point2D.ZERO, Point2D.ZERO);
    }

    protected XYChart<?, Number> getChart() {
        return chart;
    }

    /**
     * Shows the selected area (scene coordinates of two corners).
     */
    protected void zoom(Point2D corner1, Point2D corner2) {
        Axis<?> xAxis = chart.getXAxis();
        if (xAxis instanceof DateAxis) {
            DateAxis dateAxis = (DateAxis) xAxis;
            Date d1 = dateAxis.getValueForDisplay(dateAxis.sceneToLocal(corner1).getX());
            Date d2 = dateAxis.getValueForDisplay(dateAxis.sceneToLocal(corner2).getX());
            dateAxis.setAutoRanging(false);
            dateAxis.setLowerBound(d1.before(d2) ? d1 : d2);
            dateAxis.setUpperBound(d1.before(d2) ? d2 : d1);
        }
        zoomValueAxis(corner1, corner2);
    }

    /**
     * Shows the selected range of the value (Y) axis.
     */
    protected void zoomValueAxis(Point2D corner1, Point2D corner2) {
        Axis<Number> yAxis = chart.getYAxis();
        if (yAxis instanceof NumberAxis) {
            NumberAxis numberAxis = (NumberAxis) yAxis;
            double v1 = numberAxis.getValueForDisplay(numberAxis.sceneToLocal(corner1).getY()).doubleValue();
            double v2 = numberAxis.getValueForDisplay(numberAxis.sceneToLocal(corner2).getY()).doubleValue();
            numberAxis.setAutoRanging(false);
            numberAxis.setLowerBound(Math.max(0, Math.min(v1, v2)));
            numberAxis.setUpperBound(Math.max(v1, v2));
            numberAxis.setTickUnit(Math.max(1, Math.abs(v2 - v1) / 10));
        }
    }

    /**
     * Shows all the data again.
     */
    protected void resetZoom() {
        chart.getXAxis().setAutoRanging(true);
        chart.getYAxis().setAutoRanging(true);
    }

    private void pressed(MouseEvent e) {
        if (e.getButton() == MouseButton.PRIMARY && e.getClickCount() == 1 && inPlotArea(e.getSceneX(), e.getSceneY())) {
            start = pane.sceneToLocal(e.getSceneX(), e.getSceneY());
            setSelection(start, start);
        }
    }

    private void dragged(MouseEvent e) {
        if (start != null) {
            setSelection(start, clampToPlotArea(e.getSceneX(), e.getSceneY()));
        }
    }

    private void released(MouseEvent e) {
        if (start != null) {
            Point2D end = clampToPlotArea(e.getSceneX(), e.getSceneY());
            if (Math.abs(end.getX() - start.getX()) >= MIN_SELECTION && Math.abs(end.getY() - start.getY()) >= MIN_SELECTION) {
                zoom(pane.localToScene(start), pane.localToScene(end));
            }
            start = null;
            setSelection(Point2D.ZERO, Point2D.ZERO);
        }
    }

    private void clicked(MouseEvent e) {
        if (e.getButton() == MouseButton.PRIMARY && e.getClickCount() == 2 && inPlotArea(e.getSceneX(), e.getSceneY())) {
            resetZoom();
        }
    }

    private Bounds getPlotArea() {
        Node plot = chart.lookup(".chart-plot-background");
        return (plot != null) ? plot.localToScene(plot.getBoundsInLocal()) : null;
    }

    private boolean inPlotArea(double sceneX, double sceneY) {
        Bounds plot = getPlotArea();
        return chart.isVisible() && chart.getParent() == pane && plot != null && plot.contains(sceneX, sceneY);
    }

    private Point2D clampToPlotArea(double sceneX, double sceneY) {
        Bounds plot = getPlotArea();
        if (plot != null) {
            sceneX = Math.min(Math.max(sceneX, plot.getMinX()), plot.getMaxX());
            sceneY = Math.min(Math.max(sceneY, plot.getMinY()), plot.getMaxY());
        }
        return pane.sceneToLocal(sceneX, sceneY);
    }

    private void setSelection(Point2D p1, Point2D p2) {
        selectRect.setTranslateX(Math.min(p1.getX(), p2.getX()));
        selectRect.setTranslateY(Math.min(p1.getY(), p2.getY()));
        selectRect.setWidth(Math.abs(p2.getX() - p1.getX()));
        selectRect.setHeight(Math.abs(p2.getY() - p1.getY()));
    }
}

package com.lannobex.portalspy.metrics;

import java.util.ArrayList;
import java.util.List;

import javafx.collections.FXCollections;
import javafx.geometry.Point2D;
import javafx.scene.chart.BarChart;
import javafx.scene.chart.CategoryAxis;
import javafx.scene.layout.StackPane;
import javafx.scene.shape.Rectangle;

/**
 * Zooms a bar chart: the dragged rectangle selects the categories and the value range shown.
 */
public class BarChartZoomManager extends ChartZoomManager {

    private final BarChart<String, Number> barChart;

    public BarChartZoomManager(StackPane pane, Rectangle selectRect, BarChart<String, Number> chart) {
        super(pane, selectRect, chart);
        this.barChart = chart;
    }

    @Override
    protected void zoom(Point2D corner1, Point2D corner2) {
        if (barChart.getXAxis() instanceof CategoryAxis) {
            CategoryAxis axis = (CategoryAxis) barChart.getXAxis();
            double x1 = axis.sceneToLocal(corner1).getX();
            double x2 = axis.sceneToLocal(corner2).getX();
            List<String> selected = new ArrayList<String>();
            for (String category : axis.getCategories()) {
                double pos = axis.getDisplayPosition(category);
                if (pos >= Math.min(x1, x2) && pos <= Math.max(x1, x2)) {
                    selected.add(category);
                }
            }
            if (!selected.isEmpty()) {
                axis.setAutoRanging(false);
                axis.setCategories(FXCollections.observableArrayList(selected));
            }
        }
        zoomValueAxis(corner1, corner2);
    }
}

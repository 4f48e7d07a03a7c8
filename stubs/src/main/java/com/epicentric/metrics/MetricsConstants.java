// Stand-in for Vignette Portal's com.epicentric.metrics.MetricsConstants (not the product).
package com.epicentric.metrics;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

public class MetricsConstants {
	/** How dates are written in metrics reports. */
	public static final DateFormat DATE_FORMATTER = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss z");
}

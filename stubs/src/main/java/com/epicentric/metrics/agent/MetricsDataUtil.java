// Stand-in for Vignette Portal's com.epicentric.metrics.agent.MetricsDataUtil (not the product): holds the metrics map (system/vignette_metrics_map.xml).
package com.epicentric.metrics.agent;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

import com.epicentric.common.Props;

public class MetricsDataUtil {
	private static final MetricsDataUtil INSTANCE = new MetricsDataUtil();
	private final MetricsMapper mapper = new MetricsMapper();

	private MetricsDataUtil() {
		try {
			reload();
		} catch (Exception e) {
			// no map yet: nothing is rendered
		}
	}

	public static MetricsDataUtil getInstance() {
		return INSTANCE;
	}

	/** Reads the metrics map file again. */
	private void reload() throws Exception {
		File map = new File(Props.getProperty("com.vignette.portal.installdir.path"), "system/vignette_metrics_map.xml");
		if (map.exists()) {
			mapper.parse(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(map).getDocumentElement());
		}
	}
}

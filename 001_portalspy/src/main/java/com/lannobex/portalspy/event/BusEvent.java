package com.lannobex.portalspy.event;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An application event sent through the {@link Bus}: a type and named arguments.
 */
public class BusEvent {

	public enum Type {
		NONE,
		PING,
		LOGO_ON,
		LOGO_OFF,
		RESOURCE_ADD,
		RESOURCE_MODIFY,
		RESOURCE_REMOVE,
		RESOURCE_REMOVEALL,
		RESOURCE_OPEN,
		RESOURCE_CLOSE,
		RESOURCE_INSERT,
		RESOURCE_CHANGEALL,
		ASSETS_AVAILABLE,
		ASSETS_REFRESH,
		ASSETS_SHOW,
		ASSET_MODIFIED,
		ASSET_REFRESH_COMPLETE,
		CONFIG_AVAILABLE,
		CONFIG_REFRESH,
		CONFIG_REFRESH_COMPLETE,
		CONFIG_SHOW,
		CODE_CHANGE,
		CODE_THEME_CHANGE,
		TEXT_FILE_SET,
		FILE_REFRESH,
		FILE_RENAME,
		FILE_HISTORY,
		HISTORY_UPDATED,
		DIFF_DIR,
		DIFF_FILE,
		DIFF_SELECT,
		METRICS_AVAILABLE,
		METRICS_SELECT,
		METRICS_FILTER_UPDATE,
		METRICS_FILTER_REFRESH,
		METRICS_VIEW_REFRESH
	}

	private final Type type;
	private final Map<String, Object> args = new LinkedHashMap<String, Object>();

	public BusEvent(Type type) {
		this.type = type;
	}

	public Type getType() {
		return type;
	}

	public synchronized Object getArg(String key) {
		return args.get(key);
	}

	public synchronized void setArg(String key, Object value) {
		args.put(key, value);
	}

	@Override
	public synchronized String toString() {
		return "BusEvent[" + type + (args.isEmpty() ? "" : ", " + args.keySet()) + "]";
	}
}

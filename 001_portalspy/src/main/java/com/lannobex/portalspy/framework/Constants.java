package com.lannobex.portalspy.framework;

import java.awt.Color;

/**
 * Application-wide UI constants and the navigation model. Also registered as a swixml constant
 * provider (Launcher), so the GUI XML can name these fields.
 */
public interface Constants {

	/** Siterise's accent colour (links, hovered tree nodes, error log lines, progress bars). */
	Color INTERNATIONAL_ORANGE = new Color(0xFF, 0x4F, 0x00);

	Color INTERNATIONAL_ORANGE_LIGHTER = new Color(0xFF, 0xA0, 0x78);

	/** Background of a resource that accepts a drop. */
	Color GREEN_HIGHLIGHT = new Color(0xC8, 0xF0, 0xC8);

	/** Background of a search field whose text matches nothing. */
	Color SEARCH_MISS = new Color(0xFF, 0xC8, 0xC8);

	/** The main views; the name of each is its card in the main card panel. */
	enum Mode {
		ALL, WELCOME, WIZARD, RESOURCE, PREFS, MANAGE, CONFIGURE, METRICS
	}

	/** The docked panes; the name of each is the widget id of its frame, the mode is the view it belongs to (ALL: every view). */
	enum Pane {
		WELCOME(Mode.WELCOME),
		START(Mode.WELCOME),
		MESSAGE(Mode.ALL);

		private final Mode mode;

		Pane(Mode mode) {
			this.mode = mode;
		}

		public Mode getMode() {
			return mode;
		}
	}

	/** The wizards of the GUI; the constants are named by the GUI XML. */
	enum Wizard {
		/** The resource registration wizard of the WIZARD view. */
		REGISTER
	}

	/** The build of this client: the Implementation-Version of its jar, "dev" when run from classes. */
	static String getBuild() {
		String version = Constants.class.getPackage().getImplementationVersion();
		return version == null ? "dev" : version;
	}

	static String getVersionInfo() {
		return getBuild();
	}
}

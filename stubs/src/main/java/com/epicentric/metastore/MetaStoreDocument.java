// Stand-in for Vignette Portal's com.epicentric.metastore.MetaStoreDocument (not the product): a stored document with contents and properties.
package com.epicentric.metastore;

import java.util.Properties;

public class MetaStoreDocument {
	private final String name;
	private Object contents;
	private final Properties properties = new Properties();

	MetaStoreDocument(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public Object getObject() {
		return contents;
	}

	public void setContents(String contents) {
		this.contents = contents;
	}

	public String getStringProperty(String key) {
		return properties.getProperty(key);
	}

	public void setProperty(String key, String value) {
		properties.setProperty(key, value);
	}

	public void setIntegerProperty(String key, int value) {
		properties.setProperty(key, String.valueOf(value));
	}

	public void update() {
	}
}

// Stand-in for Vignette Portal's com.epicentric.template.sqltemplatemanager.SQLStyleManager (not the product): lists the styles in the UID registry.
package com.epicentric.template.sqltemplatemanager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import com.epicentric.common.listgenerator.PagedIterator;
import com.epicentric.uid.UIDException;
import com.epicentric.uid.internal.UIDRegistry;

public class SQLStyleManager {
	/** Keeps the styles whose template is of one template type. */
	public static class TemplateTypeFilter {
		private final String templateType;

		TemplateTypeFilter(String templateType) {
			this.templateType = templateType;
		}

		boolean accept(SQLStyle style) {
			try {
				Object template = UIDRegistry.getInstance().getObjectFromUID(style.getTemplateUID());
				return (template instanceof SQLTemplate) && templateType.equals(((SQLTemplate) template).getTemplateType());
			} catch (UIDException e) {
				return false;
			}
		}
	}

	public TemplateTypeFilter getStylesOfTemplateTypeFilter(String templateType) {
		return new TemplateTypeFilter(templateType);
	}

	/** The styles passing all filters (not sorted). */
	public PagedIterator getList(Object sortBy, Collection filters, int pageSize) {
		List<SQLStyle> list = new ArrayList<SQLStyle>();
		for (Object object : UIDRegistry.getInstance().getObjectsOfClass(SQLStyle.class)) {
			SQLStyle style = (SQLStyle) object;
			boolean keep = true;
			if (filters != null) {
				for (Object filter : filters) {
					keep &= ((TemplateTypeFilter) filter).accept(style);
				}
			}
			if (keep) {
				list.add(style);
			}
		}
		return new PagedIterator(list, pageSize);
	}
}

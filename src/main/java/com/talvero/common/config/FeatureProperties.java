/*
 * Binds the features.* settings and uses them to decide whether a database table or a permission
 * entry belongs to an enabled optional module; tables and permissions that match no module prefix
 * are always included.
 */
package com.talvero.common.config;

import java.util.Locale;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

@Data
@Component
@ConfigurationProperties(prefix = "features")
public class FeatureProperties {

	public enum SchedulerStore {
		NONE,
		MEMORY,
		JDBC
	}

	private boolean codegen;
	private boolean form;
	private boolean workflow;
	/**
	 * Defaults to MEMORY, so scheduler tables are included unless this is set to NONE.
	 */
	private SchedulerStore scheduler = SchedulerStore.MEMORY;

	public boolean includesTable(String table) {
		if (table.startsWith("scheduler_")) {
			return scheduler != SchedulerStore.NONE;
		}
		if (table.startsWith("codegen_")) {
			return codegen;
		}
		if (table.startsWith("form_")) {
			return form;
		}
		if (table.startsWith("workflow_")) {
			return workflow;
		}
		return true;
	}

	public boolean includesPermission(String code, String component) {
		// Only the code is lower-cased; the component path is matched as given, and a null input
		// becomes an empty string that matches no module.
		String value = code == null ? "" : code.toLowerCase(Locale.ROOT);
		String view = component == null ? "" : component;
		if (value.equals("codegen") || value.startsWith("codegen:") || view.startsWith("codegen/")) {
			return codegen;
		}
		// The plain code "sample" is also governed by the form switch.
		if (value.equals("form") || value.startsWith("form:") || view.startsWith("form/") || value.equals("sample")) {
			return form;
		}
		if (value.equals("workflow") || value.startsWith("workflow:") || view.startsWith("workflow/")) {
			return workflow;
		}
		return true;
	}
}

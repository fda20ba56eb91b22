/*
 * Binds the storage.* settings: the backend type, which defaults to local, and the upload
 * extension list that getAllowedExtensions normalizes for lookups.
 */
package com.talvero.common.support.file.property;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

@Data
@Component
@ConfigurationProperties(prefix = "storage")
public class StorageProperties {

	private String type = "local";

	private Upload upload = new Upload();

	/**
	 * Trims each entry, drops blank entries, strips one leading dot and lowercases with the root
	 * locale, so " .PNG" becomes "png". A missing Upload or list gives an empty unmodifiable set.
	 */
	public Set<String> getAllowedExtensions() {
		return upload == null || upload.allowedExtensions == null
				? Collections.emptySet()
				: upload.allowedExtensions.stream()
				.map(String::trim)
				.filter(value -> !value.isEmpty())
				.map(value -> value.startsWith(".") ? value.substring(1) : value)
				.map(value -> value.toLowerCase(Locale.ROOT))
				.collect(Collectors.toUnmodifiableSet());
	}

	@Data
	public static class Upload {

		private List<String> allowedExtensions;

	}

}

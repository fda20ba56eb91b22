/*
 * Single-method contract: from a map of URLs, return the set found referenced.
 */
package com.talvero.common.support.file.service;

import java.util.Map;
import java.util.Set;

@FunctionalInterface
public interface FileReference {
  Set<String> findReferenced(Map<String, String> urls);
}

/*
 * Turns on Spring's annotation-driven caching; the class itself defines no beans.
 */
package com.talvero.common.config;

import org.springframework.cache.annotation.EnableCaching;
import org.springframework.context.annotation.Configuration;

@Configuration(proxyBeanMethods = false)
@EnableCaching
public class CacheConfig {

}

/*
 * Defines the application's JSON mapper, which writes dates and LocalDateTime values as text in a
 * single pattern, formats java.util.Date in GMT+8, and writes BigInteger values as strings.
 */
package com.talvero.common.config;

import com.fasterxml.jackson.annotation.JsonFormat;

import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.util.TimeZone;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

import tools.jackson.databind.cfg.DateTimeFeature;
import tools.jackson.databind.json.JsonMapper;
import tools.jackson.databind.module.SimpleModule;
import tools.jackson.databind.ser.std.ToStringSerializer;

@Configuration
public class JacksonConfig {

	private static final String DEFAULT_DATE_TIME_PATTERN = "yyyy-MM-dd HH:mm:ss";

	@Bean
	public JsonMapper objectMapper() {
		// BigInteger goes through ToStringSerializer so large values are not rounded by JSON
		// readers that parse numbers as double-precision floats.
		return JsonMapper.builder().disable(DateTimeFeature.WRITE_DATES_AS_TIMESTAMPS).defaultDateFormat(new SimpleDateFormat(DEFAULT_DATE_TIME_PATTERN)).defaultTimeZone(TimeZone.getTimeZone("GMT+8")).withConfigOverride(LocalDateTime.class, override -> override.setFormat(JsonFormat.Value.forPattern(DEFAULT_DATE_TIME_PATTERN))).addModule(new SimpleModule().addSerializer(BigInteger.class, ToStringSerializer.instance)).build();
	}
}

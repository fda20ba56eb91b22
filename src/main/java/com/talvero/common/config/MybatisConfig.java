/*
 * Sets up MyBatis-Plus by scanning @Mapper interfaces under com.talvero and enabling transactions.
 * It makes every DataSource start after the licenseService bean. At startup it checks that the
 * core tables and an initialization row exist. It also wires the interceptor chain and the global
 * id and field-fill settings.
 */
package com.talvero.common.config;

import com.baomidou.mybatisplus.annotation.DbType;
import com.baomidou.mybatisplus.core.config.GlobalConfig;
import com.baomidou.mybatisplus.extension.plugins.MybatisPlusInterceptor;
import com.baomidou.mybatisplus.extension.plugins.inner.DataPermissionInterceptor;
import com.baomidou.mybatisplus.extension.plugins.inner.OptimisticLockerInnerInterceptor;
import com.baomidou.mybatisplus.extension.plugins.inner.PaginationInnerInterceptor;
import com.talvero.common.mybatis.MetaFieldFillHandler;
import com.talvero.common.mybatis.UuidGenerator;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;

import javax.sql.DataSource;

import lombok.extern.slf4j.Slf4j;

import org.apache.ibatis.annotations.Mapper;
import org.mybatis.spring.annotation.MapperScan;
import org.springframework.beans.factory.SmartInitializingSingleton;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.config.BeanFactoryPostProcessor;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.transaction.annotation.EnableTransactionManagement;

@Slf4j
@Configuration
@MapperScan(basePackages = "com.talvero", annotationClass = Mapper.class)
@EnableTransactionManagement
public class MybatisConfig {

	// Every DataSource bean is made to depend on the license service.
	@Bean
	static BeanFactoryPostProcessor licensedDataSources() {
		// The bean method is static so this post-processor can run before the configuration
		// instance is built; existing depends-on names are kept, and the set stops licenseService
		// from being added twice.
		return beans -> {
			// The two false flags skip non-singleton beans and avoid eagerly creating beans just
			// to match the type.
			for (String name : beans.getBeanNamesForType(DataSource.class, false, false)) {
				BeanDefinition definition = beans.getBeanDefinition(name);
				LinkedHashSet<String> dependsOn = new LinkedHashSet<>();
				if (definition.getDependsOn() != null) {
					Collections.addAll(dependsOn, definition.getDependsOn());
				}
				dependsOn.add("licenseService");
				definition.setDependsOn(dependsOn.toArray(String[]::new));
			}
		};
	}

	// Verifies the key tables and the initialization marker exist once all singletons are ready.
	@Bean
	SmartInitializingSingleton databaseCheck(DataSource source) {
		return () -> {
			try (Connection connection = source.getConnection()) {
				// Each table the metadata reports is removed from this set, so whatever remains is
				// missing; names are compared in lower case.
				LinkedHashSet<String> missing = new LinkedHashSet<>(List.of("account_user","account_role","account_permission","account_org","account_user_role","account_user_org","account_role_permission","frame_config","frame_data_revision","frame_file","frame_file_ref"));
				// Lists every base table in the connection's current catalog, across any schema.
				try (ResultSet tables = connection.getMetaData().getTables(connection.getCatalog(), null, "%", new String[]{"TABLE"})) {
					while (tables.next()) {
						missing.remove(tables.getString("TABLE_NAME").toLowerCase(Locale.ROOT));
					}
				}
				if (!missing.isEmpty()) {
					throw new IllegalStateException("FASS 数据库未完成初始化，缺少关键表：" + String.join(", ", missing));
				}
				// This runs only after the table check, so the marker query cannot fail merely
				// because frame_data_revision is absent; a missing platform-initialized row stops
				// startup.
				try (PreparedStatement query = connection.prepareStatement("SELECT id FROM frame_data_revision WHERE id = ?")) {
					query.setString(1, "platform-initialized");
					try (ResultSet rows = query.executeQuery()) {
						if (!rows.next()) {
							throw new IllegalStateException("FASS 数据库未完成初始化，缺少 platform-initialized 标记");
						}
					}
				}
				log.info("数据库连接、关键表与初始化标记校验通过：{}", connection.getCatalog());
			} catch (SQLException error) {
				throw new IllegalStateException("数据库连接校验失败；请检查连接配置，首次建库由 Web API 开启 auto-table.enable 完成，Scheduler 不创建数据库", error);
			}
		};
	}

	@Bean
	public MybatisPlusInterceptor mybatisPlusInterceptor(DataPermissionInterceptor permissions, MetaFieldFillHandler fields) {
		// Inner interceptors run in the order they are added, so pagination, added last, works on
		// SQL already changed by the data-permission step.
		MybatisPlusInterceptor interceptor = new MybatisPlusInterceptor();
		interceptor.addInnerInterceptor(fields);
		interceptor.addInnerInterceptor(permissions);
		interceptor.addInnerInterceptor(new OptimisticLockerInnerInterceptor());
		PaginationInnerInterceptor pagination = new PaginationInnerInterceptor(DbType.MYSQL);
		// A requested page size above 200 is cut down to 200 rows.
		pagination.setMaxLimit(200L);
		interceptor.addInnerInterceptor(pagination);
		return interceptor;
	}

	@Bean
	public GlobalConfig globalConfig(MetaFieldFillHandler handler) {
		GlobalConfig config = new GlobalConfig();
		// New ids come from UuidGenerator, and the same MetaFieldFillHandler bean also serves as
		// the global meta-object handler.
		config.setIdentifierGenerator(new UuidGenerator());
		config.setMetaObjectHandler(handler);
		return config;
	}

}

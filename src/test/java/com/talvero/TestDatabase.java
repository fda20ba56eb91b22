/*
 * Context initializer that points each test context at the test database. The database name comes
 * from the test.database system property. The first context in the JVM drops and recreates the
 * database and enables auto-table. start runs the application on a chosen database with a mocked
 * LicenseService registered as a plain bean definition, and recreate issues the drop and create
 * over JDBC.
 */
package com.talvero;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

import com.talvero.common.support.license.LicenseService;

import org.mockito.Mockito;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.beans.factory.support.BeanDefinitionRegistryPostProcessor;
import org.springframework.beans.factory.support.RootBeanDefinition;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ApplicationContextInitializer;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.env.MapPropertySource;

/**
 * Points a test context at the test database of this machine's MariaDB. The first context of the run
 * drops and creates it and starts with auto-table on, as a first start does; later contexts start on it
 * as later starts do.
 */
public class TestDatabase implements ApplicationContextInitializer<ConfigurableApplicationContext> {

    public static final String NAME = System.getProperty("test.database", "talvero_test");
    private static boolean created;

    @Override
    public void initialize(ConfigurableApplicationContext context) {
        Map<String, Object> properties = new HashMap<>();
        properties.put("spring.datasource.url", url(NAME));
        // Synchronized on the class so two contexts built in parallel cannot both recreate the
        // database.
        synchronized (TestDatabase.class) {
            if (!created) {
                recreate(NAME);
                // Set before the context starts, so if that first start fails, no later context
                // recreates the database or enables auto-table.
                created = true;
                properties.put("auto-table.enable", "true");
            }
        }
        // addFirst gives these values precedence over application properties and any other sources
        // already present.
        context.getEnvironment().getPropertySources().addFirst(new MapPropertySource("testDatabase", properties));
    }

    public static String url(String database) {
        return "jdbc:mysql://127.0.0.1:3306/" + database
                + "?useUnicode=true&characterEncoding=utf8&serverTimezone=Asia/Shanghai&allowPublicKeyRetrieval=true&useSSL=false&nullCatalogMeansCurrent=true";
    }

    /**
     * Starts the program on the named database with the given arguments, this test supplying the
     * licenseService bean.
     */
    public static ConfigurableApplicationContext start(String database, String... args) {
        // This path does not add the TestDatabase initializer, so it neither recreates the
        // database nor turns auto-table on.
        return new SpringApplicationBuilder(TalveroApplication.class)
                .initializers(context -> context.addBeanFactoryPostProcessor(new BeanDefinitionRegistryPostProcessor() {
                    @Override
                    public void postProcessBeanDefinitionRegistry(BeanDefinitionRegistry registry) {
                        // The instance supplier builds a Mockito mock, so the licence check meets
                        // a mock with default answers.
                        registry.registerBeanDefinition("licenseService", new RootBeanDefinition(
                                LicenseService.class, () -> Mockito.mock(LicenseService.class)));
                    }
                }))
                .run(java.util.stream.Stream.concat(java.util.stream.Stream.of("--spring.datasource.url=" + url(database)),
                        java.util.Arrays.stream(args)).toArray(String[]::new));
    }

    /** Drops the database and creates it empty. */
    public static void recreate(String database) {
        try (Connection connection = DriverManager.getConnection(url(""), "root", "");
             Statement statement = connection.createStatement()) {
            // Dropping first means the database is always empty after this call; utf8mb4 is the
            // default character set of the new one.
            statement.execute("DROP DATABASE IF EXISTS `" + database + "`");
            statement.execute("CREATE DATABASE `" + database + "` DEFAULT CHARACTER SET utf8mb4");
        } catch (SQLException e) {
            // SQLException is rethrown unchecked, which fails the initializer and so the context
            // start.
            throw new IllegalStateException(e);
        }
    }
}

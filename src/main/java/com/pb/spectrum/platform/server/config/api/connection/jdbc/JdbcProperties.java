/*
 * Names the options of JDBC connections as PropertyMetadata constants. It also builds option
 * metadata either from a driver's connection string template or from a single driver parameter.
 * The JDBC nested class gives the same three names as DataSourceDriverParameter values.
 */
package com.pb.spectrum.platform.server.config.api.connection.jdbc;

import com.pb.spectrum.platform.server.config.api.connection.PropertyMetadata;
import com.pb.spectrum.platform.server.config.api.datasource.jdbc.DataSourceDriverParameter;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The options of JDBC connections: a plain URL, user and password, or the placeholders of a
 * driver's connection string template ("jdbc:x://${host}:${port}/${database}") and its parameters.
 */
public class JdbcProperties {

    public static class CONNECTION {
        public static final PropertyMetadata URL = new PropertyMetadata("url", false);
        public static final PropertyMetadata USERNAME = new PropertyMetadata("user", false);
        public static final PropertyMetadata PASSWORD = new PropertyMetadata("password", true);

        /**
         * Captures the text between ${ and the next }, so ${host} yields host. An empty ${} does
         * not match, because the group needs at least one character.
         */
        private static final Pattern PLACEHOLDER = Pattern.compile("\\$\\{([^}]+)\\}");

        /** One option per placeholder of the template, in order, each once. */
        public static List<PropertyMetadata> getPropertiesMetadata(String connectionStringTemplate) {
            List<PropertyMetadata> properties = new ArrayList<PropertyMetadata>();
            List<String> names = new ArrayList<String>();
            Matcher matcher = PLACEHOLDER.matcher(connectionStringTemplate);
            while (matcher.find()) {
                if (!names.contains(matcher.group(1))) {
                    names.add(matcher.group(1));
                    properties.add(new PropertyMetadata(matcher.group(1), false));
                }
            }
            return properties;
        }

        /**
         * Copies the parameter's masked flag, so a masked driver parameter stays hidden as an
         * option.
         */
        public static PropertyMetadata getPropertyMetadata(DataSourceDriverParameter parameter) {
            return new PropertyMetadata(parameter.getName(), parameter.isMasked());
        }
    }

    public static class JDBC {
        public static final DataSourceDriverParameter URL = new DataSourceDriverParameter("url", false);
        public static final DataSourceDriverParameter USERNAME = new DataSourceDriverParameter("user", false);
        public static final DataSourceDriverParameter PASSWORD = new DataSourceDriverParameter("password", true);
    }
}

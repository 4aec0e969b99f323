/*
 * Loads application.yaml through this class's class loader and maps it onto an ApplicationProperty
 * tree with Jackson's YAML support. Each call rereads and parses the file and closes the stream
 * afterwards.
 */
package org.mule.apikit.scaffolding.internal.property;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;

import java.io.IOException;
import java.io.InputStream;

import org.mule.apikit.scaffolding.internal.property.domain.ApplicationProperty;

public class ApplicationProperties {

	private ApplicationProperties() {}

	public static ApplicationProperty getProperties() throws IOException {
		final String propFileName = "application.yaml";
		try (final InputStream inputStream = ApplicationProperties.class.getClassLoader().getResourceAsStream(propFileName)) {
			final ObjectMapper objectMapper = new ObjectMapper(new YAMLFactory());
			return objectMapper.readValue(inputStream, ApplicationProperty.class);
		}
	}
}

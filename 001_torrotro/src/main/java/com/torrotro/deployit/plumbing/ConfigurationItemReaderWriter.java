/*
 * A JAX-RS body reader and writer for a single ConfigurationItem, built on a
 * ConfigurationItemConverter and the readers and writers that XlrFormatFactory makes. Reading
 * takes the whole body first, parses it, and then resolves references through a repository made
 * for that call. Writing sends the item through the converter into a UTF-8 writer over the entity
 * stream.
 */
package com.torrotro.deployit.plumbing;

import com.google.common.io.CharStreams;
import com.torrotro.deployit.engine.spi.services.RepositoryFactory;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.xlrelease.json.CiSerializerHelper;
import com.torrotro.xltype.serialization.ConfigurationItemConverter;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.MessageBodyReader;
import javax.ws.rs.ext.MessageBodyWriter;

/**
 * Reads and writes one configuration item, with its nested items, in the format of the
 * XlrFormatFactory. References are resolved against the repository; the entity stream is left open.
 */
public class ConfigurationItemReaderWriter extends AbstractConfigurationItemReaderWriter
        implements MessageBodyReader<ConfigurationItem>, MessageBodyWriter<ConfigurationItem> {

    private final RepositoryFactory repositoryFactory;
    private final XlrFormatFactory formats;

    public ConfigurationItemReaderWriter(RepositoryFactory repositoryFactory, XlrFormatFactory formats) {
        this.repositoryFactory = repositoryFactory;
        this.formats = formats;
    }

    /**
     * Gives a new converter on every call, because readFrom reads an item and then resolves
     * references on that same converter. Subclasses may supply a different one.
     */
    protected ConfigurationItemConverter createConverter() {
        return CiSerializerHelper.createConverter();
    }

    @Override
    public ConfigurationItem readFrom(Class<ConfigurationItem> type, Type genericType, Annotation[] annotations, MediaType mediaType,
                                      MultivaluedMap<String, String> httpHeaders, InputStream entityStream) throws IOException {
        // The body is read whole as UTF-8, because the format factory's reader works on a string.
        String json = CharStreams.toString(new InputStreamReader(entityStream, StandardCharsets.UTF_8));
        ConfigurationItemConverter converter = createConverter();
        ConfigurationItem ci = converter.readCi(formats.createCiReader(json));
        // Runs only after readCi, so every item and reference in the body is known first. A fresh
        // repository is created for each request.
        converter.resolveReferences(repositoryFactory.create());
        return ci;
    }

    @Override
    public long getSize(ConfigurationItem ci, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
        return -1;
    }

    @Override
    public void writeTo(ConfigurationItem ci, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType,
                        MultivaluedMap<String, Object> httpHeaders, OutputStream entityStream) throws IOException {
        Writer writer = new OutputStreamWriter(entityStream, StandardCharsets.UTF_8);
        createConverter().writeCi(ci, formats.createCiWriter(writer));
        // Flushing moves the characters buffered in the OutputStreamWriter into the entity stream;
        // without it, output could be lost. Closing is left to the container.
        writer.flush();
    }
}

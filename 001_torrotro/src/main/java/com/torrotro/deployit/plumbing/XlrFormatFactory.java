/*
 * A Spring component that fixes the JSON format in one place. ConfigurationItemReaderWriter asks
 * it for a CiReader over a complete JSON string and for a CiWriter over a character stream.
 */
package com.torrotro.deployit.plumbing;

import com.torrotro.deployit.plumbing.xltype.serialization.json.CiJson2Reader;
import com.torrotro.deployit.plumbing.xltype.serialization.json.MetadataIncludingCiJsonWriter;
import com.torrotro.xltype.serialization.CiReader;
import com.torrotro.xltype.serialization.CiWriter;

import java.io.Writer;

import org.springframework.stereotype.Component;

/**
 * The serialized form of configuration items: JSON, read by CiJson2Reader and written with the
 * items' internal metadata.
 */
@Component
public class XlrFormatFactory {

    public CiReader createCiReader(String json) {
        return CiJson2Reader.create(json);
    }

    public CiWriter createCiWriter(Writer writer) {
        // Each call wraps the given writer in a new MetadataIncludingCiJsonWriter.
        return new MetadataIncludingCiJsonWriter(writer);
    }
}

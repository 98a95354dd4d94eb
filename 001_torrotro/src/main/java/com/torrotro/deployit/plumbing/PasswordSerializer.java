/*
 * Jackson serializer that writes a password string only after passing it through the shared
 * PasswordEncrypter's ensureEncrypted, mirroring PasswordDeserializer on the way back in.
 */
package com.torrotro.deployit.plumbing;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.torrotro.deployit.util.PasswordEncrypter;

import java.io.IOException;

public class PasswordSerializer extends JsonSerializer<String> {
   @Override
   public void serialize(final String password, final JsonGenerator jsonGenerator, final SerializerProvider serializerProvider) throws IOException {
      jsonGenerator.writeString(PasswordEncrypter.getInstance().ensureEncrypted(password));
   }
}

/*
 * Jackson deserializer that reads a JSON string and passes it through the shared
 * PasswordEncrypter's ensureDecrypted before returning it, the inbound counterpart of
 * PasswordSerializer.
 */
package com.torrotro.deployit.plumbing;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.torrotro.deployit.util.PasswordEncrypter;

import java.io.IOException;

public class PasswordDeserializer extends JsonDeserializer<String> {
   @Override
   public String deserialize(final JsonParser jsonParser, final DeserializationContext deserializationContext) throws IOException {
      String value = jsonParser.readValueAs(String.class);
      return PasswordEncrypter.getInstance().ensureDecrypted(value);
   }
}

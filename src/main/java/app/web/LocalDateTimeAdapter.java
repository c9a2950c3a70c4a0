package app.web;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.Date;

import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * This is the Gson adapter for going to and from JSON for a {@link LocalDateTime} object.
 */
public final class LocalDateTimeAdapter implements JsonSerializer<LocalDateTime>, JsonDeserializer<LocalDateTime> {
   public final DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");

   @Override
    public final LocalDateTime deserialize(final JsonElement json, final Type typeOfT, final JsonDeserializationContext context) {
      LocalDateTime result;
      try {
         // Try to use Jodas formatter
         final String value = json.getAsString();
         result = formatter.parseLocalDateTime(value);
      } catch (final IllegalArgumentException e) {
          // Fall back to Gson's own Date parsing
          final Date date = context.deserialize(json, Date.class);
          result = new LocalDateTime(date);
      }
      return result;
   }

   @Override
    public final JsonElement serialize(final LocalDateTime value, final Type typeOfSrc, final JsonSerializationContext context) {
       return new JsonPrimitive(value.toString(formatter));
   }

}

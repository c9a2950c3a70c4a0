package app.web;

import b3.f_2;
import b3.o_2;

import java.util.Date;

import org.joda.time.LocalDateTime;

import y2.i_2;
import y2.l;
import y2.m_2;
import y2.q_2;
import y2.r_2;

/**
 * This is the Gson adapter for going to and from JSON for a {@link LocalDateTime} object.
 */
public final class LocalDateTimeAdapter implements r_2<LocalDateTime>, l<LocalDateTime> {
   public final w4.a_2 formatter = org.joda.time.format.a_2.a("yyyy-MM-dd HH:mm:ss");

   @Override
    public final LocalDateTime a(final m_2 json, final o_2.a_2 context) {
      LocalDateTime result;
      try {
         // Try to use Jodas formatter
         final String value = json.a();
         result = formatter.c(value);
      } catch (final IllegalArgumentException e) {
          // Fall back to Gson's own Date parsing
          final i_2 serializer = context.this$0.c;
          final Date date = serializer.b(new f_2(json), Date.class);
          result = new LocalDateTime(date);
      }
      return result;
   }

   @Override
    public final q_2 b(final Object value) {
       final LocalDateTime local = (LocalDateTime) value;
       return new q_2(local.k(formatter));
   }

}

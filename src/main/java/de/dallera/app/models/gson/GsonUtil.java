package de.dallera.app.models.gson;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import k.d.f.f;
import k.d.f.g;
import k.d.f.u_2;
import k.d.f.w;
import k.d.f.z.n.o.a;

public final class GsonUtil {


    public static final GsonUtil INSTANCE = new GsonUtil();

    private GsonUtil() {
    }

    /**
     * Each call builds a new instance with DateTypeAdapter and GsonExcludingStrategy.
     */
    public final f createGson() {
        g gsonBuilder = new g();
        gsonBuilder.c(Date.class, new DateTypeAdapter());
        gsonBuilder.d(new GsonExcludingStrategy());
        f gson = gsonBuilder.b();
        return gson;
    }

    private static final class DateTypeAdapter extends w<Date> {
        /**
         * Patterns are tried in this order and the first match wins. They parse in the default
         * time zone.
         */
        private final SimpleDateFormat[] legacyFormats = {new SimpleDateFormat("dd.MM.y H:mm:ss", Locale.GERMANY), new SimpleDateFormat("dd.MM.y h:mm:ss a", Locale.GERMANY), new SimpleDateFormat("MMM d, y H:mm:ss", Locale.US), new SimpleDateFormat("MMM d, y h:mm:ss a", Locale.US)};
        private final TimeZone timezoneUTC = TimeZone.getTimeZone("UTC");

        /**
         * SimpleDateFormat is not thread-safe, so read and write lock the adapter.
         */
        @Override
        public synchronized Date read(JsonReader jsonReader) throws IOException {
            Date date;
            // A JSON null is consumed and maps to a null Date.
            if (jsonReader.peek() == JsonToken.NULL) {
                jsonReader.nextNull();
                return null;
            }
            String nextString = jsonReader.nextString();
            // Try the legacy formats first, then fall back to ISO 8601.
            for (SimpleDateFormat simpleDateFormat : this.legacyFormats) {
                try {
                    date = simpleDateFormat.parse(nextString);
                    return date;
                } catch (ParseException ignored) {
                }
            }
            try {
                // Only strings that no legacy pattern accepts reach this parser. On failure the
                // input string is wrapped into the thrown exception.
                date = a.e(nextString, new ParsePosition(0));
                return date;
            } catch (ParseException e) {
                throw new u_2(nextString, e);
            }


        }

        @Override
        public synchronized void write(JsonWriter jsonWriter, Date date) throws IOException {
            if (date == null) {
                jsonWriter.nullValue();
            } else {
                // Output is always formatted with the UTC zone, never with a legacy pattern.
                jsonWriter.value(a.b(date, false, this.timezoneUTC));
            }
        }
    }
}

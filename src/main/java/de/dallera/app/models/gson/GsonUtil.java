/*
 * Builds Gson instances that skip GsonExclude fields and handle Date through a custom adapter.
 * Dates are written as UTC ISO 8601 without milliseconds. On reading, a date may be in that form
 * or in one of four older text patterns, so text in any of these forms loads.
 */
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

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.google.gson.TypeAdapter;
import com.google.gson.internal.bind.util.ISO8601Utils;

public final class GsonUtil {


    public static final GsonUtil INSTANCE = new GsonUtil();

    private GsonUtil() {
    }

    /**
     * Each call returns a new Gson with its own DateTypeAdapter, so date parsing state is not
     * shared between Gson instances.
     */
    public static Gson createGson() {
        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.registerTypeAdapter(Date.class, new DateTypeAdapter());
        gsonBuilder.setExclusionStrategies(new GsonExcludingStrategy());
        Gson gson = gsonBuilder.create();
        return gson;
    }

    private static final class DateTypeAdapter extends TypeAdapter<Date> {
        /**
         * Tried in this order: German day-first with a 24-hour clock, then with a 12-hour clock,
         * then US month-name with a 24-hour clock, then with a 12-hour clock. These patterns use
         * the default time zone, unlike the UTC used for writing.
         */
        private final SimpleDateFormat[] legacyFormats = {new SimpleDateFormat("dd.MM.y H:mm:ss", Locale.GERMANY), new SimpleDateFormat("dd.MM.y h:mm:ss a", Locale.GERMANY), new SimpleDateFormat("MMM d, y H:mm:ss", Locale.US), new SimpleDateFormat("MMM d, y h:mm:ss a", Locale.US)};
        private final TimeZone timezoneUTC = TimeZone.getTimeZone("UTC");

        @Override
        public synchronized Date read(JsonReader jsonReader) throws IOException {
            Date date;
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
            // Reached only when no legacy pattern parsed the text; a failure here reports the raw
            // string in a JsonSyntaxException.
            try {
                date = ISO8601Utils.parse(nextString, new ParsePosition(0));
                return date;
            } catch (ParseException e) {
                throw new JsonSyntaxException(nextString, e);
            }


        }

        @Override
        public synchronized void write(JsonWriter jsonWriter, Date date) throws IOException {
            if (date == null) {
                jsonWriter.nullValue();
            } else {
                jsonWriter.value(ISO8601Utils.format(date, false, this.timezoneUTC));
            }
        }
    }
}

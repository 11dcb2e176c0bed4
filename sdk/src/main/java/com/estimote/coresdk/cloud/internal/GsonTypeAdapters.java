/*
 * Converts SDK value types to and from their JSON wire forms. All but BroadcastingPowerTypeAdapter
 * extend TextAdapter, which supplies serialize and deserialize and leaves each subclass just the
 * text mapping in both directions; BroadcastingPowerTypeAdapter writes a JSON number instead. A
 * failure inside any text mapping surfaces as a JsonParseException, so Gson reports it as
 * malformed input.
 */
package com.estimote.coresdk.cloud.internal;

import com.estimote.coresdk.cloud.model.BroadcastingPower;
import com.estimote.coresdk.cloud.model.BroadcastingScheme;
import com.estimote.coresdk.cloud.model.Color;
import com.estimote.coresdk.cloud.model.ConditionalBroadcasting;
import com.estimote.coresdk.cloud.model.EventType;
import com.estimote.coresdk.cloud.model.MeshType;
import com.estimote.coresdk.cloud.model.NearableMode;
import com.estimote.coresdk.cloud.model.NearableType;
import com.estimote.coresdk.cloud.model.NfcRecordType;
import com.estimote.coresdk.recognition.utils.DeviceId;
import com.estimote.coresdk.recognition.utils.MacAddress;
import com.estimote.coresdk.repackaged.gson_v2_3_1.com.google.gson.JsonDeserializationContext;
import com.estimote.coresdk.repackaged.gson_v2_3_1.com.google.gson.JsonDeserializer;
import com.estimote.coresdk.repackaged.gson_v2_3_1.com.google.gson.JsonElement;
import com.estimote.coresdk.repackaged.gson_v2_3_1.com.google.gson.JsonParseException;
import com.estimote.coresdk.repackaged.gson_v2_3_1.com.google.gson.JsonPrimitive;
import com.estimote.coresdk.repackaged.gson_v2_3_1.com.google.gson.JsonSerializationContext;
import com.estimote.coresdk.repackaged.gson_v2_3_1.com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

/**
 * The adapters InternalEstimoteCloud.createCommonGsonAdapter registers. Each one writes its type as
 * a JSON primitive and reads it back. Gson handles JSON nulls itself, so none reaches them.
 */
public class GsonTypeAdapters {

  /**
   * Base for types whose wire form is a string. A string the type rejects becomes a
   * JsonParseException.
   */
  private abstract static class TextAdapter<T> implements JsonSerializer<T>, JsonDeserializer<T> {

    /**
     * Must give text that fromText maps back to an equal value, so a written field reads back the
     * same.
     */
    abstract String toText(T value);

    /**
     * May throw any exception on bad text, since deserialize rewraps it; the enum adapters instead
     * return UNKNOWN for text they do not know.
     */
    abstract T fromText(String text) throws Exception;

    @Override
    public JsonElement serialize(T src, Type typeOfSrc, JsonSerializationContext context) {
      return new JsonPrimitive(toText(src));
    }

    @Override
    public T deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
      try {
        // getAsString also takes a JSON number or boolean as its text, so 5 reaches fromText as
        // "5"; a JSON object throws, and the catch below rewraps that too.
        return fromText(json.getAsString());
      } catch (Exception e) {
        // The message holds the raw JSON and the target type, and the original exception stays as
        // the cause.
        throw new JsonParseException("Cannot read " + json + " as " + typeOfT, e);
      }
    }
  }

  /** Hex string, as MacAddress.toHexString writes it. */
  public static class MacAddressTypeAdapter extends TextAdapter<MacAddress> {
    @Override String toText(MacAddress value) { return value.toHexString(); }
    @Override MacAddress fromText(String text) { return MacAddress.fromString(text); }
  }

  /** Hex string, as DeviceId.toHexString writes it. */
  public static class DeviceIdTypeAdapter extends TextAdapter<DeviceId> {
    @Override String toText(DeviceId value) { return value.toHexString(); }
    @Override DeviceId fromText(String text) { return DeviceId.fromString(text); }
  }

  /** Hyphenated UUID string; reading accepts either case. */
  public static class UuidTypeAdapter extends TextAdapter<UUID> {
    /**
     * UUID.toString writes lowercase hex, e.g. "123e4567-e89b-12d3-a456-426614174000".
     */
    @Override String toText(UUID value) { return value.toString(); }
    /**
     * Malformed text throws IllegalArgumentException, which deserialize rewraps.
     */
    @Override UUID fromText(String text) { return UUID.fromString(text); }
  }

  /**
   * ISO 8601 in UTC with milliseconds, e.g. "2016-03-01T12:00:00.000Z". A new format per call,
   * since SimpleDateFormat is not thread-safe.
   */
  public static class DateTypeAdapter extends TextAdapter<Date> {
    /**
     * Parsing needs the literal Z and the millisecond part, so text with an offset such as +01:00,
     * or with no milliseconds, fails and becomes a JsonParseException.
     */
    private static DateFormat format() {
      DateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
      // Without UTC here, local time would be written under a Z suffix and parsed back as such.
      format.setTimeZone(TimeZone.getTimeZone("UTC"));
      return format;
    }

    @Override String toText(Date value) { return format().format(value); }
    /**
     * DateFormat.parse stops after the pattern, so trailing text after the Z is ignored rather
     * than rejected.
     */
    @Override Date fromText(String text) throws ParseException { return format().parse(text); }
  }

  /** Power in dBm as a JSON number; a number that is no level reads as null. */
  public static class BroadcastingPowerTypeAdapter
      implements JsonSerializer<BroadcastingPower>, JsonDeserializer<BroadcastingPower> {
    @Override
    public JsonElement serialize(BroadcastingPower src, Type typeOfSrc, JsonSerializationContext context) {
      // For example LEVEL_4 goes out as the number -12.
      return new JsonPrimitive(src.powerInDbm);
    }

    @Override
    public BroadcastingPower deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
      // A string "-12" also reads as LEVEL_4 via getAsInt; a number like -10 that matches no level
      // leaves the field null instead of failing.
      return BroadcastingPower.fromDbm(json.getAsInt());
    }
  }

  // Enums go by their wire text; unknown texts read as UNKNOWN.

  public static class BroadcastingSchemeTypeAdapter extends TextAdapter<BroadcastingScheme> {
    /**
     * Writing UNKNOWN sends the text "unknown" rather than leaving the field out.
     */
    @Override String toText(BroadcastingScheme value) { return value.text; }
    @Override BroadcastingScheme fromText(String text) { return BroadcastingScheme.fromString(text); }
  }

  public static class ColorTypeAdapter extends TextAdapter<Color> {
    @Override String toText(Color value) { return value.text; }
    @Override Color fromText(String text) { return Color.fromString(text); }
  }

  public static class ConditionalBroadcastingTypeAdapter extends TextAdapter<ConditionalBroadcasting> {
    /**
     * Matching ignores case, so "MOTION_ONLY" reads as MOTION_ONLY; writing always gives the
     * lowercase text.
     */
    @Override String toText(ConditionalBroadcasting value) { return value.text; }
    @Override ConditionalBroadcasting fromText(String text) { return ConditionalBroadcasting.fromString(text); }
  }

  public static class NearableCategoryTypeAdapter extends TextAdapter<NearableType> {
    @Override String toText(NearableType value) { return value.text; }
    /**
     * Reading "CAR" or "car" gives CAR, while "boat" gives UNKNOWN.
     */
    @Override NearableType fromText(String text) { return NearableType.fromString(text); }
  }

  public static class NearableModeTypeAdapter extends TextAdapter<NearableMode> {
    @Override String toText(NearableMode value) { return value.text; }
    @Override NearableMode fromText(String text) { return NearableMode.fromString(text); }
  }

  public static class RecordTypeAdapter extends TextAdapter<NfcRecordType> {
    @Override String toText(NfcRecordType value) { return value.text; }
    @Override NfcRecordType fromText(String text) { return NfcRecordType.fromString(text); }
  }

  public static class AnalyticsEventTypeAdapter extends TextAdapter<EventType> {
    @Override String toText(EventType value) { return value.text; }
    @Override EventType fromText(String text) { return EventType.fromString(text); }
  }

  public static class MeshTypeAdapter extends TextAdapter<MeshType> {
    @Override String toText(MeshType value) { return value.text; }
    @Override MeshType fromText(String text) { return MeshType.fromString(text); }
  }
}

/*
 * Gson adapter that writes byte arrays as Base64 JSON strings and reads them back with Android's
 * Base64 class.
 */
package app.scanner;

import android.annotation.SuppressLint;
import android.util.Base64;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

@SuppressLint("NewApi")
public class Base64ByteArrayAdapter implements JsonSerializer<byte[]>, JsonDeserializer<byte[]> {
	@Override
	public byte[] deserialize(JsonElement json, Type type, JsonDeserializationContext context) {
		return Base64.decode(json.getAsString(), Base64.DEFAULT);
	}

	@Override
	public JsonElement serialize(byte[] bytes, Type type, JsonSerializationContext context) {
		// Encoding with DEFAULT wraps long output in line breaks, so the JSON string may contain
		// newlines.
		return new JsonPrimitive(Base64.encodeToString(bytes, Base64.DEFAULT));
	}
}

package co.melvetro.ot.json;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.core.util.JsonParserDelegate;

import java.io.IOException;

/**
 * Assertion helpers throw JsonParseException when the token does not match; each next-prefixed
 * method advances the parser first.
 */
public class JsonParser extends JsonParserDelegate {
	public JsonParser(com.fasterxml.jackson.core.JsonParser mDelegate) {
		super(mDelegate);
	}

	/**
	 * Asserts the parser's current token
	 */
	public void assertCurrent(JsonToken pToken) throws IOException {
		if (currentToken() != pToken) {
			throw new JsonParseException("Expected current token to be " + pToken.asString());
		}
	}

	/**
	 * Asserts the parser's next token
	 */
	public void assertNext(JsonToken pToken) throws IOException {
		if (nextToken() != pToken) {
			throw new JsonParseException("Expected next token to be " + pToken.asString());
		}
	}

	/**
	 * Asserts the parser's current token is the begin object token
	 */
	public void beginObject() throws IOException {
		assertCurrent(JsonToken.START_OBJECT);
	}
	/**
	 * Asserts the parser's next token is the begin object token
	 */
	public void nextBeginObject() throws IOException {
		assertNext(JsonToken.START_OBJECT);
	}

	/**
	 * Asserts the parser's current token is the end object token
	 */
	public void endObject() throws IOException {
		assertCurrent(JsonToken.END_OBJECT);
	}

	/**
	 * Asserts the parser's next token is the end object token
	 */
	public void nextEndObject() throws IOException {
		assertNext(JsonToken.END_OBJECT);
	}

	/**
	 * Asserts the parser's next token is the begin array token
	 */
	public void nextBeginArray() throws IOException {
		assertNext(JsonToken.START_ARRAY);
	}

	/**
	 * Asserts the parser's current token is the end array token
	 */
	public void endArray() throws IOException {
		assertCurrent(JsonToken.END_ARRAY);
	}

	/**
	 * Advances and checks whether the object has a next field.
	 */
	public boolean hasNextField() throws IOException {
		// Consumes a token, so on true the parser is already on the field name.
		return nextToken() != JsonToken.END_OBJECT;
	}

	/**
	 * Consumes a token; on true the parser sits on the element's first token.
	 */
	public boolean hasNextArrayElement() throws IOException {
		return nextToken() != JsonToken.END_ARRAY;
	}

	/**
	 * Advances to the next token and returns its int value, or 0 if it is not an int
	 */
	public int nextIntValue() throws IOException {
		// Also returns 0 for a real 0, so a result of 0 does not show whether an int was present.
		return nextIntValue(0);
	}

	/**
	 * Unlike nextIntValue, coerces non-int values such as strings or floats through getValueAsInt.
	 */
	public int nextValueAsInt() throws IOException {
		nextValue();
		return getValueAsInt();
	}

	public float nextFloatValue() throws IOException {
		nextValue();
		return getFloatValue();
	}

	public <T> T nextValueAs(Class<T> pType) throws IOException {
		nextValue();
		return readValueAs(pType);
	}
}

/*
 * Completes KeyedLruCache by storing each value as JSON: the stream hooks wrap the disk streams in
 * buffered character readers and writers and pass them to the Reader/Writer overloads, which use
 * oT.Json with the data class given to the constructor.
 */
package co.melvetro.ot.utilities.cache;

import co.melvetro.ot.oT;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;

public abstract class JsonLruCache<TKey, TData> extends KeyedLruCache<TKey, TData>
{

	private final Class<TData> type;

	public JsonLruCache(Class<TKey> keyType,
						Class<TData> type,
						String path,
						long maxDiskCacheSize,
						int maxMemoryItems)
	{
		super(keyType, path, maxDiskCacheSize, maxMemoryItems);
		this.type = type;
	}

	/**
	 * Subclasses can override this and deserializeData(Reader) to change the JSON handling while
	 * keeping the stream wrapping.
	 */
	protected void serializeData(Writer writer, TData data) throws Exception
	{
		oT.Json.toJsonWriter(writer, data);
	}

	protected TData deserializeData(Reader reader) throws Exception
	{
		return oT.Json.fromJsonReader(reader, type);
	}

	@Override
	protected void serializeData(OutputStream stream, TData data) throws Exception
	{
		// No charset is given, so the platform default encoding is used for both writing and
		// reading.
		OutputStreamWriter writer = new OutputStreamWriter(stream);
		BufferedWriter out = new BufferedWriter(writer);
		serializeData(out, data);
	}

	@Override
	protected TData deserializeData(InputStream stream) throws Exception
	{
		InputStreamReader reader = new InputStreamReader(stream);
		BufferedReader in = new BufferedReader(reader);
		return deserializeData(in);
	}
}

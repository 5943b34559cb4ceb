/*
 * Jackson module that writes each SerializableInterface value inside a wrapper object carrying its
 * runtime class name, and reads types that are such interfaces back by loading that class. On
 * writing, findSerializer hands these values to InterfaceSerializer, which writes the wrapper and
 * then passes the inner object to a bean serializer built for the concrete class. Reading is
 * offered only for interface types, and InterfaceDeserializer reads the class name first, so the
 * "type" field must come before "data". One serializer instance and one deserializer instance are
 * shared by all lookups through this module.
 */
package co.melvetro.ot.json;

import co.melvetro.ot.utilities.cache.LruCache;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.BeanDescription;
import com.fasterxml.jackson.databind.DeserializationConfig;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.KeyDeserializer;
import com.fasterxml.jackson.databind.SerializationConfig;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;
import com.fasterxml.jackson.databind.jsontype.TypeDeserializer;
import com.fasterxml.jackson.databind.module.SimpleDeserializers;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.module.SimpleSerializers;
import com.fasterxml.jackson.databind.ser.BeanSerializerFactory;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;
import com.fasterxml.jackson.databind.type.ArrayType;
import com.fasterxml.jackson.databind.type.CollectionLikeType;
import com.fasterxml.jackson.databind.type.CollectionType;
import com.fasterxml.jackson.databind.type.MapLikeType;
import com.fasterxml.jackson.databind.type.MapType;
import com.fasterxml.jackson.databind.type.ReferenceType;

import java.io.IOException;

public class InterfaceSerializationModule extends SimpleModule {
    private final InterfaceSerializer serializer = new InterfaceSerializer();
    private final InterfaceDeserializer deserializer = new InterfaceDeserializer();

    public InterfaceSerializationModule() {
        setSerializers(new SimpleSerializers() {
            @Override
            public JsonSerializer<?> findSerializer(SerializationConfig config, JavaType type, BeanDescription beanDesc) {
                Class<?> raw = type.getRawClass();
                // Matches the interface itself and every implementing class, so concrete beans are
                // wrapped too; returning null lets Jackson use its other serializers.
                if (SerializableInterface.class.isAssignableFrom(raw)) {
                    return serializer;
                }

                return null;
            }
        });

        setDeserializers(new SimpleDeserializers() {
            @Override
            public boolean hasDeserializerFor(DeserializationConfig config, Class<?> type) {
                // Only interfaces qualify, so a concrete implementing class goes through Jackson's
                // ordinary bean handling, which the "data" step of InterfaceDeserializer relies
                // on.
                return type.isInterface() && SerializableInterface.class.isAssignableFrom(type);
            }

            @Override
            public JsonDeserializer<?> findArrayDeserializer(ArrayType type, DeserializationConfig config, BeanDescription beanDesc, TypeDeserializer elementTypeDeserializer, JsonDeserializer<?> elementDeserializer) {
                // Each finder below applies the same test to the described bean class and returns
                // the shared deserializer or null, whatever container kind Jackson asks about.
                if (hasDeserializerFor(config, beanDesc.getBeanClass())) {
                    return deserializer;
                }

                return null;
            }

            @Override
            public JsonDeserializer<?> findBeanDeserializer(JavaType type, DeserializationConfig config, BeanDescription beanDesc) {
                if (hasDeserializerFor(config, beanDesc.getBeanClass())) {
                    return deserializer;
                }

                return null;
            }

            @Override
            public JsonDeserializer<?> findCollectionDeserializer(CollectionType type, DeserializationConfig config, BeanDescription beanDesc, TypeDeserializer elementTypeDeserializer, JsonDeserializer<?> elementDeserializer) {
                if (hasDeserializerFor(config, beanDesc.getBeanClass())) {
                    return deserializer;
                }

                return null;
            }

            @Override
            public JsonDeserializer<?> findCollectionLikeDeserializer(CollectionLikeType type, DeserializationConfig config, BeanDescription beanDesc, TypeDeserializer elementTypeDeserializer, JsonDeserializer<?> elementDeserializer) {
                if (hasDeserializerFor(config, beanDesc.getBeanClass())) {
                    return deserializer;
                }

                return null;
            }

            @Override
            public JsonDeserializer<?> findMapDeserializer(MapType type, DeserializationConfig config, BeanDescription beanDesc, KeyDeserializer keyDeserializer, TypeDeserializer elementTypeDeserializer, JsonDeserializer<?> elementDeserializer) {
                if (hasDeserializerFor(config, beanDesc.getBeanClass())) {
                    return deserializer;
                }

                return null;
            }

            @Override
            public JsonDeserializer<?> findMapLikeDeserializer(MapLikeType type, DeserializationConfig config, BeanDescription beanDesc, KeyDeserializer keyDeserializer, TypeDeserializer elementTypeDeserializer, JsonDeserializer<?> elementDeserializer) {
                if (hasDeserializerFor(config, beanDesc.getBeanClass())) {
                    return deserializer;
                }

                return null;
            }

            @Override
            public JsonDeserializer<?> findReferenceDeserializer(ReferenceType refType, DeserializationConfig config, BeanDescription beanDesc, TypeDeserializer contentTypeDeserializer, JsonDeserializer<?> contentDeserializer) {
                if (hasDeserializerFor(config, beanDesc.getBeanClass())) {
                    return deserializer;
                }

                return null;
            }
        });
    }

    public static class InterfaceSerializer extends StdSerializer<SerializableInterface> {
        /**
         * Bean serializers per runtime class, at most 100 entries, built on first use of a class.
         */
        private final LruCache<Class<?>, JsonSerializer<Object>> lruSerializers = new LruCache<>(100);

        public InterfaceSerializer() {
            super(SerializableInterface.class);
        }

        @Override
        public void serialize(SerializableInterface value, JsonGenerator generator, SerializerProvider provider) throws IOException {
            Class<?> type = value.getClass();

            JsonSerializer<Object> serializer = lruSerializers.get(type);
            if (serializer == null) {
                // Built with BeanSerializerFactory rather than looked up through the provider,
                // because the provider would send the concrete class back through findSerializer
                // to this same serializer.
                JavaType constructed = provider.constructType(type);
                serializer = BeanSerializerFactory.instance.createSerializer(provider, constructed);
                lruSerializers.put(type, serializer);
            }

            // Wraps the value as {"type": <class name>, "data": <bean>}
            generator.writeStartObject();

            // An implementation a.b.C with field x=1 becomes {"type":"a.b.C","data":{"x":1}}.
            generator.writeObjectField("type", value.getClass().getName());

            generator.writeFieldName("data");
            serializer.serialize(value, generator, provider);

            generator.writeEndObject();
        }
    }

    public static class InterfaceDeserializer extends StdDeserializer<SerializableInterface> {
        public InterfaceDeserializer() {
            super(SerializableInterface.class);
        }

        @Override
        public SerializableInterface deserialize(com.fasterxml.jackson.core.JsonParser parser, DeserializationContext context)
                throws IOException {
            // The parser must sit on the wrapper's opening brace; fields are then read strictly in
            // order, type then data, with no others allowed.
            if (parser.currentToken() != JsonToken.START_OBJECT) {
                throw new JsonParseException("Expected wrapper object");
            }

            if (!parser.nextFieldName().equals("type")) {
                throw new JsonParseException("Expected field type");
            }

            // Resolved before data is read, so an unknown or unrelated class fails before any bean
            // is built.
            Class<?> type = typeForName(parser.nextTextValue());

            if (!parser.nextFieldName().equals("data")) {
                throw new JsonParseException("Expected field data");
            }

            // Data must be an object; readValueAs leaves the parser on its closing brace, so the
            // next token must close the wrapper.
            if (parser.nextToken() != JsonToken.START_OBJECT) {
                throw new JsonParseException("Expected data object");
            }

            // Reads with the concrete class, which is not an interface, so hasDeserializerFor
            // rejects it and Jackson's ordinary deserializers handle it instead of this one.
            SerializableInterface value = (SerializableInterface) parser.readValueAs(type);

            if (parser.nextToken() != JsonToken.END_OBJECT) {
                throw new JsonParseException("Expected wrapper object end");
            }

            return value;
        }

        private Class<?> typeForName(String name) throws JsonParseException {
            try {
                // Only accept implementations of SerializableInterface to avoid instantiating arbitrary classes
                Class<?> type = Class.forName(name, false, InterfaceDeserializer.class.getClassLoader());
                if (!SerializableInterface.class.isAssignableFrom(type)) {
                    throw new JsonParseException("Type is not a SerializableInterface: " + name);
                }
                return type;
            } catch (Exception e) {
                throw new JsonParseException(e.getMessage());
            }
        }
    }
}

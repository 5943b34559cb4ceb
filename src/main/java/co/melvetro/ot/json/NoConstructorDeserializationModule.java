/*
 * Jackson module that lets beans without a usable default constructor be created through
 * Objenesis, which allocates an instance without running any constructor, so its fields hold JVM
 * defaults until Jackson sets them. setupModule adds a value-instantiator hook. Types Jackson can
 * already create by default keep their own instantiator; all others get a NoCtorInstantiator,
 * cached per JavaType.
 */
package co.melvetro.ot.json;

import co.melvetro.ot.utilities.cache.LruCache;

import com.fasterxml.jackson.core.Version;
import com.fasterxml.jackson.databind.DeserializationConfig;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.deser.std.StdValueInstantiator;

import org.objenesis.ObjenesisStd;
import org.objenesis.instantiator.ObjectInstantiator;

class NoConstructorDeserializationModule extends com.fasterxml.jackson.databind.Module {
	/**
	 * At most 100 instantiators; a type missing from the cache gets a new one built and stored.
	 */
	private final LruCache<JavaType, NoCtorInstantiator> lruInstantiators = new LruCache<>(100);

	@Override
	public String getModuleName() {
		return getClass().getSimpleName();
	}

	@Override
	public Version version() {
		return Version.unknownVersion();
	}

	@Override
	public void setupModule(SetupContext pContext) {
		// Types without a default constructor get instantiated through Objenesis
		pContext.addValueInstantiators((c, t, d) -> {
			if (d.canCreateUsingDefault()) {
				return d;
			}
			NoCtorInstantiator mInstantiator = lruInstantiators.get(t.getType()); 
			if (mInstantiator == null) {
				mInstantiator = new NoCtorInstantiator(c, t.getType());
				lruInstantiators.put(t.getType(), mInstantiator);
			}

			return mInstantiator;
		});
	}

	static class NoCtorInstantiator extends StdValueInstantiator {
		private final ObjectInstantiator<?> instantiator;

		public NoCtorInstantiator(DeserializationConfig pConfig, JavaType pType) {
			super(pConfig, pType);

			// Interfaces cannot be allocated, so they get no Objenesis instantiator and
			// createUsingDefault returns a plain Object for them.
			instantiator = pType.isInterface() ? null : new ObjenesisStd().getInstantiatorOf(pType.getRawClass());
		}

		@Override
		public Object createUsingDefault(DeserializationContext pContext) {
			if (instantiator == null) {
				return new Object();
			}
			return instantiator.newInstance();
		}

		@Override
		public boolean canCreateUsingDefault() {
			// Always true, so Jackson takes the default-creation path for every type given this
			// instantiator.
			return true;
		}
	}
}

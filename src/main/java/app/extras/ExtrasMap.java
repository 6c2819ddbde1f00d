package app.extras;

/**
 * A mutable {@link Extras} that starts out with a copy of the given extras.
 */
public final class ExtrasMap extends Extras {

	public ExtrasMap(final Extras initialExtras) {
		// Entries are copied once at construction; a null initialExtras throws here.
		getMap().putAll(initialExtras.getMap());
	}

	/**
	 * Stores the specified value under the specified key.
	 *
	 * @param key
	 *            The key under which the {@code value} object is registered.
	 * @param value
	 *            The object to be stored.
	 */
	public final void put(final Extras.Key key, final Object value) {
		// An existing entry under the same key is replaced.
		getMap().put(key, value);
	}
}

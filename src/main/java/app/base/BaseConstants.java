package app.base;

/**
 * Holds a single resource id constant.
 */
public abstract class BaseConstants {

	/** The resource id. */
	public static final int ID;

	static {
		// Assigned in a static block, so the value is not a compile-time constant.
		ID = 2131296789;
	}

}

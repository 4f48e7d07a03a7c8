package com.lannobex.portalspy.framework;

public class ErrorUtils {

	/*************************************************************************
	 * Returns the first error of the given type found in the cause chain,
	 * or null if there is none. Recursive.
	 */
	public static <T extends Throwable> T getTypedErrorCause(Throwable error, Class<T> errorType) {
		if (errorType.isAssignableFrom(error.getClass())) {
			return (T) error;
		}
		// The cast is unchecked and erased, so a cause of another type does not throw here.
		T cause = (T) error.getCause();
		if (cause == null) {
			return null;
		} else if (errorType.isAssignableFrom(cause.getClass())) {
			return cause;
		} else if (error.equals(cause)) {
			return null;
		} else {
			return getTypedErrorCause(cause, errorType);
		}
	}

}

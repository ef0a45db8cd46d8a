// Stand-in of the platform: the unchecked base of the platform's exceptions.
package kd.bos.exception;

public class KDException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public KDException(String message) {
        super(message);
    }

    public KDException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(errorCode == null ? null : errorCode.getMessage(), cause);
    }

    public KDException(ErrorCode errorCode, Object... args) {
        this(null, errorCode, args);
    }
}

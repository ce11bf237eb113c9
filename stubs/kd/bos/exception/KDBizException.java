// Stand-in for the host platform: a business error that stops an operation and rolls its transaction back.
package kd.bos.exception;

public class KDBizException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public KDBizException(String message) {
        super(message);
    }

    /**
     * Only the formatted message is kept in this stub; the platform's exception also keeps the
     * ErrorCode it was given, which getErrorCode returns.
     */
    public KDBizException(ErrorCode errorCode, Object... args) {
        super(format(errorCode, args));
    }

    private static String format(ErrorCode errorCode, Object... args) {
        String msg = errorCode == null ? null : errorCode.getMessage();
        if (msg != null && args != null && args.length > 0) {
            try {
                msg = String.format(msg, args);
            } catch (RuntimeException e) {
                msg = msg + " " + java.util.Arrays.toString(args);
            }
        }
        return msg;
    }
}

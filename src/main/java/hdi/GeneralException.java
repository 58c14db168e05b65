package hdi;

/**
 * The unchecked base exception of the program. Messages are String.format templates; a message
 * without arguments is taken as is.
 */
public class GeneralException extends RuntimeException {

    public GeneralException(String fmt, Object... args) {
        super(format(fmt, args));
    }

    public GeneralException(Throwable e) {
        super(e);
    }

    public GeneralException(String fmt, Throwable e, Object... args) {
        super(format(fmt, args), e);
    }

    private static String format(String fmt, Object... args) {
        if (args == null || args.length == 0) {
            return fmt;
        }
        return String.format(fmt, args);
    }
}

// Stand-in for the platform's SQL parse error.
package kd.bos.ksql.exception;

public class ParserException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public ParserException(String message, Throwable cause) {
        super(message, cause);
    }
}

/*
 * Unchecked exception for device errors. The cause constructor reads the cause's message, so the
 * cause must not be null.
 */
package kz.prilano.hardware.jce.exception;

/**
 * Ошибка работы с аппаратным устройством
 */
public class JCEHardwareException extends RuntimeException {
    public JCEHardwareException(String message) {
        super(message);
    }

    public JCEHardwareException(Throwable cause) {
        super(cause.getMessage(), cause);
    }
}

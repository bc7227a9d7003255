package talralix;

/**
 * Код ошибки работы с носителем ключей (см. PCSCCode).
 */
public interface ErrorCode {

    String name();
}

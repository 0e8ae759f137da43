package cn.com.talrevex.boot.exception;

/**
 * Stand-in for the maker's boot framework business exception, declared by the remote config
 * service's methods.
 */
public class BizException extends Exception {
}

/*
 * Checked exception for A/B test API errors; each constructor passes its message and cause
 * unchanged to Exception.
 */
package com.talrevex.tuia.abtest.api;

public class ABTestException extends Exception {
    //构建一个异常，有错误信息
    public ABTestException(String msg) {
        super(msg);
    }

    public ABTestException(Throwable e) {
        super(e);
    }

    public ABTestException(String msg, Throwable e) {
        super(msg, e);
    }

}

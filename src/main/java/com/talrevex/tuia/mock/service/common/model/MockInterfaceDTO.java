/*
 * Carries one mocked remote call as a serializable bean: the target method's name, package, return
 * type, parameter types and values, and return value.
 */
package com.talrevex.tuia.mock.service.common.model;

import lombok.Data;

import java.io.Serializable;
import java.util.List;

/**
 * 被mock的远程接口调用：方法、参数和返回值
 */
@Data
public class MockInterfaceDTO implements Serializable {
    private String methodName;
    private String packageName;
    private String returnType;
    private List<String> parameterTypes;
    private List<Object> parameterValues;
    private Object returnValueJson;
}

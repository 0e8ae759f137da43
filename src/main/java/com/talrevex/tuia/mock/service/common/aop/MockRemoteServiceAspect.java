/*
 * Intercepts remote service methods and, when switched on in a test environment, replaces or
 * records their results through an external mock platform. Each call is described by its method
 * and converted arguments and posted to the platform, whose reply carries a numeric code: code 0
 * returns the platform's stored data without calling the real method, and otherwise the real
 * method runs, with a non-null result posted back for saving when the code was 2. Both requests
 * use one injected RestTemplate, reconfigured once before the first request. Errors on the mock
 * path fall back to the real call.
 */
package com.talrevex.tuia.mock.service.common.aop;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.support.spring.FastJsonHttpMessageConverter;
import com.talrevex.tuia.mock.service.common.config.MockConfig;
import com.talrevex.tuia.mock.service.common.model.MockInterfaceDTO;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.aspectj.lang.reflect.MethodSignature;
import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.stereotype.Component;
import org.springframework.util.ClassUtils;
import org.springframework.web.client.RestTemplate;

@Aspect
@Component
public class MockRemoteServiceAspect {

    private static final Logger log = LoggerFactory.getLogger(MockRemoteServiceAspect.class);

    /**
     * Read on every intercepted call rather than copied into this aspect.
     */
    @Resource
    private MockConfig mockConfig;

    /**
     * Shared with the rest of the application; setRestTemplateMessageConverters changes its
     * converters and timeouts for every user of this bean.
     */
    @Resource
    private RestTemplate restTemplate;

    // the shared RestTemplate is set up for the platform once
    private boolean restTemplateConfigured;


    /**
     * Matches execution of any method on a type whose simple name starts with Remote and ends with
     * Service, in any package, such as RemoteAdService.find(..).
     */
    @Pointcut("execution(* *..Remote*Service.*(..))")
    public void remoteServicePointcut() {
    }


    @Around("remoteServicePointcut()")
    public Object remoteServiceJoinPoint(ProceedingJoinPoint point) throws Throwable {
        // Becomes true only when the platform answers code 2, the sign to record the real result
        // after the call.
        boolean needSave = false;
        // Set just before the real method is called, so the catch never calls it a second time.
        boolean proceeded = false;
        // Holds the real result once the call returns; together with proceeded, the catch block
        // uses it to tell a failure of the real method from a later failure.
        Object object = null;
        try {

            // Both the config switch and the environment variable spring.profiles.active equal to
            // test are needed; otherwise the call goes straight to the real method without any
            // platform request.
            if (!mockConfig.isMockRemoteServiceAspectEnable() || !"test".equals(System.getenv("spring.profiles.active"))) {
                log.info("remoteServiceJoinPoint0------- is false.");
                proceeded = true;
                return point.proceed();
            }


            // Built before the name check because the check uses its method name; a conversion
            // failure here is caught below and falls back to the real call.
            MockInterfaceDTO mockInterfaceDTO = initMockInterface(point);

            // The configured names are a single String, so this is a substring test: a method
            // matches when its name appears anywhere in that text, as in a comma-separated list.
            if (!mockConfig.getMockInterfaceNames().contains(mockInterfaceDTO.getMethodName())) {
                log.info("remoteServiceJoinPoint00------- not mock interface. :" + mockInterfaceDTO.getMethodName());
                proceeded = true;
                return point.proceed();
            }

            ResponseEntity<JSONObject> responseEntity = queryMockResult(mockInterfaceDTO);

            log.info("remoteServiceJoinPoint3-------mock response " + responseEntity.getBody());

            // Any status other than 200 skips both mocking and recording and just runs the real
            // method.
            if (200 != responseEntity.getStatusCodeValue()) {
                proceeded = true;
                return point.proceed();
            }
            // code 0: the platform has mock data; code 2: the real result should be recorded
            Integer code = (Integer)responseEntity.getBody().get("code");
            // A reply without a code leaves code null, and unboxing it here throws; the catch logs
            // that and calls the real method. Codes other than 0 and 2 run the real method without
            // saving.
            if (0 == code) {
                String data = (String)responseEntity.getBody().get("data");
                log.info("remoteServiceJoinPoint7-------mock data " + data);
                // The stored data is JSON text read into the method's declared return type, loaded
                // by its full name, e.g. java.lang.Long. Class.forName cannot load primitive or
                // void names, so such methods throw here and end in the real call through the
                // catch.
                return new ObjectMapper().readValue(data, Class.forName(mockInterfaceDTO.getReturnType()));
            } else if (2 == code) {
                needSave = true;
            }

            proceeded = true;
            object = point.proceed();
            log.info("remoteServiceJoinPoint4------- return:" + object);

            // Converted even when nothing will be saved. The last dot-separated part of the return
            // type name picks the conversion: java.util.List gives List, and int stays int.
            mockInterfaceDTO.setReturnValueJson(objectToString(mockInterfaceDTO.getReturnType().split("\\.")[mockInterfaceDTO.getReturnType().split("\\.").length - 1], object));

            // A null result is never saved, even on code 2.
            if (object != null  && needSave) {

                saveMockInterface(mockInterfaceDTO);
            }

            return object;

        } catch (Throwable t) {
            // The real method's own throwable reaches the caller unchanged.
            if (proceeded && object == null) {
                throw t;
            }
            // Any other throwable from the mock path is logged. The real method is then called,
            // unless it has already returned its result.
            log.error("remoteServiceJoinPoint error: " + point.getSignature().getName() + " " + " .", t);
            if (proceeded) {
                return object;
            }
        }

        // Reached only when the mock path threw before the real method was called, so the real
        // method still runs once.
        return point.proceed();
    }


    /**
     * Describes the intercepted call: method name, declaring type, full return type name, full
     * parameter type names, and each argument converted by objectToString using its declared
     * parameter type. Argument i pairs with parameter type i, as a method execution supplies one
     * argument per parameter.
     */
    private MockInterfaceDTO initMockInterface(ProceedingJoinPoint point) throws Exception {
        MockInterfaceDTO mockInterfaceDTO = new MockInterfaceDTO();
        MethodSignature signature = (MethodSignature) point.getSignature();
        mockInterfaceDTO.setMethodName(signature.getName());
        mockInterfaceDTO.setPackageName(signature.getDeclaringTypeName());
        mockInterfaceDTO.setReturnType(signature.getMethod().getReturnType().getName());

        List<String> parameterTypes = Arrays.asList(signature.getParameterTypes()).stream().map(key ->
                key.getName()).collect(Collectors.toList());
        mockInterfaceDTO.setParameterTypes(parameterTypes);
        List<Object> paramsValue = new ArrayList<>();

        List<Object> args = Arrays.stream(point.getArgs()).collect(Collectors.toList());

        for (int i = 0; i < parameterTypes.size(); i++) {
            // Keeps the simple name after the last dot, e.g. java.lang.String becomes String,
            // which selects a case in objectToString.
            String paramType = parameterTypes.get(i).split("\\.")[parameterTypes.get(i).split("\\.").length - 1];

            log.info("remoteServiceJoinPoint5------- paramType " + paramType);
            paramsValue.add(objectToString(paramType, args.get(i)));
        }

        mockInterfaceDTO.setParameterValues(paramsValue);
        log.info("remoteServiceJoinPoint2------- mockInterfaceDTO " + mockInterfaceDTO.toString());
        return mockInterfaceDTO;
    }


    /**
     * Null stays null, and String, primitives and their wrappers become their toString text. A
     * List is passed through as it is, and any other type becomes a field map.
     */
    public Object objectToString(String Type, Object value) throws Exception {
        if (value == null) {
            return null;
        }
        // The switch uses the declared type's simple name, not the value's runtime class; e.g. a
        // parameter declared as ArrayList does not match List and goes through the default case.
        switch (Type) {
            case "String":
                return value.toString();
            case "Long":
                return value.toString();
            case "Integer":
                return value.toString();
            case "List":
                return value;
            default:
                // primitives and the other wrappers, such as int or Boolean, go as their text too
                return ClassUtils.isPrimitiveOrWrapper(value.getClass()) ? value.toString() : Obj2Map(value);
        }
    }


    // Only fields whose names appear in the object's toString() are copied
    private Map<String, Object> Obj2Map(Object obj) throws Exception{
        Map<String, Object> map = new HashMap<>();
        // Only fields declared on the runtime class itself are read; inherited fields are left
        // out.
        Field[] fields = obj.getClass().getDeclaredFields();
        for (Field field : fields) {
            // E.g. for a value whose toString is User(id=1, name=a), fields id and name are copied
            // as {id=1, name=a}; toString is called again for each field.
            if (obj.toString().contains(field.getName())) {
                field.setAccessible(true);
                map.put(field.getName(), field.get(obj));
            }
        }
        return map;
    }


    /**
     * Posts the call description to the platform's /mock/dubbo path as JSON: application from the
     * appname environment variable, method as declaring type plus method name, and args holding
     * parameter types and values. The caller reads code and data from the reply body.
     */
    private ResponseEntity<JSONObject> queryMockResult(MockInterfaceDTO mockInterfaceDTO) {
        setRestTemplateMessageConverters();

        String requestUrl = mockConfig.getMockPlatformUri() + "/mock/dubbo";
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("application", System.getenv("appname"));
        jsonObject.put("method", mockInterfaceDTO.getPackageName() + "." + mockInterfaceDTO.getMethodName());
        Map<String, Object> map = new HashMap<>();
        map.put("parameterTypes", mockInterfaceDTO.getParameterTypes());
        map.put("parameterValues", mockInterfaceDTO.getParameterValues());
        jsonObject.put("args", map);

        HttpEntity<JSONObject> httpEntity = new HttpEntity<JSONObject>(jsonObject, setRestTemplateHttpHeaders());

        ResponseEntity<JSONObject> responseEntity = restTemplate.exchange(requestUrl, HttpMethod.POST,
                httpEntity, JSONObject.class);

        return responseEntity;
    }


    private ResponseEntity<JSONObject> saveMockInterface(MockInterfaceDTO mockInterfaceDTO) throws IOException {
        // Same request body as queryMockResult plus the recorded response; the reply is only
        // logged.
        setRestTemplateMessageConverters();
        String requestUrl = mockConfig.getMockPlatformUri() + "/mock/dubbo/save";
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("application", System.getenv("appname"));
        jsonObject.put("method", mockInterfaceDTO.getPackageName() + "." + mockInterfaceDTO.getMethodName());
        Map<String, Object> map = new HashMap<>();
        map.put("parameterTypes", mockInterfaceDTO.getParameterTypes());
        map.put("parameterValues", mockInterfaceDTO.getParameterValues());
        jsonObject.put("args", map);

        // The converted result is first written to JSON text and sent as one string value, so it
        // arrives nested as a string inside the body.
        jsonObject.put("response", new ObjectMapper().writeValueAsString(mockInterfaceDTO.getReturnValueJson()));

        HttpEntity<JSONObject> httpEntity = new HttpEntity<JSONObject>(jsonObject, setRestTemplateHttpHeaders());

        ResponseEntity<JSONObject> responseEntity = restTemplate.exchange(requestUrl, HttpMethod.POST,
                httpEntity, JSONObject.class);

        log.info("remoteServiceJoinPoint8------- saveMockInterface:" + responseEntity.getBody());

        return responseEntity;

    }


    /**
     * This changes the shared RestTemplate on the first call only. It drops the first converter,
     * appends a FastJson converter, and sets a new request factory.
     */
    private synchronized void setRestTemplateMessageConverters() {
        // The method is synchronized, so concurrent first calls do not both reconfigure the
        // template.
        if (restTemplateConfigured) {
            return;
        }
        try {
            List<HttpMessageConverter<?>> converterList = restTemplate.getMessageConverters();
            if (converterList.size() != 0) {
                // Removes whatever converter is first; an empty list is left alone.
                converterList.remove(0);
            }
            // Added at the end, so it is consulted after the remaining converters.
            converterList.add(new FastJsonHttpMessageConverter());
            restTemplate.setMessageConverters(converterList);

            HttpComponentsClientHttpRequestFactory clientHttpRequestFactory = new HttpComponentsClientHttpRequestFactory();
            // Connect, pool connection request and read timeouts are each 1000 ms, so a slow
            // platform fails fast and the intercepted call goes on with the real method or its
            // result.
            clientHttpRequestFactory.setConnectTimeout(1000);
            clientHttpRequestFactory.setConnectionRequestTimeout(1000);
            clientHttpRequestFactory.setReadTimeout(1000);
            restTemplate.setRequestFactory(clientHttpRequestFactory);
            // Set only after every step succeeds; after an exception the whole setup runs again on
            // the next request.
            restTemplateConfigured = true;
        } catch (Exception e) {
            log.error("setRestTemplateMessageConverters error:", e);
        }
    }

    private HttpHeaders setRestTemplateHttpHeaders() {
        HttpHeaders httpHeaders = new HttpHeaders();
        // Marks each request body as UTF-8 JSON.
        httpHeaders.setContentType(MediaType.APPLICATION_JSON_UTF8);
        return httpHeaders;
    }


}

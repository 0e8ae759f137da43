/*
 * Saved responses are kept in a concurrent map keyed by application, method and args. The server
 * starts listening on loopback in the constructor; with port 0 the system picks the port that
 * getPort reports.
 */
package stub;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.util.StreamUtils;

/**
 * Stand-in for the mock platform that MockRemoteServiceAspect calls: an HTTP server on 127.0.0.1
 * that keeps the responses saved for an application, method and args. /mock/dubbo answers
 * {"code":0,"data":response} for a saved call, else {"code":2}; /mock/dubbo/save keeps the
 * response and answers {"code":0}. Run it with the port as its argument.
 */
public class MockPlatformStub {

    private final Map<JSONObject, String> responses = new ConcurrentHashMap<>();

    private final HttpServer server;

    public MockPlatformStub(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/mock/dubbo", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        JSONObject body = JSON.parseObject(StreamUtils.copyToString(exchange.getRequestBody(), StandardCharsets.UTF_8));
        JSONObject call = new JSONObject();
        call.put("application", body.getString("application"));
        call.put("method", body.getString("method"));
        call.put("args", body.get("args"));
        JSONObject answer = new JSONObject();
        String path = exchange.getRequestURI().getPath();
        if ("/mock/dubbo/save".equals(path)) {
            responses.put(call, body.getString("response"));
            answer.put("code", 0);
        } else if (responses.containsKey(call)) {
            answer.put("code", 0);
            answer.put("data", responses.get(call));
        } else {
            answer.put("code", 2);
        }
        byte[] bytes = answer.toJSONString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders("/mock/dubbo".equals(path) || "/mock/dubbo/save".equals(path) ? 200 : 404, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        MockPlatformStub platform = new MockPlatformStub(Integer.parseInt(args[0]));
        System.out.println("mock platform stand-in on 127.0.0.1:" + platform.getPort());
    }
}

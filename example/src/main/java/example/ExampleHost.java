package example;

import com.alibaba.fastjson.JSON;
import com.talrevex.tuia.abtest.api.dto.ABRequestDto;
import com.talrevex.tuia.abtest.api.sdk.ABTest;
import com.talrevex.tuia.abtest.api.sdk.core.ABTestV1;
import com.talrevex.tuia.abtest.sdk.sdk.ABTestInterface;
import stub.ABTestServerStub;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.web.client.RestTemplate;

/**
 * Example host: a Spring Boot application that loads the library through its auto-configuration
 * and supplies the beans a host supplies. The remote AB test server is the in-process stand-in,
 * fed from the data file named by the first argument. Reads "NAME JSON" commands from standard
 * input and prints each response as one JSON line; a command that throws prints its exception as
 * a JSON string.
 */
@SpringBootApplication
public class ExampleHost {

    private static final String NAMES = "commands: run, advertRun, advertRunBatch, advertRunWithRemote"
            + " (ABTestInterface), or the same with v1. in front (ABTest), each followed by an ABRequestDto"
            + " as JSON (a JSON array of them for advertRunBatch)";

    @Bean
    public ABTestServerStub remoteABTestService(ApplicationArguments args) throws IOException {
        return new ABTestServerStub(args.getNonOptionArgs().get(0));
    }

    @Bean
    public RestTemplate restTemplate() {
        return new RestTemplate();
    }

    @Bean
    public ExecutorService executorService() {
        return Executors.newFixedThreadPool(2);
    }

    @Bean
    public ABTest abTest() {
        return new ABTestV1();
    }

    public static void main(String[] args) throws Exception {
        SpringApplication application = new SpringApplication(ExampleHost.class);
        application.setDefaultProperties(Collections.singletonMap("mock.platform.uri", "http://127.0.0.1:8089"));
        ConfigurableApplicationContext context = application.run(args);
        ABTestInterface sdk = context.getBean(ABTestInterface.class);
        ABTest v1 = context.getBean(ABTest.class);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            String[] command = line.trim().split("\\s+", 2);
            if (command[0].isEmpty()) {
                continue;
            }
            String json = command.length > 1 ? command[1] : "{}";
            Object response;
            try {
                switch (command[0]) {
                    case "run": response = sdk.run(request(json)); break;
                    case "advertRun": response = sdk.advertRun(request(json)); break;
                    case "advertRunBatch": response = sdk.advertRunBatch(JSON.parseArray(json, ABRequestDto.class)); break;
                    case "advertRunWithRemote": response = sdk.advertRunWithRemote(request(json)); break;
                    case "v1.run": response = v1.run(request(json)); break;
                    case "v1.advertRun": response = v1.advertRun(request(json)); break;
                    case "v1.advertRunBatch": response = v1.advertRunBatch(JSON.parseArray(json, ABRequestDto.class)); break;
                    case "v1.advertRunWithRemote": response = v1.advertRunWithRemote(request(json)); break;
                    default: System.out.println(NAMES); continue;
                }
            } catch (RuntimeException e) {
                // the command's exception is that line's answer, and the next line is read
                response = "error: " + e;
            }
            System.out.println(JSON.toJSONString(response));
        }
        System.exit(SpringApplication.exit(context));
    }

    private static ABRequestDto request(String json) {
        return JSON.parseObject(json, ABRequestDto.class);
    }
}

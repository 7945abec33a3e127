/*
 * Runs a small Spring Boot web service whose two endpoints are both marked with IpuTrace. hello
 * greets by name. call builds the URL of this same service's hello and fetches it through an
 * IpuRestTemplate, so one incoming request makes a second, nested traced request.
 */
package com.ai.ipu.server.plumelog.example;

import com.ai.ipu.server.plumelog.annotation.IpuTrace;
import com.ai.ipu.server.plumelog.client.IpuRestTemplate;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.servlet.support.ServletUriComponentsBuilder;

/**
 * 示例服务：/call 通过 IpuRestTemplate 调用本服务的 /hello
 */
@SpringBootApplication
@RestController
public class ExampleApplication {

    private final IpuRestTemplate restTemplate = new IpuRestTemplate();

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }

    @IpuTrace
    @GetMapping("/hello")
    public Object hello(@RequestParam String name) {
        return "hello " + name;
    }

    @IpuTrace
    @GetMapping("/call")
    public Object call(@RequestParam String name) {
        // Reads the context path from the request being served, so this only works inside a
        // request thread.
        String url = ServletUriComponentsBuilder.fromCurrentContextPath().toUriString() + "/hello?name=" + name;
        return restTemplate.getForObject(url, Object.class);
    }
}

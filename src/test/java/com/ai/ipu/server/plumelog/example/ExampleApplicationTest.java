/*
 * Starts the example service on a random port and calls it over HTTP while capturing standard
 * output. A helper records where the output stood before each request and parses each later line
 * containing TRACE: as JSON, so every test sees only its own request's trace lines. hello expects
 * an entry line and an exit line sharing one trace id. call expects four lines, all with a single
 * id.
 */
package com.ai.ipu.server.plumelog.example;

import com.plumelog.core.util.GfJsonUtil;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.boot.test.web.client.TestRestTemplate;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * 通过 HTTP 调用示例服务，检查 TRACE 日志
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@ExtendWith(OutputCaptureExtension.class)
class ExampleApplicationTest {

    @Autowired
    private TestRestTemplate rest;

    private List<Map> traces;

    // 请求示例服务，记下这次请求输出的 TRACE 行
    private Map get(String url, CapturedOutput output) {
        // Only output written after this offset belongs to this request.
        int from = output.getOut().length();
        Map body = rest.getForObject(url, Map.class);
        // 6 is the length of TRACE:, so JSON parsing starts right after the marker.
        traces = Stream.of(output.getOut().substring(from).split("\n")).filter(line -> line.contains("TRACE:"))
                .map(line -> GfJsonUtil.parseObject(line.substring(line.indexOf("TRACE:") + 6), Map.class))
                .collect(Collectors.toList());
        return body;
    }

    @Test
    void hello(CapturedOutput output) {
        Map body = get("/hello?name=a", output);
        assertEquals("hello a", body.get("ipuResult"));
        assertEquals(2, traces.size());
        assertEquals("<", traces.get(0).get("position"));
        assertEquals(">", traces.get(1).get("position"));
        assertEquals(traces.get(0).get("traceId"), traces.get(1).get("traceId"));
        // The position returned in the body is the one logged on the exit line.
        assertEquals(traces.get(1).get("positionNum"), body.get("ipuPositionNum"));
    }

    @Test
    void callKeepsOneTraceId(CapturedOutput output) {
        assertEquals("hello b", get("/call?name=b", output).get("ipuResult"));
        // Two lines come from call and two from the nested hello request.
        assertEquals(4, traces.size());
        assertEquals(1, traces.stream().map(trace -> trace.get("traceId")).distinct().count());
    }
}

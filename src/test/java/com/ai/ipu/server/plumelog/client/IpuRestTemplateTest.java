/*
 * Tests IpuRestTemplate against a MockRestServiceServer bound to it. Before each test, a
 * TraceMessage with trace id t1 and position 3 is placed in LogMessageThreadLocal. With a trace,
 * each request gets ipuTraceId and ipuPositionNum appended after any existing or map-supplied
 * query, and the position sent is the current one plus one. An ipu-shaped reply is unwrapped to
 * its ipuResult. Without a trace message, the URL is left untouched and the body comes back as it
 * is.
 */
package com.ai.ipu.server.plumelog.client;

import com.google.common.collect.ImmutableMap;
import com.plumelog.core.LogMessageThreadLocal;
import com.plumelog.core.TraceMessage;

import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.test.web.client.MockRestServiceServer;
import org.springframework.test.web.client.ResponseCreator;

import static org.hamcrest.Matchers.startsWith;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.springframework.http.MediaType.APPLICATION_JSON;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.queryParam;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.requestTo;
import static org.springframework.test.web.client.response.MockRestResponseCreators.withSuccess;

/**
 * 调用下游时在请求中带上链路参数
 */
class IpuRestTemplateTest {

    private final IpuRestTemplate restTemplate = new IpuRestTemplate();
    private final MockRestServiceServer server = MockRestServiceServer.bindTo(restTemplate).build();
    /**
     * Shared with the template through the thread-local; the template reads and updates its
     * position counter.
     */
    private final TraceMessage traceMessage = new TraceMessage();

    @BeforeEach
    void setUp() {
        traceMessage.setTraceId("t1");
        traceMessage.getPositionNum().set(3);
        LogMessageThreadLocal.logMessageThreadLocal.set(traceMessage);
    }

    // 下游返回 ipu 结构的结果
    private static ResponseCreator answer(int positionNum) {
        return withSuccess("{\"ipuResult\":5,\"ipuPositionNum\":" + positionNum + "}", APPLICATION_JSON);
    }

    @Test
    void appendsTraceParameters() {
        // Expectations are matched in order; the existing query n=1 stays first and the trace id
        // follows it.
        server.expect(requestTo(startsWith("http://x/a?n=1&ipuTraceId="))).andExpect(queryParam("ipuPositionNum", "4")).andRespond(answer(6));
        server.expect(requestTo(startsWith("http://x/b?ipuTraceId="))).andExpect(queryParam("ipuPositionNum", "14")).andRespond(answer(16));
        // The first request carries 4, one past the starting 3. After the reply, the counter must
        // read 13, and the second request then carries 14.
        assertEquals(5L, restTemplate.getForObject("http://x/a?n=1", Long.class));
        assertEquals(13, traceMessage.getPositionNum().get());
        // The uri variable is expanded before the trace parameters are added, so {p} becomes b in
        // the path.
        assertEquals(5L, restTemplate.getForObject("http://x/{p}", Long.class, "b"));
        server.verify();
    }

    @Test
    void plainCallWithoutTrace() {
        LogMessageThreadLocal.logMessageThreadLocal.remove();
        server.expect(requestTo("http://x/a")).andRespond(answer(6));
        // With no trace message, the ipu-shaped reply is not unwrapped, so both of its keys come
        // back in the map.
        assertEquals(2, restTemplate.getForObject("http://x/a", Map.class).size());
    }

    // 下游没有 ipu 结构的返回值时原样返回
    @Test
    void answerWithoutTrace() {
        // A reply lacking ipuResult is returned unchanged, and an empty body gives null; both
        // requests still carry the trace id.
        server.expect(requestTo(startsWith("http://x/a?ipuTraceId="))).andRespond(withSuccess("{\"n\":5}", APPLICATION_JSON));
        server.expect(requestTo(startsWith("http://x/a?ipuTraceId="))).andRespond(withSuccess());
        assertEquals(ImmutableMap.of("n", 5), restTemplate.getForObject("http://x/a", Map.class));
        assertNull(restTemplate.getForObject("http://x/a", Map.class, ImmutableMap.of()));
    }

    @Test
    void mapEntriesBeforeTraceParameters() {
        server.expect(requestTo(startsWith("http://x/a?m=0&n=1&ipuTraceId="))).andExpect(queryParam("ipuPositionNum", "4")).andRespond(answer(6));
        // The map entry n has no placeholder in the URL, so it is added to the query after m=0 and
        // before the trace parameters.
        assertEquals(5L, restTemplate.getForObject("http://x/a?m=0", Long.class, ImmutableMap.of("n", "1")));
        // In this case the counter ends at the reply's 6.
        assertEquals(6, traceMessage.getPositionNum().get());
    }
}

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
    private final TraceMessage traceMessage = new TraceMessage();

    @BeforeEach
    void setUp() {
        traceMessage.setTraceId("t1");
        traceMessage.getPositionNum().set(3);
        LogMessageThreadLocal.logMessageThreadLocal.set(traceMessage);
    }

    // 下游返回 ipu 结构的结果
    private static ResponseCreator answer(int positionNum) {
        return withSuccess("{\"ipuResult\":\"r\",\"ipuPositionNum\":" + positionNum + "}", APPLICATION_JSON);
    }

    @Test
    void appendsTraceParameters() {
        server.expect(requestTo(startsWith("http://x/a?n=1&ipuTraceId="))).andExpect(queryParam("ipuPositionNum", "4")).andRespond(answer(6));
        server.expect(requestTo(startsWith("http://x/b?ipuTraceId="))).andExpect(queryParam("ipuPositionNum", "14")).andRespond(answer(16));
        assertEquals("r", restTemplate.getForObject("http://x/a?n=1", String.class));
        assertEquals(13, traceMessage.getPositionNum().get());
        assertEquals("r", restTemplate.getForObject("http://x/b", String.class));
        server.verify();
    }

    @Test
    void plainCallWithoutTrace() {
        LogMessageThreadLocal.logMessageThreadLocal.remove();
        server.expect(requestTo("http://x/a")).andRespond(answer(6));
        assertEquals(2, restTemplate.getForObject("http://x/a", Map.class).size());
    }

    @Test
    void mapEntriesBeforeTraceParameters() {
        server.expect(requestTo(startsWith("http://x/a?n=1&ipuTraceId="))).andExpect(queryParam("ipuPositionNum", "4")).andRespond(answer(6));
        assertEquals("r", restTemplate.getForObject("http://x/a", String.class, ImmutableMap.of("n", "1")));
        assertEquals(6, traceMessage.getPositionNum().get());
    }
}

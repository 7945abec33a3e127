/*
 * Drives IpuTraceAspect.around directly with a mocked join point and a mock servlet request that
 * carries an encrypted upstream trace id and position 5. The test checks three things. The
 * captured entry log line must reuse that id and position. The returned map must keep the target's
 * result but carry a new position. The thread's trace message must be cleared afterwards.
 */
package com.ai.ipu.server.plumelog.aspect;

import com.ai.ipu.basic.cipher.DES;
import com.ai.ipu.basic.string.Base64;
import com.google.common.collect.ImmutableMap;
import com.plumelog.core.LogMessageThreadLocal;
import com.plumelog.core.TraceId;

import java.util.Map;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.Signature;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

import static com.ai.ipu.server.plumelog.util.IpuPlumelogConstance.*;
import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

/**
 * 接上游链路：沿用上游的 traceId 和位置
 */
@ExtendWith(OutputCaptureExtension.class)
class IpuTraceAspectTest {

    @Test
    void continuesUpstreamTrace(CapturedOutput output) throws Throwable {
        // Clears trace state that earlier tests on this thread may have left, so the aspect has to
        // take the id from the request.
        LogMessageThreadLocal.logMessageThreadLocal.remove();
        TraceId.logTraceID.remove();
        MockHttpServletRequest request = new MockHttpServletRequest();
        // The id is built in layers: DES_PREFIX plus the plaintext is encrypted with the default
        // key, the prefix is put in front of the ciphertext, and the whole string is
        // Base64-encoded.
        request.setParameter(IPU_TRACE_ID, Base64.encode(DES_PREFIX + DES.encryptString(DES_PREFIX + "upstream", null)));
        request.setParameter(IPU_POSITION_NUM, "5");
        RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(request));
        ProceedingJoinPoint joinPoint = mock(ProceedingJoinPoint.class);
        when(joinPoint.getSignature()).thenReturn(mock(Signature.class));
        when(joinPoint.proceed()).thenReturn(ImmutableMap.of(IPU_RESULT, "r", IPU_POSITION_NUM, 9));

        Map result = (Map) new IpuTraceAspect().around(joinPoint);

        assertThat(output.getOut()).contains("\"traceId\":\"upstream\"").contains("\"position\":\"<\",\"positionNum\":5");
        assertEquals("r", result.get(IPU_RESULT));
        // 6 is the upstream 5 plus one, not the 9 the target returned, so the aspect replaces the
        // target's position instead of passing it through.
        assertEquals(6, result.get(IPU_POSITION_NUM));
        assertNull(LogMessageThreadLocal.logMessageThreadLocal.get());
        // Resets the request so the mock does not leak into later tests on this thread.
        RequestContextHolder.resetRequestAttributes();
    }
}

/*
 * Wraps an intercepted web call in trace bookkeeping. It reads ipuTraceId and ipuPositionNum from
 * the current servlet request and builds or reuses the thread's TraceMessage. It then logs an
 * entry record, runs the target and logs an exit record. The thread-local message and trace id
 * held before the call are put back afterwards. The result is wrapped in a map with the final
 * position count, the shape IpuRestTemplate reads on the calling side.
 */
package com.ai.ipu.server.plumelog.aspect;

import com.ai.ipu.basic.cipher.DES;
import com.ai.ipu.basic.string.Base64;
import com.ai.ipu.server.plumelog.util.IpuPlumelogConstance;
import com.google.common.collect.Maps;
import com.plumelog.core.LogMessageThreadLocal;
import com.plumelog.core.TraceId;
import com.plumelog.core.TraceMessage;
import com.plumelog.core.util.GfJsonUtil;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.http.HttpServletRequest;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.ProceedingJoinPoint;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * cloud切面
 */
public class IpuCloudAspect {

    private static final Logger log = LoggerFactory.getLogger(IpuCloudAspect.class);

    /**
     * Must run inside a servlet request and receive a ProceedingJoinPoint, since both the request
     * lookup and the cast at proceed depend on them.
     */
    public Object aroundExecute(JoinPoint joinPoint) throws Throwable {
        ServletRequestAttributes sra = (ServletRequestAttributes) RequestContextHolder.getRequestAttributes();
        assert sra != null;
        HttpServletRequest request = sra.getRequest();

        String ipuTraceId = request.getParameter(IpuPlumelogConstance.IPU_TRACE_ID);
        String ipuPositionNum = request.getParameter(IpuPlumelogConstance.IPU_POSITION_NUM);

        TraceMessage traceMessage = LogMessageThreadLocal.logMessageThreadLocal.get();
        String traceId = TraceId.logTraceID.get();
        TraceMessage upperTraceMessage = traceMessage;//上一级的链路，方法结束后还原，不留给线程的下一个请求
        String upperTraceId = traceId;

        // A missing trace id alone is also enough to start a fresh message, whose counter starts
        // at 0.
        if (traceMessage == null || traceId == null) {//如果没有对链路进行初始化，新建一个对象
            traceMessage = new TraceMessage();
            traceMessage.getPositionNum().set(0);
        }

        // An incoming ipuTraceId takes priority over any id already on the thread; it is
        // Base64-decoded and then DES-decrypted.
        if (traceId == null && ipuTraceId == null) {//如果没有traceId和ipuTraceId，并且第一次访问则创建一个traceId
            TraceId.setSofa();
            traceId = TraceId.logTraceID.get();
        } else if (ipuTraceId != null) {//如果第一次访问，存在从上一级传递下来的ipuTraceId
            traceId = DES.decryptString(Base64.decode(ipuTraceId), null);
        }
        traceMessage.setTraceId(traceId);
        traceMessage.setMessageType(joinPoint.getSignature().toString());
        traceMessage.setPosition("<");
        // A caller's ipuPositionNum is adopted only while this message's counter is 0 or 1;
        // otherwise the counter just steps by one. For example, a fresh message given
        // ipuPositionNum=4 logs entry at 4 and, with no outbound calls in between, exit at 5.
        if (ipuPositionNum != null && traceMessage.getPositionNum().intValue() <= 1) {
            traceMessage.setPositionNum(new AtomicInteger(Integer.parseInt(ipuPositionNum)));
        } else {
            traceMessage.getPositionNum().incrementAndGet();
        }
        LogMessageThreadLocal.logMessageThreadLocal.set(traceMessage);
        log.info("TRACE:" + GfJsonUtil.toJSONString(traceMessage));
        Object proceed;
        try {
            proceed = ((ProceedingJoinPoint) joinPoint).proceed();
        } finally {
            // Restoring in finally keeps this request's trace from carrying over to later work on
            // a pooled thread, even when the target throws.
            LogMessageThreadLocal.logMessageThreadLocal.set(upperTraceMessage);
            TraceId.logTraceID.set(upperTraceId);
        }
        traceMessage.setMessageType(joinPoint.getSignature().toString());
        traceMessage.setPosition(">");
        traceMessage.getPositionNum().incrementAndGet();
        log.info("TRACE:" + GfJsonUtil.toJSONString(traceMessage));
        Map<String, Object> result = Maps.newHashMap();
        // A result that is already in ipu shape is unwrapped so results never nest, but the
        // position reported is this level's counter.
        if (proceed instanceof Map && ((Map) proceed).containsKey(IpuPlumelogConstance.IPU_POSITION_NUM) && ((Map) proceed).containsKey(IpuPlumelogConstance.IPU_RESULT)) {//处理下一级有ipu结构的返回值
            result.put(IpuPlumelogConstance.IPU_RESULT, ((Map) proceed).get(IpuPlumelogConstance.IPU_RESULT));
            result.put(IpuPlumelogConstance.IPU_POSITION_NUM, traceMessage.getPositionNum().intValue());
        } else {
            result.put(IpuPlumelogConstance.IPU_RESULT, proceed);
            result.put(IpuPlumelogConstance.IPU_POSITION_NUM, traceMessage.getPositionNum().intValue());
        }
        return result;
    }

}

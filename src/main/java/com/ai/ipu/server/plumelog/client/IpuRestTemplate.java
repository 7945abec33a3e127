/*
 * Extends RestTemplate so that GET calls made inside a traced request carry the current trace on
 * to the next service. Each overload encrypts the thread's trace id, bumps the shared position
 * counter and appends both as query parameters. It then fetches the body as a Map and moves the
 * counter to the position the callee reports back. A callee answering in ipu shape has its
 * ipuResult converted to the requested type; any other body is converted whole.
 */
package com.ai.ipu.server.plumelog.client;

import com.ai.ipu.basic.cipher.DES;
import com.ai.ipu.basic.string.Base64;
import com.ai.ipu.server.plumelog.util.IpuPlumelogConstance;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.plumelog.core.LogMessageThreadLocal;
import com.plumelog.core.TraceMessage;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.converter.json.Jackson2ObjectMapperBuilder;
import org.springframework.lang.Nullable;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

public class IpuRestTemplate extends RestTemplate {

    private static final Logger log = LoggerFactory.getLogger(IpuRestTemplate.class);
    private static final ObjectMapper objectMapper = Jackson2ObjectMapperBuilder.json().build();//把ipuResult转成调用方要的类型

    @Override
    @Nullable
    public <T> T getForObject(String url, Class<T> responseType, Object... uriVariables) throws RestClientException {
        TraceMessage traceMessage = LogMessageThreadLocal.logMessageThreadLocal.get();
        // With no trace on this thread, no parameters are added and the counter is left untouched.
        if (traceMessage == null) {//如果是空的，记录日志然后返回
            log.error("没有TraceMessage，无法记录数据链路！");
            return super.getForObject(url, responseType, uriVariables);
        }
        String ipuTraceId = null;
        try {
            // The id sent is Base64 of the prefix plus the DES-encrypted prefixed trace id; if
            // encoding fails the value stays null.
            ipuTraceId = Base64.encode(IpuPlumelogConstance.DES_PREFIX + DES.encryptString(IpuPlumelogConstance.DES_PREFIX + traceMessage.getTraceId(), null));
        } catch (UnsupportedEncodingException ignored) {
        }
        int ipuPositionNum = traceMessage.getPositionNum().incrementAndGet();//为发送的前的关键步骤记录ipuPositionNum
        // Whatever it was before, the counter now reads exactly 11. For example, if it was 3,
        // ipuPositionNum is 4 and 11 - 4 is added.
        traceMessage.getPositionNum().addAndGet(11 - ipuPositionNum);//为了能让请求外部服务的步骤正确记录，重新制定位置
        StringBuffer params = new StringBuffer();
        params.append(IpuPlumelogConstance.IPU_TRACE_ID).append(IpuPlumelogConstance.IPU_EQUALS).append(ipuTraceId);
        params.append(IpuPlumelogConstance.IPU_URL_PARAM_JOIN).append(IpuPlumelogConstance.IPU_POSITION_NUM).append(IpuPlumelogConstance.IPU_EQUALS).append(ipuPositionNum);

        log.debug("加密traceId:" + ipuTraceId);
        log.debug("positionNum:" + ipuPositionNum);
        // A URL that already holds '?' gets '&' before the trace parameters, otherwise it gets
        // '?'; the body is read as a Map so the ipu keys can be inspected.
        Map obj = super.getForObject(url + (url.indexOf(IpuPlumelogConstance.IPU_URL_PARAM_BEGIN) >= 0 ? (IpuPlumelogConstance.IPU_URL_PARAM_JOIN + params.toString()) :
                (IpuPlumelogConstance.IPU_URL_PARAM_BEGIN + params.toString())), Map.class, uriVariables);
        if (obj == null || !obj.containsKey(IpuPlumelogConstance.IPU_POSITION_NUM)) {//下一级没有ipu结构的返回值，原样返回
            return objectMapper.convertValue(obj, responseType);
        }
        int returnPositionNum = (int) obj.get(IpuPlumelogConstance.IPU_POSITION_NUM);//从返回的结果中拿到最新的positionNum
        // The counter moves by the callee's steps: with 11 held, 4 sent and 5 returned, it ends at
        // 12.
        traceMessage.getPositionNum().addAndGet(returnPositionNum - ipuPositionNum);
        return objectMapper.convertValue(obj.get(IpuPlumelogConstance.IPU_RESULT), responseType);
    }

    /**
     * Same flow as the varargs overload, except that every uriVariables entry is also written into
     * the query string and the counter is not reset to 11.
     */
    @Override
    @Nullable
    public <T> T getForObject(String url, Class<T> responseType, Map<String, ?> uriVariables) throws RestClientException {
        TraceMessage traceMessage = LogMessageThreadLocal.logMessageThreadLocal.get();
        if (traceMessage == null) {//如果是空的，记录日志然后返回
            log.error("没有TraceMessage，无法记录数据链路！");
            return super.getForObject(url, responseType, uriVariables);
        }
        String ipuTraceId = null;
        try {
            ipuTraceId = Base64.encode(IpuPlumelogConstance.DES_PREFIX + DES.encryptString(IpuPlumelogConstance.DES_PREFIX + traceMessage.getTraceId(), null));
        } catch (UnsupportedEncodingException ignored) {
        }
        int ipuPositionNum = traceMessage.getPositionNum().incrementAndGet();//１为发送的前的关键步骤记录ipuPositionNum
        StringBuffer params = new StringBuffer();
        // Entries are joined as key=value with '&' in the map's iteration order, and the trace
        // parameters follow them.
        uriVariables.forEach((key, value) -> {
            if (params.length() == 0) {
                params.append(key).append(IpuPlumelogConstance.IPU_EQUALS).append(value);
            } else {
                params.append(IpuPlumelogConstance.IPU_URL_PARAM_JOIN).append(key).append(IpuPlumelogConstance.IPU_EQUALS).append(value);
            }
        });
        if (params.length() == 0) {
            params.append(IpuPlumelogConstance.IPU_TRACE_ID).append(IpuPlumelogConstance.IPU_EQUALS).append(ipuTraceId);
        } else {
            params.append(IpuPlumelogConstance.IPU_URL_PARAM_JOIN).append(IpuPlumelogConstance.IPU_TRACE_ID).append(IpuPlumelogConstance.IPU_EQUALS).append(ipuTraceId);
        }
        params.append(IpuPlumelogConstance.IPU_URL_PARAM_JOIN).append(IpuPlumelogConstance.IPU_POSITION_NUM).append(IpuPlumelogConstance.IPU_EQUALS).append(ipuPositionNum);

        log.debug("加密traceId:" + ipuTraceId);
        log.debug("positionNum:" + ipuPositionNum);
        // uriVariables are also passed on, so any placeholders in the URL are still expanded.
        Map obj = super.getForObject(url + (url.indexOf(IpuPlumelogConstance.IPU_URL_PARAM_BEGIN) >= 0 ? IpuPlumelogConstance.IPU_URL_PARAM_JOIN : IpuPlumelogConstance.IPU_URL_PARAM_BEGIN) + params.toString(), Map.class, uriVariables);
        if (obj == null || !obj.containsKey(IpuPlumelogConstance.IPU_POSITION_NUM)) {//下一级没有ipu结构的返回值，原样返回
            return objectMapper.convertValue(obj, responseType);
        }
        int returnPositionNum = (int) obj.get(IpuPlumelogConstance.IPU_POSITION_NUM);//２从返回的结果中拿到最新的positionNum
        // The net effect is that the counter equals the returned value. For example, 3 becomes 4
        // when sent and 5 once the callee reports 5.
        traceMessage.getPositionNum().addAndGet(returnPositionNum - ipuPositionNum);//３加上前后步骤的步数累计和

        return objectMapper.convertValue(obj.get(IpuPlumelogConstance.IPU_RESULT), responseType);
    }
}

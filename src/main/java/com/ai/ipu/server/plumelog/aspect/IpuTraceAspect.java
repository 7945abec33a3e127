/*
 * Spring aspect that sends each method annotated with IpuTrace through the inherited trace
 * wrapper; it is only registered when no other IpuCloudAspect bean, ignoring its own type, is
 * present.
 */
package com.ai.ipu.server.plumelog.aspect;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.stereotype.Component;

/**
 * IpuTrace切面
 */
@Aspect
@Component
@ConditionalOnMissingBean(value = IpuCloudAspect.class, ignored = IpuTraceAspect.class)
public class IpuTraceAspect extends IpuCloudAspect {

    @Around("@annotation(com.ai.ipu.server.plumelog.annotation.IpuTrace)")
    public Object around(JoinPoint joinPoint) throws Throwable {
        return aroundExecute(joinPoint);
    }
}

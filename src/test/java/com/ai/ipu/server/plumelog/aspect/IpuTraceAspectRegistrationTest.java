/*
 * Checks, with a web context runner that loads AOP auto-configuration and IpuTraceAspect as
 * auto-configurations, that the IpuTraceAspect bean is present by default and is left out once the
 * context already holds an IpuCloudAspect bean.
 */
package com.ai.ipu.server.plumelog.aspect;

import org.junit.jupiter.api.Test;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.autoconfigure.aop.AopAutoConfiguration;
import org.springframework.boot.test.context.runner.WebApplicationContextRunner;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * 自动配置：应用自己定义 IpuCloudAspect 时不注册 IpuTraceAspect
 */
class IpuTraceAspectRegistrationTest {

    /**
     * Each run starts a fresh context. withBean returns a new runner, so the first run in the test
     * sees no IpuCloudAspect.
     */
    private final WebApplicationContextRunner runner = new WebApplicationContextRunner()
            .withConfiguration(AutoConfigurations.of(AopAutoConfiguration.class, IpuTraceAspect.class));

    @Test
    void registeredUnlessApplicationHasOwnAspect() {
        runner.run(context -> assertThat(context).hasSingleBean(IpuTraceAspect.class));
        runner.withBean(IpuCloudAspect.class).run(context -> assertThat(context)
                .hasSingleBean(IpuCloudAspect.class).doesNotHaveBean(IpuTraceAspect.class));
    }
}

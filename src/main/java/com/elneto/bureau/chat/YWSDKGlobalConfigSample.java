/*
 * Supplies the IM SDK's global configuration without overriding anything, so every setting keeps
 * the SDK default.
 */
package com.elneto.bureau.chat;

import com.alibaba.mobileim.aop.Pointcut;
import com.alibaba.mobileim.aop.custom.YWSDKGlobalConfig;

/**
 * IM 全局配置（使用默认值）
 */
public class YWSDKGlobalConfigSample extends YWSDKGlobalConfig {

    public YWSDKGlobalConfigSample(Pointcut pointcut) {
        super(pointcut);
    }
}

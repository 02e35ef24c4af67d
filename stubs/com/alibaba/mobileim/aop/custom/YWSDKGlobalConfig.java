// Stand-in for the IM SDK: base of the global settings advice (this stand-in reads no setting).
package com.alibaba.mobileim.aop.custom;

import com.alibaba.mobileim.aop.Pointcut;

public class YWSDKGlobalConfig {

    public YWSDKGlobalConfig(Pointcut pointcut) {
    }
}

// Stand-in for the IM SDK: the points where the app binds its advice classes.
package com.alibaba.mobileim.aop;

public enum PointCutEnum implements Pointcut {
    /** custom.IMChattingPageUI: the chat screen. */
    CHATTING_FRAGMENT_UI_POINTCUT,
    /** custom.IMNotification: new-message notifications. */
    NOTIFICATION_POINTCUT,
    /** custom.YWSDKGlobalConfig: global settings. */
    YWSDK_GLOBAL_CONFIG_POINTCUT
}

// Stand-in for the IM SDK: the point an advice class is bound to; handed to the advice's constructor.
package com.alibaba.mobileim.aop;

public interface Pointcut {
}

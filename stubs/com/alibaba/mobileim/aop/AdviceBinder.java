// Stand-in for the IM SDK: keeps the advice class bound to each point and creates it when used.
package com.alibaba.mobileim.aop;

import java.util.EnumMap;
import java.util.Map;

public class AdviceBinder {

    private static final Map<PointCutEnum, Class<?>> sAdvices = new EnumMap<>(PointCutEnum.class);

    public static synchronized void bindAdvice(PointCutEnum pointCut, Class<?> advice) {
        sAdvices.put(pointCut, advice);
    }

    /**
     * A new instance of the class bound to pointCut, made with its (Pointcut) constructor;
     * null when none is bound or it is not a type.
     */
    public static synchronized <T> T newAdvice(PointCutEnum pointCut, Class<T> type) {
        Class<?> advice = sAdvices.get(pointCut);
        if (advice == null || !type.isAssignableFrom(advice)) {
            return null;
        }
        try {
            return type.cast(advice.getConstructor(Pointcut.class).newInstance(pointCut));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create " + advice.getName(), e);
        }
    }
}

package com.taldarix.xl.bean.event;

/**
 * Posted on EventBus when a payment has succeeded; the recharge screen closes on it.
 */
public class EventPaySuccess {
}

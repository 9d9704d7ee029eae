package com.misanix.util.suvi;

// Just a tag interface marking an object that sends events within
// the framework.
public interface EventSender {
}

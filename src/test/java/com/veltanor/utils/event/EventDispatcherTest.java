/*
 * Checks that EventDispatcher delivers each dispatched event to every observer still registered,
 * newest registration first, and that an unregistered observer gets nothing. The expected list
 * interleaves per event, so every observer sees one event before the next is sent.
 */
package com.veltanor.utils.event;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class EventDispatcherTest {

    @Test
    public void everyRegisteredObserverGetsEachEventLastRegisteredFirst() {
        final List<String> seen = new ArrayList<String>();
        EventDispatcher dispatcher = new EventDispatcher();
        Observer first = event -> seen.add("first:" + event);
        Observer second = event -> seen.add("second:" + event);
        Observer gone = event -> seen.add("gone:" + event);
        dispatcher.register(first);
        dispatcher.register(gone);
        dispatcher.register(second);
        dispatcher.unregister(gone);
        dispatcher.dispatch("a");
        dispatcher.dispatch("b");
        assertEquals(Arrays.asList("second:a", "first:a", "second:b", "first:b"), seen);
    }
}

/*
 * Checks that EventHandler runs its handlers in the order they were added, and that a handler
 * which removes itself during execute does not run again.
 */
package com.alrano.event;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class EventHandlerTest {

    @Test
    public void handlersRunInOrderOnceEachAndMayRemoveThemselvesDuringExecute() {
        EventHandler<String> event = new EventHandler<>();
        List<String> calls = new ArrayList<>();
        EventHandler.Action<String> first = new EventHandler.Action<String>() {
            @Override
            public void execute(Object sender, String arg) {
                calls.add("first:" + arg);
                event.remove(this);
            }
        };
        event.add(first);
        event.add((sender, arg) -> calls.add("second:" + arg));
        // first is added twice, yet the first execute records first:a only once.
        event.add(first);

        event.execute(this, "a");
        event.execute(this, "b");
        // After first removes itself during "a", execute with "b" reaches only the lambda.
        assertEquals(List.of("first:a", "second:a", "second:b"), calls);
    }
}

/*
 * Checks the two stages an operation list goes through on the event bus. First,
 * runActionInterceptors hands the operations to subscribers of the action type, and one that
 * throws vetoes the run; the exception reaches the caller unchanged. Then publishEvents delivers
 * the same operations to subscribers of their operation type.
 */
package com.torrotro.xlrelease.events;

import com.torrotro.deployit.event.EventBusHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import nl.javadude.t2bus.Subscribe;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

public class XLReleaseEventBusTest {

    static class Interceptor {
        final List<Object> published = new ArrayList<>();

        @Subscribe
        public void before(XLReleaseOperations.Action action) {
            throw new IllegalArgumentException("vetoed");
        }

        @Subscribe
        public void after(VariableCreateOperation operation) {
            published.add(operation);
        }
    }

    @Test
    public void operationsGoToInterceptorsThatMayVetoThenArePublished() {
        XLReleaseEventBus bus = new XLReleaseEventBus(new EventBusHolder());
        Interceptor interceptor = new Interceptor();
        bus.register(interceptor);
        List<XLReleaseOperation> operations = Collections.singletonList(new GlobalVariableCreateOperation(null, "Task1"));
        try {
            XLReleaseOperations.runActionInterceptors(operations, bus);
            fail();
        } catch (IllegalArgumentException e) {
            assertEquals("vetoed", e.getMessage());
        }
        XLReleaseOperations.publishEvents(operations, bus);
        // The global-variable create operation reaches the subscriber declared for
        // VariableCreateOperation, even after the veto, because publishing is a separate call.
        assertEquals(operations, interceptor.published);
    }
}

package com.torrotro.xlrelease.events;

import com.torrotro.deployit.event.EventBusHolder;
import com.torrotro.xlrelease.domain.StartWelcomeReleaseEvent;
import com.torrotro.xlrelease.domain.events.XLReleaseEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import nl.javadude.t2bus.AllowConcurrentEvents;
import nl.javadude.t2bus.Subscribe;

import org.junit.Test;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

public class XLReleaseEventBusTest {

    static class Listener {
        final List<String> calls = new ArrayList<>();

        @Subscribe
        public void welcome(StartWelcomeReleaseEvent event) {
            calls.add(event.getUsername());
        }

        @Subscribe
        @AllowConcurrentEvents
        public void any(XLReleaseEvent event) {
            calls.add("any");
        }

        @Subscribe
        public void other(String event) {
            calls.add("other");
        }
    }

    static class Failing {
        @Subscribe
        public void welcome(StartWelcomeReleaseEvent event) {
            throw new IllegalStateException("refused");
        }
    }

    @Test
    public void publishReachesSubscribersOfTheEventClassAndItsSupertypesUntilDeregistered() {
        XLReleaseEventBus bus = new XLReleaseEventBus(new EventBusHolder());
        Listener listener = new Listener();
        bus.register(listener);
        bus.publish(new StartWelcomeReleaseEvent("alice"));
        listener.calls.sort(null);
        assertEquals(asList("alice", "any"), listener.calls);
        bus.deregister(listener);
        bus.publish(new StartWelcomeReleaseEvent("bob"));
        assertEquals(2, listener.calls.size());
    }

    @Test
    public void failingSubscriberIsLoggedOnPublishAndRethrownOnPublishAndFailOnError() {
        XLReleaseEventBus bus = new XLReleaseEventBus(new EventBusHolder());
        Listener listener = new Listener();
        bus.register(new Failing());
        bus.register(listener);
        bus.publish(new StartWelcomeReleaseEvent("alice"));
        assertEquals(2, listener.calls.size());
        try {
            bus.publishAndFailOnError(new StartWelcomeReleaseEvent("bob"));
            fail();
        } catch (IllegalStateException e) {
            assertEquals("refused", e.getMessage());
        }
        assertEquals(2, listener.calls.size());
    }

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
        assertEquals(operations, interceptor.published);
    }
}

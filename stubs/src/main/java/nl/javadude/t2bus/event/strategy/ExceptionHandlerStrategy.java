// Replacement for the t2bus exception handling contract (the library is not available): decides what
// happens when a subscriber throws while an event is dispatched.
package nl.javadude.t2bus.event.strategy;

public interface ExceptionHandlerStrategy {

    void handle(Object event, Object listener, Throwable cause);
}

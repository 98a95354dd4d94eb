// Replacement for the t2bus strategy (the library is not available) that hands a subscriber's failure
// to the publisher: runtime exceptions and errors are rethrown as they are, checked exceptions wrapped
// in a RuntimeException. Dispatch stops at the first failing subscriber.
package nl.javadude.t2bus.event.strategy;

public class ThrowingRuntimeExceptionHandlerStrategy implements ExceptionHandlerStrategy {

    @Override
    public void handle(Object event, Object listener, Throwable cause) {
        if (cause instanceof RuntimeException) {
            throw (RuntimeException) cause;
        }
        if (cause instanceof Error) {
            throw (Error) cause;
        }
        throw new RuntimeException(cause);
    }
}

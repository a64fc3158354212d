package unnamed;

/** Where MainActivity sends events to the UI layer, once it listens. */
public interface EventEmitter {
    void success(Object event);
}

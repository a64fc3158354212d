package unnamed;

/** How MainActivity answers one call of the UI layer. */
public interface MethodResult {
    void success(Object result);

    void error(String code, String message);

    void notImplemented();
}

package stubserver;

final class Comments {
    static void register(StubServer s) { }
}

package expo.modules.callexperience;

public final class R {
    private R() {}
}

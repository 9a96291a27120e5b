package lorriza.render;

public final class R {

    private R() {}
}

package co.melvetro.gdl90;

public final class R {
	private R() {}
}

package co.melvetro.griddeddataformat;

public final class R {

    private R() {
        // non-instantiatable static class
    }

  
}

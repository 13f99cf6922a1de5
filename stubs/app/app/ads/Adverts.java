package app.ads;

/**
 * Stand-in for the advert network, which is not part of this project: it always has an advert
 * ready, and showing one completes at once.
 */
public class Adverts {
    public boolean isReady() {
        return true;
    }

    public void show(Runnable onComplete) {
        onComplete.run();
    }
}

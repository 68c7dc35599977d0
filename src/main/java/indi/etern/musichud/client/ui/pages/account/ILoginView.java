package indi.etern.musichud.client.ui.pages.account;

/** A way to sign in to the music account, as one page of the login screen. */
public interface ILoginView {
    /** Starts over: a fresh code to scan, or empty fields. */
    void reset();

    /** Shows why signing in failed. */
    void errorText(String text);
}

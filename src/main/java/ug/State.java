/*
 * Maps the platform's enter and exit to onEnter and onExit, whose empty defaults let a subclass
 * override only the one it needs.
 */
package ug;

/**
 * A state whose enter and exit run {@link #onEnter()} and {@link #onExit()}.
 */
public class State extends util.State {
    @Override
    public void enter() {
        onEnter();
    }

    @Override
    public void exit() {
        onExit();
    }

    public void onEnter() {
    }

    public void onExit() {
    }
}

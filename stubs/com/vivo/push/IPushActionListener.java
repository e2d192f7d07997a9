/* Stand-in for vivo Push's IPushActionListener, which no registry serves. */
package com.vivo.push;

public interface IPushActionListener {
    void onStateChanged(int state);
}

package com.prilador.sdk.action;

/**
 * Handed in by the SDK's caller through VideoAdManager.setAdCallback and handed back by
 * getAdCallback; the SDK calls nothing on it.
 */
public interface Action {
}

/*
 * Callback that receives a whole list of URL strings at once.
 */
package com.prilador.sdk;

import java.util.ArrayList;

public abstract interface UrlListListener
{
  public abstract void onUrlsReceived(ArrayList<String> urlList);
}

/*
 * An empty subclass of RNWidgetProvider, so every widget behavior is inherited unchanged.
 */
package com.telveza.lotzapppersonalapp.widget;

import com.reactnativeandroidwidget.RNWidgetProvider;

public class LotzappWidget extends RNWidgetProvider {
}

package com.jalneren.equalizer.appwidget;

/**
 * The small home-screen widget: bars only, no power button.
 */
public class WidgetSmall extends Widget {
}

// Stand-in for React Native's ViewManager: the project creates none, so it has no members.
package com.facebook.react.uimanager;

public abstract class ViewManager<T, C> {
}

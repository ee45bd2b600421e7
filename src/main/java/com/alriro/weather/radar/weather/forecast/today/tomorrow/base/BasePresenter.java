/*
 * Holds one view between attachView and detachView; getView returns null before attaching or after
 * detaching.
 */
package com.alriro.weather.radar.weather.forecast.today.tomorrow.base;

public abstract class BasePresenter<V extends BaseView> {
    private V view;

    public void attachView(V view) {
        this.view = view;
    }

    public void detachView() {
        this.view = null;
    }

    public V getView() {
        return view;
    }
}

package com.cyvotor.igo.javaclient.view;

import android.graphics.PointF;
import android.view.KeyEvent;
import android.view.View;

/**
 * What the activity, the status thread and the engine use of a map view.
 */
public interface IMapView {
	View asView();

	void onPaintCallback(int currentWidth, int currentHeight, int left, int top, int right, int bottom);

	boolean OpenGL_CreateBuffers();

	boolean OpenGL_PrepareBuffers();

	void OpenGL_SwapBuffers(int currentWidth, int currentHeight);

	void onPause();

	void onResume();

	boolean superonKeyUp(int keyCode, KeyEvent event);

	boolean superonKeyDown(int keyCode, KeyEvent event);

	PointF mapMousePoints(float x, float y);

	int get_Width();

	int get_Height();
}

package com.lorrenor.adungeonhorrordeedpilot;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;

import com.lorrenor.adungeonhorrordeedpilot.entities.Party;
import com.lorrenor.adungeonhorrordeedpilot.entities.PlayerCharacter;
import com.lorrenor.adungeonhorrordeedpilot.entities.PlayerCharacterType;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Plays the device's part for the game under Robolectric: it launches MainActivity, lays MainView
 * out at a phone's size, hands it a holder whose canvas draws into a bitmap (the screen), creates
 * the surface and delivers taps.
 */
class GameHost implements SurfaceHolder {

	static final int WIDTH = 1080;
	static final int HEIGHT = 1920;

	final Bitmap screen = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
	private final ReentrantLock drawing = new ReentrantLock();

	private static final String[] MANAGERS = {null, "startScreenManager", "playerManager",
			"worldTravelManager", "combatManager", "treasureManager", "templeManager"};

	static final int UP = MainView.TOP, DOWN = MainView.BOTTOM, LEFT = MainView.CENTER_LEFT, RIGHT = MainView.CENTER_RIGHT;

	MainActivity activity;
	MainView view;

	/**
	 * Launches the game up to its start screen; the game's own pulse then runs.
	 */
	GameHost start() {
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		view = MainView.instance;
		view.measure(View.MeasureSpec.makeMeasureSpec(WIDTH, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(HEIGHT, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, WIDTH, HEIGHT);
		view.surfaceHolder = this;
		view.surfaceCreated(this);
		return this;
	}

	Party party() {
		return (Party) field(view, "party");
	}

	PlayerCharacter hero(PlayerCharacterType type) {
		return party().getPlayerCharacter(type);
	}

	GameMap map() {
		return (GameMap) field(view, "currentMap");
	}

	void tap(int x, int y) {
		MotionEvent event = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}

	/**
	 * Taps the centre of one of the nine buttons, numbered as MainView.TOP_LEFT .. BOTTOM_RIGHT.
	 */
	void button(int index) {
		Rect rect = ((Rect[]) field(view, "buttonRects"))[index];
		tap(rect.centerX(), rect.centerY());
	}

	/**
	 * The town crier that is showing, of the view or of one of its managers; null when none is.
	 */
	TownCrier crier() {
		for (String manager : MANAGERS) {
			Object owner = manager == null ? view : field(view, manager);
			TownCrier crier = (TownCrier) field(owner, "townCrier");
			if (crier != null && crier.isActive()) {
				return crier;
			}
		}
		return null;
	}

	String crierText() {
		return (String) field(crier(), "proclamation");
	}

	/**
	 * Answers the town crier that is showing.
	 */
	void crier(boolean aye) {
		Rect rect = (Rect) field(crier(), aye ? "ayeButtonRect" : "nayButtonRect");
		tap(rect.centerX(), rect.centerY());
	}

	/**
	 * Ends the game's pulse, so that a test moves time on itself with frame().
	 */
	GameHost stopPulse() {
		view.surfaceDestroyed(this);
		return this;
	}

	/**
	 * Moves the clock on a tenth of a second, as one beat of the pulse at the game's frame rate.
	 */
	void frame() {
		ShadowSystemClock.advanceBy(Duration.ofMillis(100));
		view.updatePhysics(100);
		view.render();
	}

	/**
	 * Presses the buttons in turn, a frame after each.
	 */
	void press(int... buttons) {
		for (int button : buttons) {
			button(button);
			frame();
		}
	}

	/**
	 * Rolls the three heroes, accepting each, onto the starter map.
	 */
	GameHost newGame() {
		press(MainView.TOP_LEFT, MainView.CENTER, MainView.CENTER, MainView.CENTER);
		return this;
	}

	/**
	 * One of the view's fields, such as a manager.
	 */
	@SuppressWarnings("unchecked")
	<T> T get(String name) {
		return (T) field(view, name);
	}

	/**
	 * Runs an action that is to end the process, and tells whether it asked to.
	 */
	@SuppressWarnings("removal")
	static boolean exits(Runnable action) {
		SecurityManager before = System.getSecurityManager();
		boolean[] exited = {false};
		System.setSecurityManager(new SecurityManager() {
			@Override public void checkPermission(java.security.Permission permission) { }
			@Override public void checkExit(int status) {
				exited[0] = true;
				throw new SecurityException("exit " + status);
			}
		});
		try {
			action.run();
		} catch (SecurityException e) {
			// the exit was stopped here
		} finally {
			System.setSecurityManager(before);
		}
		return exited[0];
	}

	void savePng(String path) throws IOException {
		drawing.lock();
		try (FileOutputStream out = new FileOutputStream(path)) {
			screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		} finally {
			drawing.unlock();
		}
	}

	static Object field(Object owner, String name) {
		try {
			Field field = owner.getClass().getDeclaredField(name);
			field.setAccessible(true);
			return field.get(owner);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override public Canvas lockCanvas() {
		return lockCanvas(null);
	}

	@Override public Canvas lockCanvas(Rect dirty) {
		drawing.lock();
		return new Canvas(screen);
	}

	@Override public void unlockCanvasAndPost(Canvas canvas) {
		drawing.unlock();
	}

	@Override public Rect getSurfaceFrame() {
		return new Rect(0, 0, WIDTH, HEIGHT);
	}

	@Override public void addCallback(Callback callback) { }
	@Override public void removeCallback(Callback callback) { }
	@Override public boolean isCreating() { return false; }
	@Override public void setType(int type) { }
	@Override public void setFixedSize(int width, int height) { }
	@Override public void setSizeFromLayout() { }
	@Override public void setFormat(int format) { }
	@Override public void setKeepScreenOn(boolean screenOn) { }
	@Override public Surface getSurface() { return null; }
}

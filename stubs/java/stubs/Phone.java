/*
 * Stand-in for the phone around the app, which Robolectric runs: it does what the phone's system does
 * around it. It starts the launcher activity, starts each activity the app starts and hands a finished
 * one's result to the one that asked for it, starts, restarts and stops services, turns the radio on when
 * asked, takes an install request as the system installer would, and keeps the main looper running. It
 * takes commands (see execute) and prints what changes: the activity, dialogs, toasts, printer lines.
 * As a JUnit rule it starts the app before a test and stops its services after it.
 */
package stubs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import static org.robolectric.Shadows.shadowOf;

public class Phone extends ExternalResource {
	public final StringBuilder log = new StringBuilder();
	final PrintStream out = Boolean.getBoolean("phone.console")
			? new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8) : System.out;
	Application app;
	public final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
	final Map<Activity, Object[]> callers = new HashMap<>();
	public final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<>();
	final Set<Dialog> dialogs = new LinkedHashSet<>();
	final Set<Dialog> seen = new HashSet<>();
	Activity shown;
	int toasts;
	int startId;
	public boolean closed;

	@Override
	protected void before() throws Exception {
		app = RuntimeEnvironment.getApplication();
		dalvik.system.CloseGuard.setEnabled(false);
		Radio.load(new File("stubs/devices.txt"));
		Packages.install(app, "target/phone/app.p12");
		Printer.paper.clear();
		launch();
	}

	/** Starts the launcher activity, as the launcher does. */
	public void launch() {
		startActivity(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()), null, -1);
		pump();
	}

	@Override
	protected void after() {
		for (ServiceController<? extends Service> service : services.values()) {
			service.destroy();
		}
		services.clear();
		awaitTimers();
	}

	/** A stopped service's timer ends once its running task has ended, as with the process it ran in. */
	void awaitTimers() {
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.getName().startsWith("Timer-")) {
				try {
					thread.join(20000);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
		}
	}

	/** One command: type <view id> <text>, tap <view id>, row <list view id> <n>, dialog yes|no, back,
	 * wait <seconds>, screen, shot <file.png>, kill, launch. */
	public void execute(String command) throws Exception {
		String[] w = command.trim().split("\\s+", 3);
		switch (w[0]) {
			case "type":
				((EditText) view(w[1])).setText(w.length > 2 ? w[2] : "");
				break;
			case "tap":
				view(w[1]).performClick();
				break;
			case "row":
				ListView list = (ListView) view(w[1]);
				int n = Integer.parseInt(w[2]);
				list.performItemClick(list.getChildAt(n), n, list.getItemIdAtPosition(n));
				break;
			case "dialog":
				int which = w[1].equals("yes") ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE;
				for (Dialog dialog : dialogs) {
					if (dialog instanceof AlertDialog && ((AlertDialog) dialog).getButton(which).getVisibility() == View.VISIBLE) {
						((AlertDialog) dialog).getButton(which).performClick();
					}
				}
				break;
			case "back":
				top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
				top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
				break;
			case "wait":
				long end = System.currentTimeMillis() + (long) (Double.parseDouble(w[1]) * 1000);
				while (System.currentTimeMillis() < end) {
					pump();
					Thread.sleep(50);
				}
				break;
			case "screen":
				say(screen());
				break;
			case "shot":
				shot(new File(w[1]));
				break;
			case "kill":
				kill();
				break;
			case "launch":
				launch();
				break;
			default:
				say("commands: type <id> <text>, tap <id>, row <list id> <n>, dialog yes|no, back, wait <s>, screen, shot <file>, kill, launch, quit");
		}
		pump();
	}

	/** Pumps until the log holds the text, for at most ten seconds. */
	public boolean await(String text) throws InterruptedException {
		for (int i = 0; i < 200 && log.indexOf(text) < 0; i++) {
			pump();
			Thread.sleep(50);
		}
		return log.indexOf(text) >= 0;
	}

	public Activity top() {
		return activities.isEmpty() ? null : activities.get(activities.size() - 1).get();
	}

	public View view(String id) {
		return top().findViewById(app.getResources().getIdentifier(id, "id", app.getPackageName()));
	}

	/** Runs what is due on the main looper, then what the system does in turn, and reports changes. */
	public void pump() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
			ShadowActivity.IntentForResult request = shadowOf(app).peekNextStartedActivityForResult();
			int code = -1;
			if (request != null && request.intent == intent) {
				shadowOf(app).getNextStartedActivityForResult();
				code = request.requestCode;
			}
			startActivity(intent, top(), code);
		}
		while ((intent = shadowOf(app).getNextStoppedService()) != null) {
			ServiceController<? extends Service> service = services.remove(intent.getComponent().getClassName());
			if (service != null) {
				service.destroy();
			}
		}
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			startService(intent.getComponent().getClassName(), intent);
		}
		for (int i = activities.size() - 1; i >= 0; i--) {
			if (i < activities.size() && activities.get(i).get().isFinishing()) {
				finish(activities.get(i));
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
		report();
	}

	void startActivity(Intent intent, Activity caller, int code) {
		// Unlike Android, which asks the user, this turns the adapter on at once and reports
		// RESULT_OK to the caller, so a refusal never happens.
		if (BluetoothAdapter.ACTION_REQUEST_ENABLE.equals(intent.getAction())) {
			BluetoothAdapter.getDefaultAdapter().enable();
			shadowOf(caller).callOnActivityResult(code, Activity.RESULT_OK, null);
		} else if (Intent.ACTION_VIEW.equals(intent.getAction())) {
			PackageInfo info = app.getPackageManager().getPackageArchiveInfo(intent.getData().getPath(), 0);
			say("installer: " + intent.getData().getPath() + " (" + info.packageName + " " + info.versionName + ")");
		} else {
			ActivityController<? extends Activity> controller;
			try {
				controller = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
						.asSubclass(Activity.class), intent);
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
			if (code >= 0) {
				callers.put(controller.get(), new Object[] {caller, code});
			}
			activities.add(controller);
			controller.setup();
		}
	}

	void finish(ActivityController<? extends Activity> controller) {
		Activity activity = controller.get();
		activities.remove(controller);
		controller.pause().stop().destroy();
		Object[] caller = callers.remove(activity);
		if (caller != null) {
			shadowOf((Activity) caller[0]).callOnActivityResult((Integer) caller[1],
					shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
		}
	}

	void startService(String name, Intent intent) {
		ServiceController<? extends Service> service = services.get(name);
		if (service == null) {
			try {
				service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
			services.put(name, service);
		}
		// onStartCommand is called directly, and its return value is ignored.
		service.get().onStartCommand(intent, 0, ++startId);
	}

	/** Ends the running services as the system does when it needs memory, then restarts them with no intent. */
	public void kill() {
		// Every running service is restarted at once with a null intent, whatever onStartCommand
		// returned. Android restarts only sticky services, and after a delay.
		for (String name : new ArrayList<>(services.keySet())) {
			services.remove(name).destroy();
			awaitTimers();
			say("system: killed " + name + ", restarting it");
			startService(name, null);
		}
	}

	void report() {
		if (top() != shown) {
			shown = top();
			say(shown == null ? "the app has closed" : "activity: " + shown.getClass().getSimpleName() + " \"" + shown.getTitle() + "\"");
			closed = shown == null;
		}
		List<Toast> shownToasts = shadowOf(app).getShownToasts();
		for (; toasts < shownToasts.size(); toasts++) {
			say("toast: " + ReflectionHelpers.getField(Shadow.extract(shownToasts.get(toasts)), "text"));
		}
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			Context owner = dialog.getContext();
			while (owner instanceof ContextWrapper && !(owner instanceof Activity)) {
				owner = ((ContextWrapper) owner).getBaseContext();
			}
			if (owner instanceof Activity && ((Activity) owner).isDestroyed()) {
				dialog.dismiss();
			}
			if (seen.add(dialog)) {
				StringBuilder b = new StringBuilder();
				texts(dialog.getWindow().getDecorView(), b);
				say("dialog:" + b.toString().replace("\n", " |").replaceAll(" \\|$", ""));
				if (dialog.isShowing()) {
					dialogs.add(dialog);
				} else {
					say("dialog closed");
				}
			} else if (!dialog.isShowing() && dialogs.remove(dialog)) {
				say("dialog closed");
			}
		}
		for (String line = Printer.paper.poll(); line != null; line = Printer.paper.poll()) {
			say(line);
		}
	}

	public String screen() {
		StringBuilder b = new StringBuilder("title: " + top().getTitle() + "\n");
		texts(top().getWindow().getDecorView(), b);
		for (Dialog dialog : dialogs) {
			b.append("dialog:\n");
			texts(dialog.getWindow().getDecorView(), b);
		}
		return b.toString().trim();
	}

	void texts(View view, StringBuilder b) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		String id = view.getId() > 0 ? app.getResources().getResourceEntryName(view.getId()) : "";
		String state = view.isEnabled() ? "" : " (disabled)";
		if (view instanceof ListView) {
			Adapter adapter = ((ListView) view).getAdapter();
			for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
				StringBuilder row = new StringBuilder();
				texts(adapter.getView(i, null, (ListView) view), row);
				b.append(" row ").append(id).append(' ').append(i).append(": ")
						.append(row.toString().trim().replaceAll("^\\S+ \\S+: ", "")).append(state).append('\n');
			}
		} else if (view instanceof EditText) {
			EditText edit = (EditText) view;
			boolean password = (edit.getInputType() & InputType.TYPE_TEXT_VARIATION_PASSWORD) != 0;
			b.append(" edit ").append(id).append(": ")
					.append(password ? edit.getText().toString().replaceAll(".", "*") : edit.getText()).append('\n');
		} else if (view instanceof Button) {
			b.append(" button ").append(id).append(": ").append(((Button) view).getText()).append(state).append('\n');
		} else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			b.append(" text ").append(id).append(": ").append(((TextView) view).getText()).append('\n');
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts(((ViewGroup) view).getChildAt(i), b);
			}
		}
	}

	void shot(File file) throws Exception {
		View root = top().getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		root.draw(canvas);
		for (Dialog dialog : dialogs) {
			View window = dialog.getWindow().getDecorView();
			canvas.save();
			canvas.translate((root.getWidth() - window.getWidth()) / 2f, (root.getHeight() - window.getHeight()) / 2f);
			window.draw(canvas);
			canvas.restore();
		}
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		say("shot: " + file);
	}

	void say(String text) {
		out.println(text);
		log.append(text).append('\n');
	}
}
